/*
 * Runs a task on a Handler every intervalMillis until stop() is called. The first run comes one
 * interval after start(), and each tick reposts itself after the task finishes. With 500 ms and a
 * 100 ms task, runs start about 600 ms apart.
 */
package com.ixlerel.dev14638.app171839;

import android.os.Handler;

public final class RepeatingTask {

    Runnable task;
    Runnable tickRunnable;
    Handler handler;

    private boolean running;

    int intervalMillis = 500;

    public RepeatingTask(Runnable task) {
        this.task = task;
        this.tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (task == null) return;
                task.run();
                handler.postDelayed(tickRunnable, intervalMillis);
            }
        };
        this.handler = new Handler();
    }

    public void start() {
        // The running flag keeps repeated start calls from queuing a second tick chain.
        if (this.running) return;
        this.handler.postDelayed(this.tickRunnable, this.intervalMillis);
        this.running = true;
    }

    public void stop() {
        this.handler.removeCallbacks(this.tickRunnable);
        this.running = false;
    }
}
