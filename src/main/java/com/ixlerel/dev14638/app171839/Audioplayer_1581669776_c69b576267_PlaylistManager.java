/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by intent action, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can query progress through the static readStatus helpers without binding to the service. The
 * loaded or expanded playlist is kept in a static field shared with callers. A cancel intent is
 * handled on the main thread in onStartCommand, which sets flags that the worker checks between
 * steps.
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

public class Audioplayer_1581669776_c69b576267_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.";    
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String EXTRA_FILENAME = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * read it, so the status must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only from onStartCommand on a cancel and read by the worker thread; volatile so the
	 * worker sees the change without locking.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with the rest of the
	 * process through getCurrentPlaylist and setCurrentPlaylist; ACTION_EXPAND and ACTION_SAVE use
	 * it as their source.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
	
	/**
	 * The preference file name is the action prefix without its trailing dot.
	 */
	private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String KEY_STATUS = "STATUS";

	public Audioplayer_1581669776_c69b576267_PlaylistManager()
	{
		super("Audioplayer_1581669776_c69b576267_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylistFile, so an existing file loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581669776_c69b576267_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the parsed playlist only when the file opened, was neither cancelled nor failed, and
	 * passed the age check; every other path returns null. If the loader was cancelled without
	 * failing, no status is set here, so it stays LOADING for onHandleIntent to turn into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				long nowMilliSecs = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = nowMilliSecs - loader.lastModified;
					// The age check applies only when maxAgeMillis is positive. Example: with the
					// 24-hour default of 86,400,000 ms and a file last modified 25 hours ago, age
					// is 90,000,000 ms, so the status becomes STALE and null is returned; a
					// modification time in the future gives a negative age and is also treated as
					// stale.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; any component with a context can call it,
	 * whether or not the service is running.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Each check reads preferences afresh, so it reflects the last commit made by setStatus, even
	 * one from an earlier service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))		
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
	 * before any loader is made. On success the status goes from SAVING to SAVED and
	 * ACTION_PLAYLIST_SAVED is sent; an IOException from save gives ERROR_SAVING and ACTION_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// A new loader wrapping the playlist replaces any earlier one, so onDestroy and a cancel
		// act on this save through the loader field.
		loader = new Playlist.PlaylistLoader(playlist);
	
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the status field at send time, so every caller sets the failure status
	 * first; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent max-age extra defaults to 24 hours; createLoadIntent always sets 0
				// instead.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
                final Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
				// Cancellation outranks the load result: even a successfully read playlist is
				// discarded and reported as CANCELLED_LOADING. The expander check also catches a
				// cancel that reached the expander left from an earlier expand request.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				    return;
				}
				
				if (playlist == null)
				{
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylistFile set, such as STALE, NOT_FOUND
                    // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
				    return;
				}

				if (playlist != null)
				{
	                Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on success, so a failed, stale or cancelled
                    // load keeps the previous playlist.
                    currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
				String playlistId = sourcePlaylist.id;
				// All four array resource ids must be supplied: a missing extra yields 0, which
				// getStringArray cannot resolve to a resource.
				int playlist_files_resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int playlist_titles_resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int playlist_descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int playlist_track_types_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a filename that is not empty; a null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander starts from the current playlist's id and title, copies its
						// description, image, author and link, then builds a new playlist from the
						// four parallel resource arrays.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null)
						{
							String[] files = resources.getStringArray(playlist_files_resid);
							String[] titles = resources.getStringArray(playlist_titles_resid);
							String[] descriptions = resources.getStringArray(playlist_descriptions_resid);
							String[] track_types = resources.getStringArray(playlist_track_types_resid);
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.author = sourcePlaylist.author;
							expander.link = sourcePlaylist.link;
							expandedPlaylist = expander.expand(files, titles, descriptions, track_types).build();
						}
					}
				}
				
				// A null expander here means no resources were available, so expandedPlaylist is
				// also null and ERROR_EXPANDING follows; a cancelled expander instead reports
				// CANCELLED_EXPANDING with the source playlist id.
				if (expander == null || !expander.isCancelled())
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
            	            Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                    broadcastManager.sendBroadcast(broadcastIntent);
						}
	        			// Saving runs after the expanded broadcast, so the persisted status moves
	        			// on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	        			if (saveAfterExpand)
		        		{
			        		savePlaylist(expandedPlaylist, filename);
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
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// If no playlist has been loaded or expanded yet, currentPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
