/*
 * Runs playlist work one request at a time on an IntentService worker thread: it loads a playlist
 * file with an age check, expands the current playlist from string-array resources, and saves it
 * to a file. Each step sets a PlaylistStatus that is kept both in a volatile field and in a
 * private SharedPreferences file, so other components can poll it through the static getStatus,
 * isLoading, isExpanding and isSaving helpers. Results go out as local broadcasts that carry the
 * filename, the playlist id or the status name. The loaded or expanded playlist is held in a
 * static field that callers share through getCurrentPlaylist and setCurrentPlaylist. A cancel
 * request is caught in onStartCommand on the main thread, which flags the running loader and
 * expander and stops the service.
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

public class Audioplayer_1621781985_115bda1aee_PlaylistManager extends IntentService
{
    /**
     * Prefix shared by the preferences file name and the action strings; extras and broadcast
     * actions are built on PKG_NAME instead, so the two sets of keys differ.
     */
    private static final String SCREEN_PREFIX = "com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.";
    private static final String CLS_NAME = Audioplayer_1621781985_115bda1aee_PlaylistManager.class.getSimpleName();
    private static final String PKG_NAME = "com.ixlerel.dev14638.app171839.";
    private static final String PREF_NAME = SCREEN_PREFIX + "PlaylistManager";

    /**
     * Key under which setStatus persists the status name and getStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Status of the request this instance is running; volatile because onHandleIntent writes it on
     * the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String EXTRA_PREFIX = PKG_NAME + "PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Resource-id extras for EXPAND; each must name a string-array resource and is read with a
     * default of 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * Only takes effect when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Maximum age of the playlist file for LOAD; 0 or less turns the age check off, and a missing
     * extra means 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String BROADCAST_PREFIX = PKG_NAME + "Audioplayer_1621781985_115bda1aee.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PREFIX = SCREEN_PREFIX + "PlaylistManager.";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * LOAD intents are built through createLoadIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Acted on in onStartCommand; onHandleIntent later receives it too and does nothing with it.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the
     * loader or expander while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and cleared nowhere here, so for the rest of this instance's life
     * LOAD and EXPAND end with a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives service instances; an IntentService stops once its queue
     * empties, and EXPAND and SAVE work from whatever an earlier LOAD or EXPAND left here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    //*****************************************************************************************************************

    public Audioplayer_1621781985_115bda1aee_PlaylistManager()
    {
        super(CLS_NAME);
    }

    //*****************************************************************************************************************

    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service; with a null data URI, only the action and the
        // component identify it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1621781985_115bda1aee_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check - see onHandleIntent; default is 24h.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //*****************************************************************************************************************

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Opens the file first to learn its last-modified time, and reads the playlist only when
        // the age check passes. Example: with maxAgeMillis 86400000 and a file modified 3 hours
        // ago, age is 10800000, which is in range, so the playlist is read and the status becomes
        // FRESH. A file modified 30 hours ago gives STALE and a null result. A negative age,
        // meaning a modified time in the future, fails the check unless the check is off.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null) try
        {
            // calculate and compare playlist's age
            long currTime = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancel during open leaves the status at LOADING here; onHandleIntent then sees the
            // loader's cancelled state and reports it.
            if(!loader.isCancelled() && !loader.hasFailed())
            {
                long age = currTime - loader.lastModified;
                if((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told on the worker thread, before onHandleIntent checks for
                    // a cancel and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else setStatus(PlaylistStatus.STALE);
            }
            else if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch(FileNotFoundException e)
        {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass; a missing file returns null with NOT_FOUND, which the not-loaded broadcast
            // passes on.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Non-null only on the FRESH path.
        return playlist;
    }

    //*****************************************************************************************************************

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist, or a null or empty target, fails at once: ERROR_SAVING is stored and
        // an error broadcast is sent, without a filename extra when the filename is null.
        if((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Must be set before the save starts, because onDestroy reads this status to decide
        // whether to leave the loader running.
        setStatus(PlaylistStatus.SAVING);
        // create a PlaylistLoader for the given playlist
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader != null) try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //*****************************************************************************************************************

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Holds the playlist last loaded or expanded, or whatever setCurrentPlaylist stored; null
     * until one of these runs.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    //*****************************************************************************************************************

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets other components supply the playlist that EXPAND and SAVE work on.
        currentPlaylist = playlist;
    }

    //*****************************************************************************************************************

    private void putStatus(String key, PlaylistStatus status)
    {
        // Private preferences file that holds only the status; if the preferences or the editor is
        // null, the write is skipped without failing.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus in other components sees the new value
                // as soon as this returns; since setStatus is called from onHandleIntent, the
                // blocking write stays off the main thread.
                editor.commit();
            }
        }
    }

    //*****************************************************************************************************************

    private void setStatus(PlaylistStatus status)
    {
        // Every status change goes through here, so the field used by broadcasts and onDestroy
        // always matches the persisted copy used by getStatus.
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    //*****************************************************************************************************************

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if the
        // stored text matches no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if((prefs != null) && prefs.contains(STATUS_KEY))
        {
            String strStatus = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }

    //*****************************************************************************************************************

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving too, because an
        // expand can end in a save when its flag is set.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    //*****************************************************************************************************************

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    //*****************************************************************************************************************

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    //*****************************************************************************************************************

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts stay inside the app process; receivers must register with
        // LocalBroadcastManager to get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //*****************************************************************************************************************

    @Override
    public void onDestroy()
    {
        // While SAVING, the loader is left alone so that a save under way can finish instead of
        // being marked cancelled; the service can be destroyed mid-request, for example after the
        // stopSelf in onStartCommand.
        if(status != PlaylistStatus.SAVING)
        {
            if((loader != null) && (loader.isLoading() || loader.isSaving()))
            {
                // Cancels by writing the loader's state directly, as onStartCommand does.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    //*****************************************************************************************************************

    private void broadcastError(String filename, String playlistId)
    {
        // Carries the status set just before the call, so receivers learn which step failed; the
        // filename and the playlist id are added only when known.
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    //*****************************************************************************************************************

    private void broadcastPlaylistSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    //*****************************************************************************************************************

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents are handled one at a time on the worker thread, so LOAD, EXPAND and SAVE never
        // overlap; each of these three branches sets a starting status, does its work and ends
        // with a broadcast.
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                Playlist playlist;

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default max age: 24h
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // The check comes after LOADING is stored, so an empty name ends in ERROR_LOADING
                // rather than leaving the old status in place.
                if((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);
                // only send results back if the execution wasn't cancelled
                if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    // A cancel that lands after a successful read still ends here: AudioService
                    // already has the playlist, but currentPlaylist is not updated and listeners
                    // get an error broadcast.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist != null)
                {
                    // broadcast results
                    if(playlist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set only for a load that succeeded and was not cancelled; otherwise
                        // EXPAND and SAVE keep the earlier playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, normally STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                Resources res;
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field; the static one is updated by its full class
                // name further down.
                Playlist currentPlaylist = getCurrentPlaylist();
                if(currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;

                    // Get the resource file IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // In addition, check whether the playlist should be saved after expanding as well as its filename.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a missing filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received earlier skips expansion entirely and reports
                    // CANCELLED_EXPANDING along with the playlist id.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if(currentPlaylist != null)
                    {
                        if((res = getResources()) != null)
                        {
                            // expand the playlist
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if(expander != null)
                            {
                                // Each id must name a string-array resource; getStringArray throws
                                // Resources.NotFoundException otherwise, for example for the
                                // default 0.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResid);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The current playlist's metadata is copied onto the expander
                                // before expand and build run.
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                // Runs on the worker thread; a CANCEL arriving meanwhile reaches
                                // this expander through onStartCommand.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // expanding was cancelled
                    if((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // if the playlist object could be created, perform the following operations
                    if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcast result
                        if(playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Writes the static field, not the local of the same name, so later
                            // SAVE and EXPAND requests use the expanded playlist.
                            Audioplayer_1621781985_115bda1aee_PlaylistManager.currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // save the playlist
                        if(saveAfterExpanding)
                        {
                            // The status then moves on to SAVING and then SAVED or ERROR_SAVING,
                            // so EXPANDED remains the final status only when no save was asked
                            // for.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves the static current playlist, so a SAVE with nothing loaded ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand, which stops any on-going loading and expanding activities
            }
        }
    }

    //*****************************************************************************************************************

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, ahead of the worker queue; cancel is
        // handled here because onHandleIntent would see CANCEL only after the current request
        // finished.
        if(intent != null)
        {
            if(ACTION_CANCEL.equals(intent.getAction()))
            {
                // All three cancel signals are set before stopSelf, so the worker sees the cancel
                // whichever one it checks.
                cancelled = true;
                if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) expander.cancel();
                // stopSelf without a start id asks the service to stop even with requests still
                // queued; onDestroy then cancels anything still running.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    //*****************************************************************************************************************
}
