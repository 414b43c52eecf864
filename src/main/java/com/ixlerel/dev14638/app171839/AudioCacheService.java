/*
 * Android service that tracks, per download key (a source URI), whether an audio file is cached,
 * and hands the slow work to other services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read a key map for a named cache file, and AudioCacheUpdater records
 * downloads that belong to a cache file other than the current one. Requests arrive as start
 * intents through onStartCommand or as direct calls from bound clients. Results come back as local
 * broadcasts to four inner receivers, which update item states in the current map and re-broadcast
 * service-level events to clients. The shared state is the static caches map (cache file name to
 * map), the currentFile and cache pair, the savingFile and loadingFile guards against duplicate
 * requests, and the lastChangeTime and lastSaveTime timestamps that decide whether a save is due.
 * A foreground notification stays posted while activeDownloads is above zero.
 */
package com.ixlerel.dev14638.app171839;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lifecycle callbacks and the local broadcast receivers all run on the main thread, so the
 * receivers and onStartCommand never interleave with one another. Requests for loads, saves and
 * downloads only start other services; their outcome is known only when a matching broadcast
 * reaches one of the inner receivers.
 */
public class AudioCacheService extends Service
                               implements CacheCallbacks
{
    /**
     * Created lazily by putCache and, being static, it outlives onDestroy and is shared by every
     * instance of the service. Keys are cache file names. Putting a null map removes the entry.
     */
    private static Map<String, AudioCacheMap> caches = null;
    /**
     * Capacity argument passed to every AudioCacheMap this class creates, and returned by
     * defaultCacheSize for other classes in the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Name of the private SharedPreferences file that holds the "notfound_<filename>" flags
     * written by markNotFound and read by mergeAndDelete.
     */
    public static final String PREFERENCES = "AudioCacheService";

    // Broadcasts:
    public static final String ACTION_AUDIO_CACHE_DOWNLOADING = "com.ixlerel.dev14638.app171839.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent with the key in EXTRA_AUDIO_CACHE_FROM_URI and the file path in
     * EXTRA_AUDIO_CACHE_TO_PATH, by the downloader receiver for the current cache and by the
     * updater receiver for other cache files.
     */
    public static final String ACTION_AUDIO_CACHE_DOWNLOADED = "com.ixlerel.dev14638.app171839.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_AUDIO_CACHE_CANCELLED = "com.ixlerel.dev14638.app171839.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_AUDIO_CACHE_ERROR = "com.ixlerel.dev14638.app171839.AudioCache.broadcast.ERROR";
    public static final String ACTION_AUDIO_CACHE_DELETED = "com.ixlerel.dev14638.app171839.AudioCache.broadcast.DELETED";
    /**
     * Sent by download when the item is marked downloaded and its file still exists on disk,
     * instead of starting a new download.
     */
    public static final String ACTION_AUDIO_CACHE_ALREADY_IN_CACHE = "com.ixlerel.dev14638.app171839.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_AUDIO_CACHE_LOADED = "com.ixlerel.dev14638.app171839.AudioCache.broadcast.LOADED";
    public static final String ACTION_AUDIO_CACHE_SAVED = "com.ixlerel.dev14638.app171839.AudioCache.broadcast.SAVED";
    /**
     * Sent for every item state change, with the enum constant's name in EXTRA_AUDIO_CACHE_STATUS
     * and the key in EXTRA_AUDIO_CACHE_FILE.
     */
    public static final String ACTION_AUDIO_CACHE_STATUS_CHANGE = "com.ixlerel.dev14638.app171839.AudioCache.broadcast.STATUS_CHANGE";

    // Extras:
    public static final String EXTRA_AUDIO_CACHE_TIMESTAMP = "com.ixlerel.dev14638.app171839.extra.TIMESTAMP";
    /**
     * Names a cache file, both in requests to the saver and loader and in their replies, which are
     * matched against savingFile, loadingFile or currentFile.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev14638.app171839.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE_ERROR_MESSAGE = "com.ixlerel.dev14638.app171839.extra.ERROR_MESSAGE";
    /**
     * Carries the item key in error and status broadcasts; broadcastError sends it as an empty
     * string.
     */
    public static final String EXTRA_AUDIO_CACHE_FILE = "com.ixlerel.dev14638.app171839.extra.FILE";
    public static final String EXTRA_AUDIO_CACHE_STATUS = "com.ixlerel.dev14638.app171839.extra.STATUS";
    /**
     * The source URI, which also serves as the item key in the cache map.
     */
    public static final String EXTRA_AUDIO_CACHE_FROM_URI = "com.ixlerel.dev14638.app171839.extra.FROM_URI";
    public static final String EXTRA_AUDIO_CACHE_TO_PATH = "com.ixlerel.dev14638.app171839.extra.TO_PATH";

    // Actions accepted:
    public static final String ACTION_START = "com.ixlerel.dev14638.app171839.AudioCache.action.START";
    /**
     * Accepted by onStartCommand; ACTION_START only brings the service up, and ACTION_SET_ITEM is
     * accepted but handled as a no-op.
     */
    public static final String ACTION_SAVE_CACHE = "com.ixlerel.dev14638.app171839.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.ixlerel.dev14638.app171839.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.ixlerel.dev14638.app171839.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.ixlerel.dev14638.app171839.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.ixlerel.dev14638.app171839.AudioCache.action.DELETE";

    // Extras:
    public static final String EXTRA_AUDIO_CACHE_OVERWRITE = "com.ixlerel.dev14638.app171839.extra.OVERWRITE";
    public static final String EXTRA_AUDIO_CACHE_AUTOPLAY = "com.ixlerel.dev14638.app171839.extra.AUTOPLAY";
    public static final String EXTRA_AUDIO_CACHE_AUTOPLAY_INTENT = "com.ixlerel.dev14638.app171839.extra.AUTOPLAY_INTENT";
    /**
     * When true on ACTION_SAVE_CACHE, the save is skipped unless hasChanged reports unsaved
     * changes.
     */
    public static final String EXTRA_AUDIO_CACHE_ONLY_IF_CHANGED = "com.ixlerel.dev14638.app171839.extra.ONLY_IF_CHANGED";
    /**
     * Set by mergeAndDelete on its load request; the loader receiver reads it back from replies to
     * choose the merge path rather than the current-file path.
     */
    public static final String EXTRA_AUDIO_CACHE_MERGE_AND_DELETE = "com.ixlerel.dev14638.app171839.extra.MERGE_AND_DELETE";
    /**
     * Holds the cache file name that was current when a download or cancel was requested.
     * FileDownloader replies carry it back, and the receiver compares it with currentFile to
     * decide whether the reply belongs to the in-memory map.
     */
    private static final String EXTRA_DOWNLOAD_CACHE_FILENAME = "com.ixlerel.dev14638.app171839.extra.AUDIO_CACHE_FILENAME";

    /**
     * Name of the save in flight, or "" when none is pending; startSaver will not start a second
     * save with the same name until a saver reply clears it.
     */
    private String savingFile;
    /**
     * Name of the load in flight, or ""; startLoader ignores a repeat request for this name.
     */
    private String loadingFile;
    /**
     * Cache file whose map is held in cache; stays "" until setCurrentFile switches to a named
     * file.
     */
    private String currentFile = "";
    /**
     * A non-empty value is loaded as soon as the current save ends, whether it succeeded, was
     * cancelled or failed; startLoader and the loaded handler clear it when they handle that name.
     */
    private String pendingFile = "";
    /**
     * Time, taken from savingTime, at which the last successful save began; hasChanged compares
     * lastChangeTime against it.
     */
    private long lastSaveTime;
    /**
     * Taken when a save starts. If a change happens at 1300 while a save started at 1200 is
     * running, the SAVED reply sets lastSaveTime to 1200, which is still below 1300.
     */
    private long savingTime;
    /**
     * Set by itemListener on each item change and by the loader receiver after a load or merge.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads this service is waiting on; raised by showForeground, lowered by
     * finishDownload, and kept at zero or above.
     */
    private int activeDownloads;
    /**
     * Keys with a download in progress; null when empty, not an empty set, so callers must check
     * for null.
     */
    private Set<String> downloadingKeys;

    private LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Given to every map this service creates or adopts as its delete callback. It turns each
     * delete report into a DELETED broadcast, or into an ERROR broadcast whose text comes from
     * unable_to_delete_file with the target path.
     */
    private AudioCacheMap.CacheCallback callback = new AudioCacheMap.CacheCallback() {
        @Override
        public void onFileDeleted(String from, String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };
    /**
     * Map used before any cache file is chosen. It is not entered in caches until setCurrentFile
     * or a save puts it there.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, callback);
    /**
     * Optional extra listener; when it is non-null, each item change is forwarded to it after the
     * status broadcast.
     */
    private CacheCallbacks.CacheLoadListener loadListener;
    /**
     * Installed as statusListener on each map that becomes current. Stamping lastChangeTime here
     * is what makes hasChanged true, so a later saveIfChanged or an ONLY_IF_CHANGED save writes
     * the map.
     */
    private CacheCallbacks.CacheLoadListener itemListener = new CacheCallbacks.CacheLoadListener() {
        @Override
        public void onCacheItemChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction(ACTION_AUDIO_CACHE_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_AUDIO_CACHE_STATUS, status.name());
            statusIntent.putExtra(EXTRA_AUDIO_CACHE_FILE, key);
            broadcaster.sendBroadcast(statusIntent);
            if (loadListener != null) {
                loadListener.onCacheItemChanged(key, status);
            }
        }
    };

    public AudioCacheService() {
        super();
    }

    /**
     * Exposes the default map capacity without exposing the constant itself.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance, so bound clients call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcaster must be set first, because itemListener and every receiver send through it.
     * The channel id "audio_cache" must match the id used in notificationBuilder. The channel is
     * created only on API 26 and later, where notifications need one; it has low importance, is
     * hidden on the lock screen and shows no badge, lights or vibration.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // cache is null after onDestroy and may be the shared EMPTY map, so a fresh map is made in
        // place of either one.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, callback);
        }
        // Without this listener, changes to the map would not advance lastChangeTime and would
        // never be saved.
        cache.statusListener = itemListener;

        if (downloaderReceiver == null) { // Listen for back messages from FileDownloader:
            IntentFilter filter=new IntentFilter("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) { // Listen for back messages from AudioCacheSaver:
            IntentFilter filter=new IntentFilter("com.ixlerel.dev14638.app171839.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev14638.app171839.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14638.app171839.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Clears any stale name, so the first save request after creation is not treated
                // as a duplicate.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) { // Listen for back messages from AudioCacheLoader:
            IntentFilter filter=new IntentFilter("com.ixlerel.dev14638.app171839.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev14638.app171839.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev14638.app171839.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14638.app171839.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) { // Listen for back messages from AudioCacheUpdater:
            IntentFilter filter=new IntentFilter("com.ixlerel.dev14638.app171839.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev14638.app171839.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14638.app171839.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first so that no reply arrives while the service is being torn down.
     * savingFile is reset to "" before saveIfChanged runs, so the guard in startSaver cannot skip
     * the final save of currentFile. The map is then detached only after that save has been handed
     * to the saver.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        // The map can remain in the static caches table after this instance is gone. Clearing both
        // listeners stops it from calling back into this destroyed service; switchCurrent and
        // mergeCached reattach them when the map is adopted again.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, running at most one branch. For SAVE_CACHE and
     * LOAD_CACHE, a missing or empty file name falls back to currentFile; if both are empty,
     * startSaver or startLoader ignores the request. START_NOT_STICKY means the system does not
     * recreate the service just to redeliver a null intent after it has been killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if (((filename == null) || (filename.length() == 0)) &&
                        ((currentFile != null) && (currentFile.length() > 0))) {
                    filename = currentFile;
                }
                // Example: with ONLY_IF_CHANGED true, lastChangeTime 500 and lastSaveTime 800,
                // hasChanged is false and no save starts. Without the extra, the save always runs.
                if ((!intent.getBooleanExtra(EXTRA_AUDIO_CACHE_ONLY_IF_CHANGED, false)) || hasChanged()) {
                    saveCache(filename);
                }
            } else {
                if (action.equals(ACTION_LOAD_CACHE)) { // Load the audio cache of a file:
                    String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                    if (((filename == null) || (filename.length() == 0)) &&
                            ((currentFile != null) && (currentFile.length() > 0))) {
                        filename = currentFile;
                    }
                    // startLoader ignores the request when a load for the same name is already in
                    // flight.
                    startLoader(filename);
                } else {
                    if (action.equals(ACTION_SET_ITEM)) {

                    } else {
                        if (action.equals(ACTION_DOWNLOAD)) {
                            // The autoplay PendingIntent is passed along so it can be fired once
                            // the file has arrived.
                            download(intent.getStringExtra(EXTRA_AUDIO_CACHE_FROM_URI),
                                    intent.getBooleanExtra(EXTRA_AUDIO_CACHE_OVERWRITE, false),
                                    intent.getBooleanExtra(EXTRA_AUDIO_CACHE_AUTOPLAY, false),
                                    intent.getParcelableExtra(EXTRA_AUDIO_CACHE_AUTOPLAY_INTENT));
                        } else {
                            if (action.equals(ACTION_DELETE)) {
                                delete(intent.getStringExtra(EXTRA_AUDIO_CACHE_FROM_URI));
                            }
                        }
                    }
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    // Methods for clients:

    public final void setState(String key, CacheItem.CacheState state)
    {
        // Client setters act on the current map and silently do nothing once the service has been
        // destroyed and cache is null.
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setStatus(String key, int status)
    {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setStatus(String key, int status, CacheItem.CacheState state)
    {
        if (cache != null) {
            cache.setStatus(key, status, state);
        }
    }

    public final void setDownloaded(String key, boolean downloaded)
    {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * An empty name is ignored, and so is a name that is already current. If a file is current,
     * its map is stored under its name and saved, then the service switches without merging. If no
     * file is current yet, the service switches with merging, so items gathered before any file
     * was chosen join the new file's map. Example: current "a", call with "b": caches["a"] is set,
     * a save of "a" starts, and then caches["b"] is adopted, or an empty map is created and a load
     * of "b" is started.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0) {
            if (cache != null) { // Nothing to do if the given file is already the current one:
                if (filename.equals(currentFile))
                    return;
                if ((currentFile != null) && (currentFile.length() > 0)) { // Save the current cache map before switching:
                    putCache(currentFile, cache);
                    saveCache(currentFile);
                } else { // No current file yet: switch and merge the current cache into the new one:
                    switchCurrent(filename, true);
                    return;
                }
            }
            switchCurrent(filename, false);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay, no callback intent.
     */
    public final boolean download(String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already downloading, is already on disk, or has just been
     * queued. Returns false when the service is destroyed, the key is null or empty, or
     * PreferenceFlags is disabled. isDownloading is checked first, so a repeated request cannot
     * raise activeDownloads twice. An item marked downloaded whose file has vanished from disk
     * falls through and is downloaded again.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay,
                        PendingIntent autoplayIntent) // Checks key, notifies clients and downloads file if necessary:
    {
        if (isDownloading(key)) {
            return true;
        }
        if (cache != null) {
            if (key != null && key.length() > 0) {
                if ((!overwrite) && (cache.isDownloaded(key))) { // Notify clients if the file is already present:
                    String file = cache.getPath(key);
                    File diskFile = new File(file);
                    if (diskFile.exists()) {
                        cache.setState(key, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(key, file);
                        return true;
                    }
                }
                // The item is marked QUEUED before the intent is sent. The directory is created if
                // needed, and a fresh file name is assigned before getPath is called, so the path
                // in the intent uses the new name.
                if (PreferenceFlags.isEnabled()) { // Invoke download intent:
                    cache.setState(key, CacheItem.CacheState.QUEUED);
                    File cacheDir = new File(cache.getDirectory());
                    cacheDir.mkdirs();

                    cache.setFileName(key, cache.newFileName(key));
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FROM_URI, key);
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_TO_PATH, cache.getPath(key));
                    downloadIntent.putExtra("com.ixlerel.dev14638.app171839.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_AUTOPLAY, autoplay);
                    // Lets the downloader's replies be matched to the cache file that was current
                    // at request time, even if the current file changes before they arrive.
                    downloadIntent.putExtra(EXTRA_DOWNLOAD_CACHE_FILENAME, currentFile);
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_TIMESTAMP, System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_OVERWRITE, false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.ixlerel.dev14638.app171839.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // Every queued download raises activeDownloads by one and posts the foreground
                    // notification. The count is lowered in finishDownload.
                    showForeground(notificationBuilder().setContentText("").build());
                    startService(downloadIntent);
                    // Recorded after the request is sent; the DOWNLOADING reply adds the same key
                    // again, which a set ignores.
                    addDownloading(key);
                    return true;
                }
            }
        }
        return false;
    }

    public final void cancelDownload(String key)
    {
        // Only items still QUEUED or DOWNLOADING get a cancel request. The state change and the
        // download count are handled later, when FileDownloader answers with CANCELLED.
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheState state = cache.getState(key);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.ixlerel.dev14638.app171839.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FROM_URI, key);
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_DOWNLOAD_CACHE_FILENAME, currentFile);
                startService(cancelIntent);
            }
        }
    }

    public final void mergeAndDelete(String filename)
    {
        // The file is skipped when an earlier load reported it as not found, or when it is the
        // current file. Otherwise the loader is asked to read it with MERGE_AND_DELETE set; a
        // LOADED reply leads to mergeCached, and a FILE_NOT_FOUND reply calls markNotFound, so
        // later calls return early without starting the loader.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if ((notFound) || (filename.equals(currentFile))) {
                return;
            }
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
            loadIntent.putExtra(EXTRA_AUDIO_CACHE_MERGE_AND_DELETE, true);
            startService(loadIntent);
        }
    }

    public final boolean delete(String key)
    {
        // Returns true whenever the key is marked downloaded, including when its path is empty,
        // and false otherwise. If the file exists, FileCleaner removes it and the listener then
        // updates the map and broadcasts DELETED or ERROR. If the file is already gone, the item
        // is reset directly with no broadcast.
        if (cache != null) {
            if ((key != null) && (key.length() > 0)) {
                if (PreferenceFlags.isEnabled()) {
                    if (cache.isDownloaded(key)) {
                        String path = cache.getPath(key);
                        if ((path != null) && (path.length() > 0)) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The map is kept, as the service may be destroyed before the
                                // file is gone.
                                final AudioCacheMap map = cache;
                                FileCleaner cleaner = new FileCleaner(new FileCleaner.CleanListener() {
                                    @Override
                                    public void onCleaned(boolean success) {
                                        if (success) {
                                            map.setDownloaded(key, false);
                                            map.setState(key, CacheItem.CacheState.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                cleaner.execute(path);
                            } else {
                                cache.setDownloaded(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final String getPath(String key)
    {
        // Read-only accessors return "", false or CacheItem.empty() once the service has been
        // destroyed, rather than touching a null map.
        if (cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    public final String getFileName(String key)
    {
        if (cache != null) {
            return cache.getFileName(key);
        } else {
            return "";
        }
    }

    public final CacheItem getItem(String key)
    {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isDownloaded(String key)
    {
        if (cache != null) {
            return cache.isDownloaded(key);
        } else {
            return false;
        }
    }

    public final boolean containsKey(String key)
    {
        if (cache != null) {
            return cache.containsKey(key);
        } else {
            return false;
        }
    }

    public final String getCacheDirectory()
    {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    private static void markNotFound(Context context, String filename)
    {
        // Null or empty names are ignored. apply() writes the flag to disk in the background, but
        // the in-memory preferences see it immediately, so mergeAndDelete reads it at once.
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Methods dealing with AudioCacheSaver:

    private void saveCache(String filename)
    {
        // Always saves the current map, whatever file name is given.
        startSaver(filename, cache);
    }

    private void startSaver(String filename, AudioCacheMap cache)
    {
        // The saver intent carries only the file name, so the map is first published in caches
        // under that name. Example: while "a" is being saved, a second save of "a" is dropped; a
        // save of "b" replaces savingFile, so the receiver then ignores the late reply for "a".
        // ContextCompat starts the saver as a foreground service on API 26 and later, and with
        // startService below that.
        if ((filename != null) && (filename.length() > 0) &&
                (cache != null)) {
            if (!filename.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);
                saveIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                savingFile = filename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    private void saveIfChanged()
    {
        // Does nothing when currentFile is empty, because startSaver rejects empty names.
        if (hasChanged()) {
            startSaver(currentFile, cache);
        }
    }

    private boolean hasChanged()
    {
        // The comparison is strict, so equal timestamps count as already saved.
        return (lastChangeTime > lastSaveTime);
    }

    // Methods dealing with AudioCacheLoader:

    final void startLoader(String filename)
    {
        // The loader is told only the file name; its outcome comes back through
        // AudioCacheLoaderReceiver, which clears loadingFile.
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                loadingFile = filename;
                startService(loadIntent);
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    private void switchCurrent(String filename, boolean saveAndMerge)
    {
        // On a miss, an empty map is created, registered under the file name and made current at
        // once, and a load is requested; the LOADED reply later calls this method again with
        // merging. On a hit, the listeners are reattached, since onDestroy of an earlier instance
        // may have cleared them. When merging, the current map's items are added to the stored map
        // unless both are the same object.
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) { // No cache in memory for this file: start with an empty one and ask the loader to fill it:
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, callback);
            cache.statusListener = itemListener;
            putCache(filename, cache);
            startLoader(filename);
        } else { // Cache for filename exists and we just initialize params:
            loadedCache.deleteCallback = callback;
            loadedCache.statusListener = itemListener;
            if (saveAndMerge) { // Merge the current cache into this newly loaded cache:
                if (cache != null) {
                    if (loadedCache != cache) {
                        loadedCache.mergeFrom(cache);
                    }
                }
            }
            cache = loadedCache; // The loaded cache becomes current.
        }
        // Set only after cache has been replaced, so currentFile and cache always describe the
        // same file once the method returns.
        currentFile = filename;
    }

    private boolean mergeCached(String filename)
    {
        // Returns false when the name is empty or current, or when no map is held for it.
        // Otherwise the current map's items are merged into the stored map, which is adopted as
        // current under currentFile's name; putCache ignores that step if currentFile is empty.
        if ((filename==null) || (filename.length()<=0) ||
                (filename.equals(currentFile))) { // Parameters are incorrect:
            return false;
        }
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) { // No cache in memory for this file: nothing to merge:
            return false;
        }
        // The key is correct and the cache is available; initialize params:
        if (loadedCache != null) {
            loadedCache.deleteCallback = callback;
            loadedCache.statusListener = itemListener;
            if ((loadedCache != cache) && (cache != null)) { // Merge the current cache into the stored one:
                loadedCache.mergeFrom(cache);
            }
            cache = loadedCache;
            putCache(currentFile, cache);

            // Delete the audio cache file when it is merged to now current java cache:
            File audioCacheFile = getFileStreamPath(filename);
            String path = audioCacheFile.getAbsolutePath();
            if (audioCacheFile.exists()) {
                FileCleaner cleaner = new FileCleaner(new FileCleaner.CleanListener() {
                    @Override
                    public void onCleaned(boolean success) {

                    }
                });
                cleaner.execute(path);
            }
            // Marking the file and dropping its entry from caches keeps mergeAndDelete and
            // switchCurrent from finding the merged file again.
            markNotFound(this, filename);
            if ((filename != null) && (filename.length() > 0) && (caches != null)) {
                caches.remove(filename);
            }
            return true;
        }
        return false;
    }

    static public void putCache(String filename, AudioCacheMap cache)
    {
        // Null or empty names are ignored. A null map removes the entry instead of storing null,
        // which ConcurrentHashMap would refuse.
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    static public AudioCacheMap getCache(String filename)
    {
        // Returns null for an empty name, for an unknown name, or before any map has been stored.
        if ((filename != null) && (filename.length() > 0)) {
            if (caches != null) {
                return caches.get(filename);
            }
        }
        return null;
    }

    //API methods dealing with AudioCacheUpdater:

    private void startUpdater(String cacheFilename, String key, String path, Intent downloading)
    {
        // All three strings must be non-empty, or nothing is sent. The downloader's extras are
        // copied first, so autoplay data reaches the updater and comes back in its reply. The
        // cache file, key and path are set after the copy and override any copied values.
        if (((cacheFilename != null) && (!cacheFilename.isEmpty())) &&
                ((key != null) && (!key.isEmpty())) &&
                ((path != null) && (!path.isEmpty()))
        ) { // Start the intent to update the cache:
            Intent updateIntent = new Intent("com.ixlerel.dev14638.app171839.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(),
                    AudioCacheUpdater.class);
            if (downloading != null) {
                updateIntent.putExtras(downloading.getExtras());
            }
            updateIntent.putExtra(EXTRA_DOWNLOAD_CACHE_FILENAME, cacheFilename);
            updateIntent.putExtra("com.ixlerel.dev14638.app171839.extra.KEY", key);
            updateIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PATH", path);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    //API methods for notification:

    private void showForeground(Notification notification)
    {
        // Every call reuses the same notification id, so repeated downloads update one
        // notification while the count keeps rising.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void finishDownload()
    {
        // Example: two queued downloads give a count of 2. The first finish leaves 1 and the
        // notification stays up. The second reaches 0, saves if anything changed, and removes the
        // notification. Clamping to 0 keeps extra finish calls from driving the count negative.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private NotificationCompat.Builder notificationBuilder()
    {
        // Built once and reused, so the progress updates and later showForeground calls all change
        // the same builder. Its channel id must match the channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Examples: "/a/b/c.mp3" gives "c.mp3", "C:\x\y.mp3" gives "y.mp3", "c.mp3" is returned as it
     * is, and null gives "".
     */
    private static String baseName(String path)
    { // Strip everything up to the last '/' or, failing that, the last '\':
        if (path == null) {
            return "";
        }
        int start = path.lastIndexOf('/');
        if (start < 0) {
            start = path.lastIndexOf('\\');
        }
        if (start >= 0) {
            path = path.substring(start + 1);
        }
        return path;
    }

    final boolean isDownloading(String key)
    {
        // False for a null key or when no download is being tracked.
        boolean res = false;
        if (downloadingKeys != null) {
            if (key != null) {
                res = downloadingKeys.contains(key);
            }
        }
        return res;
    }

    private void removeDownloading(String key)
    {
        // The set is dropped back to null once its last key is removed.
        if (downloadingKeys != null) {
            downloadingKeys.remove(key);
            if (downloadingKeys.isEmpty()) {
                downloadingKeys = null;
            }
        }
    }

    private void addDownloading(String key)
    {
        // The set is created on first use; adding a key that is already present leaves it
        // unchanged.
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(key);
    }

    // API methods for broadcasting:

    final void broadcastDownloaded(String key, String path)
    {
        // Every broadcast goes through LocalBroadcastManager and so stays inside this app. Because
        // the intent carries CATEGORY_DEFAULT, a receiver's filter must list that category to
        // match, as the filters in onCreate do.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_AUDIO_CACHE_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_AUDIO_CACHE_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_AUDIO_CACHE_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        // Used for cancelled saves and loads; it carries the file name, not an item key.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_AUDIO_CACHE_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message)
    {
        // The key goes in EXTRA_AUDIO_CACHE_FILE and the text in EXTRA_AUDIO_CACHE_ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILE, key);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        // Generic error with an empty file extra and no message, used when no key or message text
        // is available.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        // Sent after a normal load or a merge has made the file's items part of the current map.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_AUDIO_CACHE_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    // Receivers for broadcasts from the downloader, saver, loader and updater services:

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each branch handles one downloader action. A reply is applied to the in-memory map
            // when it was requested for the current cache file, or when its key already exists in
            // the current map.
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_DOWNLOAD_CACHE_FILENAME);
            // A null file name counts as not current, so completed downloads with no name go to
            // startUpdater, which then drops them because the name is empty.
            boolean isCurrentFile = ((filename != null) && (filename.equals(currentFile)));

            /******************** File downloading started after start download request: ********************/
            if ("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_AUDIO_CACHE_FROM_URI);
                if (((key != null) && (key.length() > 0)) &&
                        ((isCurrentFile) || (cache.containsKey(key)))) {
                    String path = intent.getStringExtra(EXTRA_AUDIO_CACHE_TO_PATH);
                    cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    addDownloading(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(AudioCacheService.ACTION_AUDIO_CACHE_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FROM_URI, key);
                    downloadingIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_TO_PATH, path);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }

            /******************** File downloaded after download request: ********************/
            if ("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_AUDIO_CACHE_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    boolean activeDownload = false;
                    String path;
                    // isDownloading is read before removeDownloading. Reversing the two would make
                    // a non-current download look finished already and skip finishDownload,
                    // leaving the notification posted. A cancelled autoplay intent throws
                    // CanceledException, which is ignored.
                    if ((isCurrentFile) || (cache.containsKey(key))) {
                        path = intent.getStringExtra(EXTRA_AUDIO_CACHE_TO_PATH);
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        // Check if we need to play the audio after download:
                        if (intent.getBooleanExtra(EXTRA_AUDIO_CACHE_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUDIO_CACHE_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        activeDownload = ((isCurrentFile) || (isDownloading(key)));
                        removeDownloading(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (activeDownload) {
                            finishDownload();
                        }
                    }
                    // A download for another cache file is also handed to the updater, even if its
                    // key was handled above, so that file records it. The path is read again
                    // because the block above may not have run.
                    if (!isCurrentFile) { // The download belongs to another cache file: let the updater record it:
                        path = intent.getStringExtra(EXTRA_AUDIO_CACHE_TO_PATH);
                        startUpdater(filename, key, path, intent);
                    }
                }
            }

            /******************** File downloading with progress status report: ********************/
            if ("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_AUDIO_CACHE_FROM_URI);
                if ((key != null) && (key.length() > 0) &&
                        ((isCurrentFile) || (cache.containsKey(key)))) {
                    long progress = intent.getLongExtra("com.ixlerel.dev14638.app171839.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixlerel.dev14638.app171839.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_AUDIO_CACHE_TO_PATH);

                    // Show notification:
                    if (path != null) {
                        path = AudioCacheService.baseName(path);
                    } else {
                        path = "";
                    }
                    Notification notification = notificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            /******************** File downloading cancelled after download request: ********************/
            if ("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_AUDIO_CACHE_FROM_URI);
                if ((key != null) && (key.length() > 0) &&
                        ((isCurrentFile) || (cache.containsKey(key)))) {
                    boolean activeDownload = false;
                    cache.setState(key, CacheItem.CacheState.CANCELLED);
                    // Check if we don't need to show progress notifications anymore:
                    if ((isCurrentFile) || (isDownloading(key))) {
                        activeDownload = true;
                        removeDownloading(key);
                    }
                    if (activeDownload) {
                        finishDownload();
                    }
                }
            }

            /******************** File downloading has resulted error after download request: ********************/
            if ("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_AUDIO_CACHE_FROM_URI);
                if ((key != null) && (key.length() > 0) &&
                        ((isCurrentFile) || (cache.containsKey(key)))) {
                    boolean activeDownload = false;
                    cache.setState(key, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra(EXTRA_AUDIO_CACHE_ERROR_MESSAGE);
                    if ((error != null) && (error.length() > 0)) {
                        AudioCacheService.this.broadcastErrorMessage(key, error);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Check if we don't need to show progress notifications anymore:
                    if ((isCurrentFile) || (isDownloading(key))) {
                        activeDownload = true;
                        AudioCacheService.this.removeDownloading(key);
                    }
                    if (activeDownload) {
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Only replies for the name in savingFile are acted on; replies for an earlier, superseded
     * save are ignored. Each outcome clears savingFile and then starts any pending load, so a load
     * waits for the save that came before it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            /******************** Audio cache saved after request: ********************/
            if ("com.ixlerel.dev14638.app171839.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if ((filename != null) && (filename.equals(savingFile))) {
                    // The save is timestamped when it started, so a change made while it ran is
                    // saved again.
                    lastSaveTime = savingTime; // The changes are saved now:
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.ACTION_AUDIO_CACHE_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            /******************** Audio cache save cancelled after request: ********************/
            if ("com.ixlerel.dev14638.app171839.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if ((filename != null) && (filename.equals(savingFile))) {
                    // lastSaveTime is not advanced, so hasChanged still reports the changes and a
                    // later saveIfChanged retries the save.
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            /******************** Audio cache save resulted in an error after request: ********************/
            if ("com.ixlerel.dev14638.app171839.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if ((filename != null) && (filename.equals(savingFile))) {
                    // Same handling as cancellation, except that clients get a generic error that
                    // carries no file name.
                    AudioCacheService.this.broadcastError();
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE replies come from mergeAndDelete and never change loadingFile. Other
     * replies are matched against currentFile or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /******************** Audio cache is loaded after request: ********************/
            if ("com.ixlerel.dev14638.app171839.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra(EXTRA_AUDIO_CACHE_MERGE_AND_DELETE, false)) {
                        // The merged items are now in memory only, so the change time is stamped
                        // to make the next conditional save write them.
                        if (mergeCached(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load is applied only if its file is still current; a load for a file
                        // that was switched away from is ignored.
                        if (filename.equals(currentFile)) {
                            // Merging adds to the stored map anything recorded in the current map
                            // while the load was running, unless both are the same map.
                            switchCurrent(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }

            /******************** Audio cache load cancelled after request: ********************/
            if ("com.ixlerel.dev14638.app171839.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if ((filename != null) && (filename.equals(loadingFile))) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            /******************** Audio cache file not found after request: ******************/
            if ("com.ixlerel.dev14638.app171839.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if (intent.getBooleanExtra(EXTRA_AUDIO_CACHE_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    // no further action needed.
                } else {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
            }

            /******************** Audio cache load resulted in an error after request: ********************/
            if ("com.ixlerel.dev14638.app171839.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // A failed merge load sets no not-found flag, so a later mergeAndDelete call for
                // the same file will try again.
                if (intent.getBooleanExtra(EXTRA_AUDIO_CACHE_MERGE_AND_DELETE, false)) {
                    // no further action needed.
                } else {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies about downloads that were routed to another cache file through startUpdater.
     * finishDownload runs only for keys still tracked in downloadingKeys, which keeps the count
     * from dropping twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14638.app171839.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.PATH");
                    // Check if we need to play the audio after download:
                    if (intent.getBooleanExtra(EXTRA_AUDIO_CACHE_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUDIO_CACHE_AUTOPLAY_INTENT);
                        if (pendingIntent!=null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Check if we don't need to show progress notifications anymore:
                    if (AudioCacheService.this.isDownloading(key)) {
                        removeDownloading(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.finishDownload();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled update is not reported to clients; it only releases the key and lowers
            // the download count.
            if ("com.ixlerel.dev14638.app171839.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // Check if we don't need to show progress notifications anymore:
                    if (AudioCacheService.this.isDownloading(key)) {
                        removeDownloading(key);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
            // Errors are handled like cancellations, and no error broadcast is sent.
            if ("com.ixlerel.dev14638.app171839.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // Check if we don't need to show progress notifications anymore:
                    if (AudioCacheService.this.isDownloading(key)) {
                        removeDownloading(key);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }
}
