package com.ixlerel.dev14638.app171839;

/**
 * A cancel flag that the main thread sets and a worker thread polls.
 */
public class CancelSignal implements Dismissible {
    private volatile boolean dismissed;

    @Override
    public boolean isDismissed() {
        return dismissed;
    }

    @Override
    public void dismiss() {
        dismissed = true;
    }
}
