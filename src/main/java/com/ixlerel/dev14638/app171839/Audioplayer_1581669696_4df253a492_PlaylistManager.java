/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by intents whose actions are built from PACKAGE. Each step records a PlaylistStatus
 * through updateStatus, which also writes it to shared preferences so that static helpers like
 * readStatus and isExpanding can check progress from any context. Loading and expanding replace
 * the shared static currentPlaylist, which expand and save then read, so a load or
 * setCurrentPlaylist must supply a playlist first. Results go out as local broadcasts, and error
 * broadcasts carry the current status, so the status is updated before each one. A cancel intent
 * is caught in onStartCommand on the main thread and flags the running loader or expander.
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

public class Audioplayer_1581669696_4df253a492_PlaylistManager extends IntentService {

    /**
     * Serves as the shared preferences file name for the status and, with a dot added, as the
     * prefix of every action and broadcast name, e.g. PACKAGE + ".action.LOAD".
     */
    private static final String PACKAGE =
            "com.ixlerel.dev14638.app171839.Audioplayer_1581669696_4df253a492.PlaylistManager";
    private static final String ACTION_PREFIX = "action.";
    private static final String BROADCAST_PREFIX = "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Preference key under which updateStatus stores the status name and from which readStatus
     * reads it back.
     */
    private static final String STATUS = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * other components see only the copy saved in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Last loader created by a load or save, kept so that onStartCommand and onDestroy on the main
     * thread can mark it CANCELLED while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance: set by a successful load or expand and by
     * setCurrentPlaylist, and read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel intent and never cleared in this instance, so load and expand intents queued
     * after it also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1581669696_4df253a492_PlaylistManager() {
        super("Audioplayer_1581669696_4df253a492_PlaylistManager");
    }

    /**
     * Builds an explicit load intent. A max age of 0 turns off the staleness check in
     * loadPlaylist, while an intent without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent(PACKAGE + "." + ACTION_LOAD, null, context,
                Audioplayer_1581669696_4df253a492_PlaylistManager.class
        );

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Opens the file and reads it only if it is fresh. It returns null for a stale, missing,
     * failed or cancelled load and leaves the reason in status. Example: with a max age of
     * 86400000 and the file modified 100000 ms ago, the age is under the limit, so the file is
     * read and marked FRESH. Any positive max age also treats a negative age, meaning a
     * modification time later than now, as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {

            try {

                // Now is taken before open, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                // If open was cancelled, the status is left as it was and null is returned; a
                // failure without an exception is ERROR_LOADING.
                if(loader.hasFailed()) {

                    updateStatus(PlaylistStatus.ERROR_LOADING);

                } else if(!loader.isCancelled()) {

                    long age = now - loader.lastModified;
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {

                        updateStatus(PlaylistStatus.STALE);
                        playlist = null;

                    } else {

                        playlist = loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch(FileNotFoundException ignored) {

                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {

                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the saved status, or UNKNOWN when the preferences are missing or hold no status. The
     * value stays after the service stops, so it shows the last step recorded.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PACKAGE, Context.MODE_PRIVATE
        );

        if(prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Lets receivers build full names, e.g. getActionPrefix() + "broadcast.PLAYLIST_SAVED".
     */
    public static String getActionPrefix() {

        return PACKAGE + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Writes the playlist through a loader that wraps it. Success reports SAVED and returns early.
     * Every other path (a null playlist, a null or empty name, or an IOException) falls through to
     * ERROR_SAVING and an error broadcast that names the file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if(playlist != null && fileName != null && ! "".equals(fileName)) {

            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {

                try {

                    loader.save(this, fileName);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;

                } catch(IOException e) {

                    e.printStackTrace();
                }
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the field and the saved copy in step. Callers must call this before broadcastError,
     * because that method sends status.name().
     */
    private void updateStatus(PlaylistStatus newStatus) {

        status = newStatus;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(PACKAGE + "." + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read the saved status rather than the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so a readStatus call made after updateStatus returns sees the
     * new value.
     */
    private void saveStatus(String statusName, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(
                PACKAGE, Context.MODE_PRIVATE
        );

        if(prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {

                editor.putString(statusName, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Every broadcast method uses this manager, so each depends on onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is still loading or saving is marked CANCELLED unless the recorded status
        // is SAVING, and a pending or running expander is cancelled.
        if(status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(PACKAGE + "." + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);

        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the full action name.
     * Unknown actions and null intents do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {

            final String action = intent.getAction();
            if((PACKAGE + "." + ACTION_LOAD).equals(action)) {

                // LOADING is saved before the file name is checked, so isLoadingOrExpanding
                // reports the request at once.
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L
                );

                // A null or empty name fails here with ERROR_LOADING before any file is touched.
                if(fileName == null || "".equals(fileName)) {

                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Checked after loading: a cancel flag, a cancelled loader or an expander
                // cancelled earlier in this instance each turn the result into CANCELLED_LOADING,
                // even when a playlist was read.
                if(cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if(playlist == null) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PACKAGE + "." + BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if(playlist != null) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PACKAGE + "." + BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so that receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if((PACKAGE + "." + ACTION_EXPAND).equals(action)) {

                // Expansion works on currentPlaylist. If there is none, it ends as ERROR_EXPANDING
                // with no file name or id in the broadcast.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if(playlist == null) {

                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured before expansion so that cancel and error broadcasts name the source
                // playlist.
                final String playlistId = playlist.id;
                // Each of these four ids must name a string-array resource; 0 is used when the
                // extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty-string test. If saving was requested,
                // savePlaylist then rejects the name and reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        ! "".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if(cancelled) {

                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else if(playlist != null) {

                    Resources resources = getResources();
                    if(resources != null) {

                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if(expander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied from the source playlist; only the track lists
                            // come from the resources.
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;

                            expandedPlaylist = expander.expand(
                                    files, titles, descriptions, trackTypes
                            ).build();
                        }
                    }
                }

                // Cancellation takes priority over a built result, then success is handled, and
                // otherwise the outcome is ERROR_EXPANDING.
                if(expander != null && expander.isCancelled()) {

                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;

                } else if(expandedPlaylist != null) {

                    // EXPANDED is recorded and the audio service told before the broadcast. If a
                    // save follows, the status moves on to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if(expandedPlaylist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PACKAGE + "." + BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if(saveAfterExpanding) {

                        savePlaylist(expandedPlaylist, fileName);
                        return;
                    }

                } else {

                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if((PACKAGE + "." + ACTION_SAVE).equals(action)) {

                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again itself and
                // handles a null playlist or name.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)
                );

            } else if((PACKAGE + "." + ACTION_CANCEL).equals(action)) {

                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job the worker is
     * still running. The cancel intent is still passed to super, and onHandleIntent later ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null && ( PACKAGE + "." + ACTION_CANCEL).equals(intent.getAction())) {

            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if(expander != null)
                expander.cancel();

            // stopSelf asks the system to stop the service, which leads to onDestroy, where the
            // loader and expander are cancelled again.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
