/*
 * Runs a background service that marks one audio entry as downloaded in a cache map file and
 * reports the outcome through local broadcasts. On Android O and later, onStartCommand puts the
 * service in the foreground and handles a cancel action at once. Every intent is then queued for
 * onHandleIntent on the worker thread. There the map is loaded, the entry's path, downloaded flag
 * and state are set, and the map is saved. The current load or save signal is kept in activeTask
 * so that a cancel or onDestroy can dismiss it, and each request ends with a SAVED, CANCELLED or
 * ERROR broadcast.
 */
package com.ixlerel.dev14638.app171839;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Channel id shared by the channel created in onCreate and by savingNotification, so the
     * foreground notification lands in that quiet channel.
     */
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because it is written on the worker thread in onHandleIntent but read on the main
     * thread by onStartCommand and onDestroy to dismiss a running load or save.
     */
    private volatile Dismissible activeTask;
    /**
     * Records whether startForeground was called, so onDestroy and the end of onHandleIntent call
     * stopForeground only when the service was promoted.
     */
    private boolean foreground;

    private void broadcastError(Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev14638.app171839.AudioCacheUpdater.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Copies the request's extras so receivers can tell which key or file failed,
            // including failures caused by a missing extra.
            localIntent.putExtras(intent);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastCancelled(Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev14638.app171839.AudioCacheUpdater.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(localIntent);
    }

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here before any intent is handled, since every broadcast method sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26, the same versions on which onStartCommand calls
        // startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Low importance with no lock screen display, badge, lights or vibration keeps the
            // saving notice unobtrusive.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * The foreground notification while a cache file is saved, here and in AudioCacheSaver.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_notification_saving))
                .setContentText("")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Run in the foreground while the cache is being saved
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                foreground = true;
                // Promotion happens for every non-null intent, cancel included, before the action
                // is checked.
                startForeground(NOTIFICATION_ID, savingNotification(this));
            }
            final String action = intent.getAction();
            // Cancel must be handled here on the main thread: onHandleIntent runs queued intents
            // one at a time, so a queued cancel would only run after the task it should stop.
            if (action != null && action.equals("com.ixlerel.dev14638.app171839.AudioCacheUpdater.action.CANCEL")) {
                // stop the running task and this service
                if (activeTask != null) {
                    activeTask.dismiss();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, where a cancel request does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Dismissing lets an in-flight load or save on the worker thread see the signal before the
        // service goes away.
        if (activeTask != null) {
            activeTask.dismiss();
            activeTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Labelled block; each break handling jumps to the foreground cleanup at the end, so each
        // SET_DOWNLOADED request sends exactly one broadcast.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev14638.app171839.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String audioFilename = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path must all be non-empty; the first missing one ends the
                // request with an ERROR broadcast.
                if (audioFilename == null || audioFilename.length() <= 0) {
                    broadcastError(intent);
                } else {
                    final String audioKey = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.KEY");
                    if (audioKey == null || audioKey.length() <= 0) {
                        broadcastError(intent);
                    } else {
                        final String audioPath = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.PATH");
                        if (audioPath == null || audioPath.length() <= 0) {
                            broadcastError(intent);
                        } else {
                            final AudioCacheMap audioCacheMap = new AudioCacheMap();
                            // A fresh signal per step means a cancel during loading is reported
                            // here and never carries over to the save.
                            final Dismissible loadTask = new CancelSignal();
                            activeTask = loadTask;
                            try {
                                audioCacheMap.load(this, audioFilename, loadTask);
                                // A dismissed load returns normally, so the signal is checked
                                // afterwards and reported as CANCELLED instead of continuing to
                                // save.
                                if (loadTask.isDismissed()) {
                                    broadcastCancelled(intent);
                                    activeTask = null;
                                    break handling;
                                }
                                activeTask = null;
                            } catch (FileNotFoundException e) {
                                // a missing cache file is not an error
                            } catch (IOException e) {
                                e.printStackTrace();
                                broadcastError(intent);
                                activeTask = null;
                                break handling;
                            }
                            // Reached after a successful load or when the cache file does not
                            // exist yet, in which case the entry is set on the newly constructed
                            // map and then saved.
                            audioCacheMap.setPath(audioKey, audioPath);
                            audioCacheMap.setDownloaded(audioKey, true);
                            audioCacheMap.setState(audioKey, CacheItem.CacheState.DOWNLOADED);
                            if (audioFilename != null && audioFilename.length() > 0) {
                                final Dismissible saveTask = new CancelSignal();
                                activeTask = saveTask;
                                try {
                                    audioCacheMap.save(this, audioFilename, saveTask);
                                    // A save stopped by dismissal is reported as CANCELLED, not
                                    // SAVED.
                                    if (saveTask.isDismissed()) {
                                        broadcastCancelled(intent);
                                        break handling;
                                    }
                                    activeTask = null;
                                    Intent localIntent = new Intent();
                                    localIntent.setAction("com.ixlerel.dev14638.app171839.AudioCacheUpdater.broadcast.SAVED");
                                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        localIntent.putExtras(intent.getExtras());
                                    }
                                    broadcaster.sendBroadcast(localIntent);
                                    break handling;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Reached when save throws an IOException, after its stack trace is
                            // printed.
                            broadcastError(intent);
                        }
                    }
                }
            } else if ("com.ixlerel.dev14638.app171839.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        // Ends the foreground notification after each handled request; the next start command
        // promotes the service again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
