/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent routes LOAD through
 * loadPlaylist, builds EXPAND's new playlist from currentPlaylist plus four string-array
 * resources, and has SAVE write currentPlaylist through savePlaylist. Each status change after
 * construction goes through setStatus, which also stores it in shared preferences for the static
 * status queries. The static currentPlaylist is replaced after a successful load or expansion, or
 * through setCurrentPlaylist, and EXPAND and SAVE read it. CANCEL is acted on in onStartCommand by
 * flagging the loader and expander whose state the worker checks.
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

public class Audioplayer_1581669871_cb4f1cfac5_PlaylistManager extends IntentService {

    /**
     * Static, so every instance and the static accessors share it, and it outlives a destroyed
     * service for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread writes it while lifecycle callbacks on the main thread
     * read it; broadcastError copies it into EXTRA_STATUS, so it must be set before each error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and never cleared in this class, so it stays true for every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;

    public Audioplayer_1581669871_cb4f1cfac5_PlaylistManager() {
        super("Audioplayer_1581669871_cb4f1cfac5_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, unlike the 86,400,000 ms default
     * that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it was read and is fresh. Otherwise it returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING. If the loader ends cancelled, null is returned and
     * the caller's LOADING status is left in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field so that a CANCEL arriving on the main thread marks this loader,
        // which isCancelled then reports.
        playlistLoader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus;

        if (playlistLoader != null) {
            try {
                // The clock is read before open, so time spent opening does not add to the
                // measured age.
                long currentTimeMilliseconds = System.currentTimeMillis();
                playlistLoader.open(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: a file last modified 10 hours ago has an age of 36,000,000 ms,
                    // fresh under the 86,400,000 ms default; a modification time in the future
                    // gives a negative age, which is stale unless maxAgeMilliseconds is
                    // non-positive.
                    long playlistAgeMilliseconds = currentTimeMilliseconds - playlistLoader.lastModified;
                    // a non-positive maximum age accepts a playlist of any age
                    boolean fresh = maxAgeMilliseconds <= 0 ||
                            (playlistAgeMilliseconds >= 0 && playlistAgeMilliseconds <= maxAgeMilliseconds);
                    if (fresh) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent decides
                        // whether to broadcast it, so it is passed on even if the load is later
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException fileNotFoundException) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception, since the try block returns on every other path.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader; on success the status becomes SAVED and a saved
     * broadcast carries the file name. A null playlist, a null or empty name, or an IOException
     * all fall through to ERROR_SAVING and an error broadcast; the first two never set SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null) {
                    return;
                }
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    // Returning here keeps a successful save from falling into the error path
                    // below.
                    return;
                }
                catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a getStatus call right after this returns sees the new
     * value; the enum name is stored so getStatus can restore it with valueOf.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs != null ? sharedPrefs.edit() : null;
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Keeps the field, used in broadcast extras, and the stored value, used by the static queries,
     * in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    /**
     * Only non-null identifiers are attached, so receivers must treat both extras as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    // region Static members

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Without a stored value the result is UNKNOWN; the stored string always comes from an
        // enum name written by persistStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String statusString = sharedPrefs.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * These checks read the stored status, so they reflect the last status any instance wrote,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.";
    }
    
    // endregion

    // region Lifecycle overriden methods

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast helper relies on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL reaches the loader and expander
     * while onHandleIntent is still busy on the worker; the CANCEL intent is still passed to super
     * and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader is not cancelled while the status is SAVING, so a save in progress can finish; a
     * pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        boolean canCancel = status != PlaylistStatus.SAVING;
        if (canCancel && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; intents are handled strictly one after another, so only one load,
     * expand or save is active at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoadingOrExpanding reports it for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // 86,400,000 ms is 24 hours; createLoadIntent passes 0 instead, which accepts any
                // age.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Any cancellation, whether the flag, the current loader or a still-cancelled
                    // expander from an earlier EXPAND, turns the result into CANCELLED_LOADING
                    // even when a playlist was read, and currentPlaylist then keeps its old value.
                    boolean canNotify = !cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled());
                    if (!canNotify) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist == null) {
                            // The status sent tells the receiver why nothing loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent notFoundIntent = new Intent();
                            notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notFoundIntent.putExtra(EXTRA_STATUS, status.name());
                            notFoundIntent.putExtra(EXTRA_FILENAME, fileName);
                            localBroadcastManager.sendBroadcast(notFoundIntent);
                        } else {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is whatever playlist was last loaded, expanded or set; without one,
                // expansion fails at once with ERROR_EXPANDING.
                final Playlist fromPlaylist = Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.currentPlaylist;
                if (fromPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String originalPlaylistId = fromPlaylist.id;
                    // The four resource ids default to 0, so callers must supply all of them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables saving, but a missing name passes this test when the
                    // flag is true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked only once, before expanding; cancelling during
                    // expansion is caught through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    } else if (fromPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so CANCEL and onDestroy can reach it; id and title
                            // go to the constructor and the remaining metadata is copied from the
                            // source.
                            playlistExpander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = fromPlaylist.description;
                                playlistExpander.imageUrl = fromPlaylist.imageUrl;
                                playlistExpander.author = fromPlaylist.author;
                                playlistExpander.link = fromPlaylist.link;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Only the expander's own cancellation is checked here, not the cancelled
                    // flag.
                    boolean canNotify = playlistExpander == null || !playlistExpander.isCancelled();

                    if (!canNotify) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist
                        // switches to it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving continues the same worker step, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the playlist and name are checked; a null currentPlaylist
                // ends as ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    // endregion

    // region Action constants

    private static final String PREFS_NAME = "com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager";

    /**
     * Private, so code outside this class must build these strings from getActionPrefix plus the
     * suffix after it.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions and broadcasts, so they cannot be built
     * from getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // endregion
}
