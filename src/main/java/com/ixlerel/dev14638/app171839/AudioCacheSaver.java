/*
 * Handles one save request at a time on the worker thread. It looks up the map AudioCacheService
 * holds under the file name, writes it out as JSON, and broadcasts the outcome with its name
 * appended to the action. From Android O onward it runs in the foreground while it works.
 */
package com.ixlerel.dev14638.app171839;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that {@link AudioCacheService} published under a cache file name (getCache) off
 * the main thread, in the foreground, and answers SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private Dismissible activeTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService; the channel is AudioCacheService's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // startForeground is called here, before the intent reaches the worker queue, to meet
            // the deadline that startForegroundService sets on Android O and later.
            startForeground(R.id.audio_cache_save_notification, AudioCacheUpdater.savingNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (activeTask != null) {
            activeTask.dismiss();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        activeTask = new CancelSignal();
        String result;
        try {
            AudioCacheService.getCache(filename).save(this, filename, activeTask);
            // save returns without writing when the signal was dismissed first, and that case is
            // reported as CANCELLED rather than SAVED.
            result = activeTask.isDismissed() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        activeTask = null;
        Intent reply = new Intent("com.ixlerel.dev14638.app171839.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // The reply carries only the file name, unlike the loader, which copies back every extra.
        stopForeground(true);
    }
}
