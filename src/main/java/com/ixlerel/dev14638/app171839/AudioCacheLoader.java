/*
 * Handles one load request at a time on the IntentService worker thread. It reads the named cache
 * file into a fresh map and publishes the map to AudioCacheService unless the load was cancelled.
 * It then broadcasts the outcome locally. The outcome name is appended to the action, so receivers
 * filter on the outcome itself.
 */
package com.ixlerel.dev14638.app171839;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file off the main thread for {@link AudioCacheService}: publishes the map with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private Dismissible activeTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Dismissing the signal of a load still in progress makes map.load stop between reads and
        // between items, so the handler then replies CANCELLED.
        if (activeTask != null) {
            activeTask.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        AudioCacheMap map = new AudioCacheMap();
        activeTask = new CancelSignal();
        String result;
        try {
            map.load(this, filename, activeTask);
            // A dismissed load may have filled only part of the map, so it is not published.
            if (activeTask.isDismissed()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        activeTask = null;
        Intent reply = new Intent("com.ixlerel.dev14638.app171839.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied into the reply so the requester can match the
        // answer to its request.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
