/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the path in onHandleIntent by the intent's action. Every step goes through
 * updateStatus, which keeps the status in a field and in private SharedPreferences, so readStatus
 * and the static is... helpers can query it without a service instance. Results go out as local
 * broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status name. The
 * static current playlist links the paths: expand reads it, save writes it out, and a successful
 * load or expand replaces it. A cancel intent is acted on in onStartCommand, on the main thread,
 * and sets flags that the worker checks after loading and before and after expanding.
 */
package com.ixlerel.dev14638.app171839;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading/saving/expanding playlists asynchronously.
 */
public class Audioplayer_1581669959_7201673752_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance within the process. It holds the playlist
     * last loaded, expanded or passed to setCurrentPlaylist.
     */
    private static Playlist lastPlaylist;

    /**
     * Actions read by onHandleIntent. CANCEL is also handled in onStartCommand before the intent
     * is queued, so it can interrupt work already running.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev14638.app171839.Audioplayer_1581669959_7201673752.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev14638.app171839.Audioplayer_1581669959_7201673752.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev14638.app171839.Audioplayer_1581669959_7201673752.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev14638.app171839.Audioplayer_1581669959_7201673752.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev14638.app171839.Audioplayer_1581669959_7201673752.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev14638.app171839.Audioplayer_1581669959_7201673752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev14638.app171839.Audioplayer_1581669959_7201673752.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev14638.app171839.Audioplayer_1581669959_7201673752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = "com.ixlerel.dev14638.app171839.Audioplayer_1581669959_7201673752.PlaylistManager.broadcast.ERROR";

    /**
     * Preference file and key that hold the last status as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev14638.app171839.Audioplayer_1581669959_7201673752.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME";
    /**
     * If this extra is absent, onHandleIntent uses 86400000 ms (24 hours). createLoadIntent always
     * sets it.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays used by expand. A missing extra reads as 0, which is not a
     * valid resource id, so callers must set all four.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries status.name() on error and not-loaded broadcasts, so receivers can tell why a
     * request failed.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
     * loader or expander the worker thread last stored here.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent. Nothing in this class resets it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to updateStatus. sendError and the not-loaded broadcast read
     * it to report the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1581669959_7201673752_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1581669959_7201673752_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service, to be passed to startService.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581669959_7201673752_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Returns null on every failure path. The caller then reads the status field to tell
     * cancellation from STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        // Reads the playlist from the given file. If maxAgeMilliseconds is positive and the
        // stored playlist is older than that (or dated in the future), the status is set to
        // STALE and nothing is returned.
        Playlist playlist = null;
        // A new loader is stored in the field so that onStartCommand and onDestroy can mark this
        // particular load as cancelled.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before opening, so the age is measured from when the load
                // started.
                long time = System.currentTimeMillis();
                storage.open(this, fileName);
                // An early return here leaves the status unchanged after a cancel, which the
                // caller then reports; a failure without an exception is ERROR_LOADING.
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example with the 86400000 ms default: a file modified 2 hours ago gives diff
                // 7200000, which passes, while one modified 25 hours ago gives 90000000 and is
                // STALE.
                long diff = time - storage.lastModified;
                if (maxAgeMilliseconds > 0 && (diff < 0 || diff > maxAgeMilliseconds)) {
                    updateStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = storage.readPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller sets the current playlist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        // Shared prefix of the action and broadcast names above. The extra keys use a different
        // prefix.
        return "com.ixlerel.dev14638.app171839.Audioplayer_1581669959_7201673752.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() { return lastPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { lastPlaylist = playlist; }

    /**
     * Returns UNKNOWN when no status was ever written. Otherwise valueOf maps the stored name
     * back, and it throws IllegalArgumentException if no constant has that name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String status_name = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(status_name);
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager. onCreate runs before any intent is delivered,
        // so it is set before onHandleIntent uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is also used for saving. While the status is SAVING it is left alone, so the
        // save can finish. Otherwise an active load or save is marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread for each start request, before IntentService queues the
            // intent. This lets a cancel reach a load or expand the worker is busy with. The
            // cancel intent is still queued by super, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding reports true for the whole
                // read.
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L
                );
                // A null or empty name fails before any file access. The error broadcast carries
                // the name only when it is non-null.
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                // Checked after loading returns. Any cancel signal overrides the status
                // loadPlaylist set, and a playlist that was read is discarded.
                if (cancelled
                        || (storage != null && storage.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // Reached only when loading returned null without cancellation.
                Intent failIntent = new Intent();
                failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                failIntent.putExtra(EXTRA_STATUS, status.name());
                failIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(failIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The source is the static current playlist. With no earlier load, expand or
                // setCurrentPlaylist it is null, and the request ends with ERROR_EXPANDING.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                Playlist expandedPlaylist = null;
                final Resources res = getResources();
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and the name is not empty. A null name passes
                // this test, and savePlaylist later rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false
                );
                // A cancel that arrived before expansion starts is reported with the source
                // playlist's id.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    if (res != null) {
                        // Stored in the field so that onStartCommand or onDestroy can cancel it
                        // while expand runs.
                        expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id,
                                sourcePlaylist.title
                        );
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Only the id and title go to the constructor. The remaining metadata
                            // is copied here so the expanded playlist keeps it.
                            expander.description = sourcePlaylist.description;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.author = sourcePlaylist.author;
                            expander.link = sourcePlaylist.link;
                            expandedPlaylist = expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        }
                    }
                }
                // A cancel during expansion discards the result, even if build returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(
                            null,
                            playlistId
                    );
                    return;
                }
                // On success the order is: EXPANDED, AudioService notified, current playlist
                // replaced, broadcast, then an optional save. The save moves the stored status on
                // to SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(
                            null,
                            playlistId
                    );
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the current playlist is at this moment. If there is none,
                // savePlaylist reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist lastPlaylist = getCurrentPlaylist();
                savePlaylist(lastPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Shared by the SAVE action and save-after-expand. A null playlist, or a null or empty name,
     * fails before anything is written.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replaces the loader field. onDestroy sees the SAVING status and leaves this save
        // running.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, fileName);
            // SAVED is written before the broadcast, so a receiver calling readStatus sees the
            // final state.
            updateStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set first, then persisted. commit writes synchronously on the worker
        // thread, so the stored value is current once this returns.
        status = newStatus;
        writeStatus(PREFS_STATUS, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the status field, so each caller sets the status before calling this. The file name
     * and playlist id are added only when non-null.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, not a service field, so any ContextWrapper can call
     * them. They reflect the last step written, whichever instance wrote it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
}
