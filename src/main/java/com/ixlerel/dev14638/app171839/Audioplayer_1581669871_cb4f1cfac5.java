/*
 * Runs an audio playlist screen: a RecyclerView lists the tracks, a control bar plays, pauses and
 * seeks them, and toolbar and context menus change shuffle and repeat, share, cache tracks, set
 * sounds and show track details. Playback goes through a bound AudioService and caching through a
 * bound AudioCacheService. The playlist is loaded, expanded and saved by a separate playlist
 * manager service that answers with local broadcasts. Shuffle and repeat choices persist in shared
 * preferences. The playlist, service references and pending request codes are shared fields, so
 * the connection callbacks, receivers and lifecycle methods must keep them consistent.
 */
package com.ixlerel.dev14638.app171839;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so taps on rows and buttons all arrive at methods of this class.
 */
public class Audioplayer_1581669871_cb4f1cfac5 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemContextMenuListener, PlaylistAdapter.OnItemClickListener
{
	private static boolean enabledByDefault = true;
	/**
	 * Used only by isParentReachable, which asks it whether the "material" theme is available.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo once, and the share actions use it
	 * to name the app when there is no track text.
	 */
	int appLabelRes = -1;

	private int toolbarColor;
	/**
	 * Request code of the set-sound action waiting on a permission; -1 means none is pending.
	 * Every path that finishes or abandons the request resets it to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position passed as "which" from the context menu, not a RingtoneManager
	 * type; -1 means nothing is pending. onRequestPermissionsResult uses it as the track position.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences, so the initial value only lasts until the
	 * first start.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * True only between onServiceConnected and a disconnect or unbind; onStop uses it with
	 * bindingStarted to decide whether to unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so onStart and playTrackAt do not bind twice while a
	 * connection is still pending; onStop clears it after unbinding.
	 */
	private boolean bindingStarted = false;

	// context menu and share options
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
	 * item.
	 */
	private boolean shareActionEnabled = true;

	// controls
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Flipped on each blinker tick; starting false means the first tick hides the time and the
	 * second shows it again.
	 */
	private boolean blinkVisible = false;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheCallbacks pendingLoad;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is saved across
	 * recreation as "NeedRefreshAction".
	 */
	private boolean refreshRequested;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * the spinner once refreshMenuItem is found.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;

	/**
	 * Created with the activity on the main thread, so runnables posted to it touch views on that
	 * thread even when a lookup finishes elsewhere.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	/**
	 * True when the track resources need expanding through the playlist manager; it decides
	 * between manager loading and building the playlist directly, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshList or onServiceConnected to start track 0; onCreate clears it and both
	 * consumers clear it after acting.
	 */
	private boolean refreshPending;
	private int lastRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra; -1 means none. It is consumed by
	 * whichever of onServiceConnected or refreshList first runs with both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Only onStop cancels and clears it here.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with what the audio
	 * service is doing, off the main thread. Its activity field must be set before execute. The
	 * background pass returns a Boolean "changed", and onPostExecute redraws the list only when it
	 * is true.
	 */
	final static class CacheSyncTask extends AsyncTask
	{
		Audioplayer_1581669871_cb4f1cfac5 activity;

		/**
		 * Returns false at once when the playlist or cache service is missing. With a bound audio
		 * service it also updates playing, streaming and paused states; without one it only checks
		 * downloaded files.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			final Playlist playlist = activity.playlist;
			boolean changed = false;
			if (null == playlist || null == activity.audioCacheService)
				return changed;

			// Both preferences are read once per pass, so a change during the loop takes effect on
			// the next pass.
			boolean autoDownloadEnabled = PreferenceFlags.isAutoCacheEnabled();
			boolean cacheEnabled = PreferenceFlags.isQueueEnabled();

			if (null != activity.audioService)
			{
				final boolean isCurrentPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
				// When the service holds a different playlist, the empty item is used so that
				// isSameAs matches no row and no row is treated as current.
				final AudioItem currentItem = isCurrentPlaying ? activity.audioService.getCurrentItem() :
					AudioItem.empty();

				int count = activity.playlist.size();
				// Checked before each item so cancel(true) from onStop ends the loop early; the
				// value already gathered is still returned.
				for (int i = 0; i < count; ++i)
				{
					if (isCancelled())
						break;

					AudioItem item = activity.playlist.getItem(i);
					if (null == item)
						continue;

					final String uri = item.uri;
					final boolean found = item.isSameAs(currentItem);

					if (activity.audioCacheService.containsKey(uri))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						// A kept download stays marked only when auto caching is on and its file
						// still exists at filePath; otherwise the downloaded flag is cleared.
						if (cacheItem.downloaded)
						{
							// if not available, mark as no longer keeping
							if (!(autoDownloadEnabled && activity.isCachedFileAvailable(cacheItem.filePath)))
							{
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							// if not available, mark as no longer cached
							if (autoDownloadEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
								activity.audioCacheService.setDownloaded(uri, true);
							else
								activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							// An entry in the DOWNLOADED state but without the flag is settled
							// either way: flagged when its file is present and auto caching is on,
							// reset to NONE otherwise, so changed is always set here.
							changed = true;
						}

						// Queued entries start downloading only when queueing is enabled, and
						// never for uncacheable items or live streams.
						CacheItem.CacheState cacheState = cacheItem.state;
						if (cacheEnabled && cacheState == CacheItem.CacheState.QUEUED)
						{
							if (item.isCacheable() && !item.source.isLiveStream())
								activity.audioCacheService.download(item.uri);
						}
						else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaying || !found))
						{
							// Entries still marked PLAYING or STREAMING that are not the service's
							// current track are set to STOPPED. For example, if the service now
							// plays row 2, a stale PLAYING mark on row 5 becomes STOPPED.
							activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}

					// The current row mirrors the service: STREAMING or PLAYING while playing,
					// PAUSED while paused; a stopped service leaves the entry as it is.
					if (isCurrentPlaying && found)
					{
						if (activity.audioService.isPlaying())
						{
							activity.audioCacheService.setState(uri, activity.audioService.isStreaming() ?
								CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							changed = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else
			{
				// Without a bound audio service only the downloaded-file checks run, because no
				// row can be known to be current.
				final int count = activity.playlist.size();
				for (int i = 0; i < count; ++i)
				{
					if (isCancelled())
						break;

					AudioItem item = activity.playlist.getItem(i);
					if (null == item)
						continue;

					final String uri = item.uri;
					if (!activity.audioCacheService.containsKey(uri))
						continue;

					CacheItem cacheItem = activity.audioCacheService.getItem(uri);
					if (cacheItem.downloaded)
					{
						// if not available, mark as no longer keeping
						if (!(autoDownloadEnabled && activity.isCachedFileAvailable(cacheItem.filePath)))
						{
							activity.audioCacheService.setDownloaded(uri, false);
							changed = true;
						}
					}
					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
					{
						// if not available, mark as no longer cached
						if (autoDownloadEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
							activity.audioCacheService.setDownloaded(uri, true);
						else
							activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
						changed = true;
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread after the pass finishes; the result is the Boolean returned by
		 * doInBackground.
		 */
		@Override
		protected final void onPostExecute(Object changed)
		{
			// Skips the redraw when the task was cancelled, nothing changed or the list view is
			// gone.
			if (isCancelled() || !((Boolean) changed) || null == activity.recyclerView)
				return;

			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (null != adapter)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Compared by isNewFailedUrl to choose whether a live stream's statistics are fetched; it is
	 * saved and restored across recreation under the "LastBad7Html" key.
	 */
	volatile String lastFailedUrl;
	/**
	 * The running track-info lookup, kept so the wait dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	Cancelable metadataTask;
	/**
	 * Non-null while a track-info lookup is pending; it is saved in the instance state so onCreate
	 * can tell that the wait dialog is being restored.
	 */
	AudioItem trackInfoItem;
	/**
	 * Scroll offset of the description area in the info dialog; onSaveInstanceState captures it
	 * and trackInfoRunnable scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo text fields fill the info dialog; an empty or null field hides that section.
	 * They are all saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog is open; its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; several places
	 * compare it with the "no track" string before replacing it.
	 */
	private String statusText;
	/**
	 * Inflated in onCreateDialog for the info dialog; trackInfoRunnable and onSaveInstanceState
	 * read views from it.
	 */
	private View trackInfoView;

	/**
	 * Both colors start as a mostly opaque white and are replaced by applyThemeColors.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// On connection, takes the service from the binder, refreshes the controls, syncs the
		// playlist both ways and then serves any pending autoplay or refresh request.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Later steps check audioService for null before using it, so a binder that yields no
			// service only leaves the controls idle.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			// Restarts the blinking time when the service is paused on this playlist, since onStop
			// stopped the blinker.
			if (null != audioService && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (null != blinker)
					blinker.start();
			}

			// sync the playlist with the service
			if (null != playlist && null != audioService)
			{
				Playlist p = audioService.getPlaylist();
				if (null != p && p.size() != 0)
				{
					// If the service already holds a non-empty playlist matching ours, its
					// instance is adopted so the current index and state come from the service,
					// and the adapter is pointed at it.
					if (playlist.matches(p))
					{
						playlist = p;

						// startIndex 0 and autoplay off keep the service from starting playback
						// just because it received or kept a playlist.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter)
							adapter.setPlaylist(p);
					}
				}
				else
				{
					// A service with no playlist, or an empty one, is given ours instead.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A track requested by the launching intent wins over a pending refresh; both
				// flags are cleared so the request is served only once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Indicators are set from the saved preferences first, then from the playlist or
			// service if no preferences are available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// Once bound, the cache service merges and deletes the "audio_cache.dat" file and then
			// switches to this player's own cache file; both calls run only after the binder is
			// available.
			cacheBound = true;

			// load current cache state
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.setCurrentFile("Audioplayer_1581669871_cb4f1cfac5_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// A pending load is dropped together with the connection.
			pendingLoad = null;
		}
	};

	// blinks the current time while paused
	private RepeatingTask blinker = new RepeatingTask(new Runnable()
	{
		// Toggles the current-time view between visible and invisible on each tick of the
		// RepeatingTask; the Paused state starts it and resetBlink stops it.
		@Override
		public final void run()
		{
			if (null != timeCurrentView)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The parent screen counts as reachable only when the helper reports the "material" theme as
	 * available.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isThemeAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Yields "audio_event".
	 */
	private static final String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audioplayer_1581669871_cb4f1cfac5_activity_title);
	}

	/**
	 * Builds share text from an item. With a title it joins album, artist and year in that order
	 * inside brackets, for example title "Song", album "A", no artist and year "1999" give "Song
	 * (A, 1999)". Streams get their uri appended after a space. Without a title the uri alone is
	 * used, and a null item gives an empty string. The result is then wrapped in the listening_to
	 * format.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (null != item)
		{
			String title = item.title;
			if (null != title && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasYear = null != year && year.length() > 0;

				// With a title but no album, artist or year, the bare title is used with no
				// brackets.
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying = title + " (";
					if (hasAlbum)
					{
						nowPlaying += album;
						if (hasArtist)
						{
							nowPlaying += ", " + artist;
							if (hasYear)
								nowPlaying += ", " + year;
						}
						else if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasArtist)
					{
						nowPlaying += artist;
						if (hasYear)
							nowPlaying += ", " + year;
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				else
				{
					nowPlaying = title;
				}

				if (item.isStream())
				{
					String url = item.uri;
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += url;
				}
			}
			else
			{
				// A track without a title falls back to its uri; if that is empty too, the text
				// stays empty.
				String url = item.uri;
				if (null != url && url.length() > 0)
					nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Looks the view up once and caches it; onStop does not clear this reference.
	 */
	private void setCurrentTimeText(String text)
	{
		if (null == timeCurrentView)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (null != timeCurrentView)
			timeCurrentView.setText(text);
	}

	/**
	 * Polls the service once per second while it plays: it copies the position to the seek bar and
	 * time text, then reposts itself only while isPlaying is true, so pausing or stopping ends the
	 * loop.
	 */
	private final Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (null == audioService)
				return;
			if (null == seekBar)
				return;

			// A position of -1 shows "0:00" instead of a formatted time.
			int position = audioService.getPosition();
			if (position != -1)
			{
				// update seek position
				seekBar.setProgress(position);

				// update seek position display
				String positionText = TimeFormatter.format(position);
				setCurrentTimeText(positionText);
			}
			else
			{
				seekBar.setProgress(position);
				String positionText = "0:00";
				setCurrentTimeText(positionText);
			}

			// post another runnable if we're still playing
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};

	/**
	 * One file name serves load, save, expand and the load intent attached to cached playback, so
	 * all of them work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1581669871_cb4f1cfac5_playlist.json";

	/**
	 * Asks the playlist manager service to load the stored playlist if it is no older than maxAge
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, and the latter triggers an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.action.LOAD", null, this,
			Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void setTotalTimeText(String text)
	{
		if (null == timeTotalView)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (null != timeTotalView)
			timeTotalView.setText(text);
	}

	/**
	 * statusText is recorded before the view lookup, so the text is kept for later comparisons and
	 * for saved state even while the view is absent.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (null == trackTitleView)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (null != trackTitleView)
			trackTitleView.setText(text);
	}

	/**
	 * Turns a lookup result into the info dialog. All work is posted to the main-thread handler,
	 * because the result may be delivered from another thread and dialogs must be shown on the UI
	 * thread.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// Clearing these marks the lookup as finished, so a cancel or recreation no longer treats
		// it as pending.
		metadataTask = null;
		trackInfoItem = null;
		if (null != handler)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_WAIT);

					String shoutcast = "";
					// With a non-empty result the title gains the result's description after a
					// blank line, and a five-line stream statistics block is built; otherwise only
					// the item title is shown.
					if (null != result && result != DownloadResult.empty())
					{
						String title;
						String newLine = System.getProperty("line.separator");
						if (result.getDescription().length() > 0)
							title = item.title + newLine + newLine + result.getDescription();
						else
							title = item.title;
						trackInfoTitle = title;

						// Any non-zero online value counts as online.
						boolean onlineStatus = result.online != 0;
						String shoutcastStatus = getString(onlineStatus ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String shoutcastCurrentListeners = getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners);
						String shoutcastPeakListeners = getString(R.string.metadata_peak_listeners,
							result.peakListeners);
						String shoutcastMaxListeners = getString(R.string.metadata_max_listeners,
							result.maxListeners);
						String shoutcastBitRate = getString(R.string.metadata_bitrate,
							result.bitrate);
						// Status, current and unique listeners, peak, maximum and bitrate each
						// take one line, joined with the platform line separator.
						shoutcast = shoutcastStatus + newLine
							+ shoutcastCurrentListeners + newLine
							+ shoutcastPeakListeners + newLine
							+ shoutcastMaxListeners + newLine
							+ shoutcastBitRate;
					}
					else
						trackInfoTitle = item.title;

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied, so those sections are hidden for lookups
					// handled here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info always opens at the top of the description.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog builds the dialog on first use and calls onPrepareDialog every
					// time, and onPrepareDialog fills the views from the fields set above.
					showDialog(DIALOG_TRACK_INFO);

					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE paints the button in the active color; SEQUENTIAL and any other mode restore the
	 * plain shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode sm)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton)
		{
			int color;
			switch (sm)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the repeat-one icon; only OFF
	 * uses the inactive color. Any other mode resets to the plain icon in the inactive color and
	 * returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode rm)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeatButton)
		{
			Drawable icon;
			int color;
			switch (rm)
			{
				case OFF:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(icon);
					color = inactiveColor;
					break;

				case ONE_TRACK:
					icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatButton.setImageDrawable(icon);
					color = activeColor;
					break;

				case ALL_TRACKS:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(icon);
					// The tint set here is replaced by the SRC_IN filter applied at the end of the
					// method.
					int color2 = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(color2);
					color = activeColor;
					break;

				default:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(icon);
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to our playlist and to the service's playlist, updates the button,
	 * saves the choice and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode sm, String toastText)
	{
		// Our playlist is reordered at once when shuffle is turned on; turning it off only sets
		// the mode.
		if (null != playlist)
		{
			playlist.shuffleMode = sm;
			if (sm == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// The service's playlist is shuffled only when we have none or its order differs from
		// ours, so a playlist whose order already equals ours is not shuffled a second time.
		Playlist p = null;
		if (null != audioService)
			p = audioService.getPlaylist();
		if (null != p)
		{
			p.shuffleMode = sm;
			if (sm == Playlist.ShuffleMode.SHUFFLE)
			{
				// the service playlist is only shuffled if it differs from ours
				if (null == playlist)
					p.shuffle();
				else if (!p.hasSameOrder(playlist))
					p.shuffle();
			}
		}

		updateShuffleIndicator(sm);

		// Stored as the enum name under "PLAYLIST_MODE", which loadShufflePref reads back through
		// valueOf; commit writes synchronously.
		SharedPreferences prefs = getPlayerPreferences();
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("PLAYLIST_MODE", sm.name());
				editor.commit();
			}
		}

		if (null != toastText && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Mirrors setShuffleMode for repeat: the service, our playlist, the indicator and the
	 * "REPEAT_MODE" preference all receive the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode rm, String toastText)
	{
		if (null != audioService)
			audioService.setRepeatMode(rm);
		if (null != playlist)
			playlist.repeatMode = rm;

		updateRepeatIndicator(rm);

		SharedPreferences prefs = getPlayerPreferences();
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("REPEAT_MODE", rm.name());
				editor.commit();
			}
		}

		if (null != toastText && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * One Toast is reused, so quick repeated messages replace each other's text instead of queuing
	 * up.
	 */
	private void showToast(String text)
	{
		if (null == text || text.length() == 0)
			return;
		if (null == toast)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (null != toast)
		{
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. For example, a true argument while the
	 * service plays another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isCurrentPlaylistPlaying();

		if (null == playButton)
			playButton = (ImageButton) findViewById(R.id.play);
		if (null != playButton)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (null == pauseButton)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (null != pauseButton)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True whenever the service holds a playlist matching ours, whether it plays, pauses or is
	 * stopped; most control updates are gated on it.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return null != audioService && null != playlist && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Stops the blinker and forces the time visible, so a stop in mid-blink does not leave it
	 * hidden.
	 */
	private void resetBlink()
	{
		if (null != blinker && null != timeCurrentView)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ends the pending lookup once its result is in.
	 */
	void resetTrackInfo()
	{
		metadataTask = null;
		trackInfoItem = null;
	}

	/**
	 * New track info is shown from its top.
	 */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Dismisses the wait dialog and discards it, so the next showDialog builds a fresh one.
	 */
	void prepareTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO_WAIT);
	}

	/**
	 * False for a null uri and for the one stored in lastFailedUrl. For example, with
	 * lastFailedUrl null, any non-null uri returns true.
	 */
	private boolean isNewFailedUrl(String url)
	{
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * False for a null or empty path; the path is a full path, used as it is for the
	 * existence check.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return null != audioCacheService && null != path && path.length() > 0
			&& new File(path).exists();
	}

	/**
	 * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
	 * each one.
	 */
	static final int DIALOG_TRACK_INFO_WAIT = 3;
	static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Fills the info dialog from the trackInfo fields. Each section's heading, divider and text
	 * are shown together when the field has text and hidden together when it is empty.
	 */
	private Runnable trackInfoRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// Nothing happens unless the dialog is marked as showing and its view was inflated.
			if (showingTrackInfo && null != trackInfoView)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (null != titleText)
				{
					if (null != trackInfoTitle && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				// Lookups are repeated for each section on each call, so the dialog may be
				// refilled with different data.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (null != trackInfoArtist && trackInfoArtist.length() > 0)
				{
					if (null != artistHeading)
						artistHeading.setVisibility(View.VISIBLE);
					if (null != artistLine)
						artistLine.setVisibility(View.VISIBLE);
					if (null != artistText)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != artistHeading)
						artistHeading.setVisibility(View.GONE);
					if (null != artistLine)
						artistLine.setVisibility(View.GONE);
					if (null != artistText)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
				{
					if (null != albumHeading)
						albumHeading.setVisibility(View.VISIBLE);
					if (null != albumLine)
						albumLine.setVisibility(View.VISIBLE);
					if (null != albumText)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != albumHeading)
						albumHeading.setVisibility(View.GONE);
					if (null != albumLine)
						albumLine.setVisibility(View.GONE);
					if (null != albumText)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && trackInfoYear.length() > 0)
				{
					if (null != yearHeading)
						yearHeading.setVisibility(View.VISIBLE);
					if (null != yearLine)
						yearLine.setVisibility(View.VISIBLE);
					if (null != yearText)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != yearHeading)
						yearHeading.setVisibility(View.GONE);
					if (null != yearLine)
						yearLine.setVisibility(View.GONE);
					if (null != yearText)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
				{
					if (null != shoutcastHeading)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (null != shoutcastLine)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (null != shoutcastText)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != shoutcastHeading)
						shoutcastHeading.setVisibility(View.GONE);
					if (null != shoutcastLine)
						shoutcastLine.setVisibility(View.GONE);
					if (null != shoutcastText)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0)
				{
					if (null != descriptionHeading)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (null != descriptionLine)
						descriptionLine.setVisibility(View.VISIBLE);
					if (null != descriptionText)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description text has been
						// laid out; an immediate scrollTo could be cut short by the old content
						// height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(null != scrollView)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (null != descriptionHeading)
						descriptionHeading.setVisibility(View.GONE);
					if (null != descriptionLine)
						descriptionLine.setVisibility(View.GONE);
					if (null != descriptionText)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and then
	 * save it, and shows the refresh spinner until PLAYLIST_EXPANDED or an ERROR broadcast
	 * arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.class);
		// The skeleton carries the key, type, current modes and owner class name; the manager
		// receives it as its current playlist before the intent is sent, so the expansion starts
		// from it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audioplayer_1581669871_cb4f1cfac5/playlist_4";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Playlist skeleton = expander.build();
		Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.setCurrentPlaylist(skeleton);
		intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1581669871_cb4f1cfac5_track_files);
		intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1581669871_cb4f1cfac5_track_titles);
		intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1581669871_cb4f1cfac5_track_descriptions);
		intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1581669871_cb4f1cfac5_track_types);
		intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Saving right after expanding lets a later onRestart or onCreate load the stored result
		// instead of expanding again.
		intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// If the options menu does not exist yet, the spinner request is remembered in
		// progressPending.
		startRefreshSpinner();
	}

	/**
	 * Records the pending set-sound request and explains why the system write-settings screen is
	 * needed. A positive answer opens that screen, and onActivityResult continues the request; any
	 * other answer or a cancel drops it.
	 */
	private void requestWriteSettingsFor(final int what, final int which)
	{
		this.pendingRequestCode = what;
		this.pendingRingtoneType = which;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// the permission can only be granted in the system settings
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The screen is opened for this app's own package, so the user grants
							// the permission to it alone.
							intent.setData(Uri.parse("package:com.ixlerel.dev14638.app171839"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						{
							// reset pending action request
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}

						default:
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				// Dismissing the dialog by back press or outside touch also drops the pending
				// request.
				@Override
				public final void onCancel(DialogInterface di)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Prefers the saved preference. Because loadRepeatPref falls back to OFF when no value is
	 * stored, the playlist, service and OFF fallbacks apply only when no preferences object is
	 * available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode rm = loadRepeatPref();
		if (null == rm)
		{
			if (null != playlist)
				rm = playlist.repeatMode;
			else if (null != audioService)
				rm = audioService.getRepeatMode();
			else
				rm = Playlist.RepeatMode.OFF;
		}
		return rm;
	}

	/**
	 * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode sm = loadShufflePref();
		if (null == sm)
		{
			if (null != playlist)
				sm = playlist.shuffleMode;
			else if (null != audioService)
				sm = audioService.getShuffleMode();
			else
				sm = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return sm;
	}

	/**
	 * This file holds shuffle and repeat modes; the scroll position goes to the activity's own
	 * preferences through getPreferences.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.ixlerel.dev14638.app171839.AudioActivity",
			MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatPref()
	{
		SharedPreferences prefs = getPlayerPreferences();
		if (null != prefs)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
			// constant.
			return Playlist.RepeatMode.valueOf(name);
		}
		else
		{
			return null;
		}
	}

	private Playlist.ShuffleMode loadShufflePref()
	{
		SharedPreferences prefs = getPlayerPreferences();
		if (null != prefs)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(name);
		}
		else
		{
			return null;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
	 * false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Validates the request step by step and stops at the first failure with a toast: storage must
	 * be mounted, a playlist must exist, the position must hold an item, the item must not be a
	 * live stream, and a ringtone needs telephony. Only then does it hand the item, folder and
	 * type to SetRingtoneService.
	 */
	private void setAsRingtoneOrSound(int position, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			String ringtoneName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName), Toast.LENGTH_LONG).show();
			return;
		}

		if (null == playlist)
		{
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(position))
			item = playlist.getItem(position);

		if (null == item)
		{
			Toast.makeText(this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams have no fixed file to copy, so they are refused for every sound type.
		if (item.source.isLiveStream())
		{
			String ringtoneName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName), Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs telephony; notification and alarm sounds are allowed on
		// devices without a phone.
		if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ixlerel.dev14638.app171839.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.ixlerel.dev14638.app171839.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.ixlerel.dev14638.app171839.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Below API 23 there is no runtime write-settings check, so the answer is always true there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Re-finds the seek bar on every call, because onStop drops the reference. With our playlist
	 * in the service it enables seeking, fills duration, position and title and starts polling;
	 * otherwise it resets every control to the idle state.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar)
		{
			if (null != audioService && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				// Without a loaded track the bar is enabled but stays at zero.
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// take the title from the service if none is shown yet
					if (null == trackTitleView || null == statusText ||
						statusText.equals(getString(R.string.no_track)))
					{
						// The service title is taken when no title view is cached or the shown
						// text is still "no track"; playTrackAt clears the cached view to force
						// this.
						String trackTitle = audioService.getTrackTitle();
						setTrackTitle(trackTitle);
					}

					String positionText;
					// Position -1 resets the bar and shows "0:00".
					int position = audioService.getPosition();
					if (position != -1)
					{
						// update seek position
						seekBar.setProgress(position);

						// update seek position display
						positionText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					String totalText;
					// A duration of -1 shows "0:00" as the total.
					int total = audioService.getDuration();
					if (total != -1)
						totalText = TimeFormatter.format(total);
					else
						totalText = "0:00";
					setTotalTimeText(totalText);

					// post another runnable if we're still playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// update on change listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					// Only user drags seek the service, and only while it holds our playlist;
					// otherwise the time label follows the thumb without changing playback.
					@Override
					public final void onProgressChanged(SeekBar bar, int position, boolean fromUser)
					{
						if (fromUser && null != audioService)
						{
							String positionText;
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(position);
							positionText = TimeFormatter.format(position);
							setCurrentTimeText(positionText);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{

					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// In this branch the adapter is redrawn so rows drop any playing marks.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();

				// recyclerView is set in onCreate, which runs before onStart and any service
				// callback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Marks the track as current and, with a connected service, hands it our playlist and asks it
	 * to play that index. If the adapter has no item at the position, it returns after only moving
	 * the current index.
	 */
	private void playTrackAt(int position)
	{
		if (null != playlist)
			playlist.setCurrentIndex(position);

		// sanity check
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter lookup guards against positions outside the displayed list.
		AudioItem trackInfo = null;
		if (null != adapter)
			trackInfo = (AudioItem) adapter.getItem(position);
		if (null == trackInfo)
			return;

		if (null != audioService)
		{
			audioService.setPlaylist(playlist);

			// ensure we do not autoplay
			audioService.startIndex = 0;
			// Autoplay is turned off so only the explicit TRACK_INDEX below decides what plays.
			audioService.setAutoPlay(false);

			// go to playlist position and play
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			// The same intent is reused for binding below, so a fresh bind also carries the play
			// action.
			intent.putExtra("com.ixlerel.dev14638.app171839.extra.TRACK_INDEX", position);
			startService(intent);

			// reset status
			trackTitleView = null;

			// start binding
			if (!serviceBound)
			{
				// Binding starts only when no connection exists; with one, the controls are
				// refreshed at once.
				bindingStarted = true;
				bindService(intent, serviceConnection,
					BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Negative positions, such as a row that is no longer in the list, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				// Any type other than alarm, notification or ringtone throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Builds a row's context menu. Each entry's item id is the row position and its group id names
	 * the action, which onContextItemSelected decodes. An invalid position adds nothing.
	 */
	@Override
	public final void onItemContextMenu(final ContextMenu menu, final int position)
	{
		if (null == playlist || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (null == item)
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		else
		{
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item; an empty row shows only the
			// generic header.
			menu.add(METADATA_GROUP, position, 0, R.string.audio_context_menu_track_info);
		}

		// The ringtone entry also needs telephony, matching the check in setAsRingtoneOrSound.
		if (ringtoneMenuEnabled && hasTelephony())
			menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Handles the control bar buttons. Play, pause and stop go to the service as intents; prev and
	 * next move the service when it holds our playlist and otherwise only move our playlist's
	 * current row; shuffle toggles and repeat cycles through its modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (null == view)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (null != audioService)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes at our playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.ixlerel.dev14638.app171839.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (null != audioService)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (null != audioService)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service holds another playlist, prev only moves our highlight and redraws
			// the list; nothing starts playing.
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			if (null != playlist)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (null != playlist)
			{
				// A MANUAL advance moves our current index without involving the service.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two modes, with a toast for the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Decodes an entry added by onItemContextMenu: the item id is the row position and the group
	 * id the action. Returns true for every group handled here and defers unknown groups and id -1
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case RINGTONE_GROUP:
			{
				if (ringtoneMenuEnabled)
				{
					// Set-sound entries first need permission to write system settings on API 23
					// and up, then storage permission; the pending fields carry the request across
					// the permission screens.
					if (!canWriteSettings())
						requestWriteSettingsFor(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_RINGTONE, position);
					else
						requestStoragePermissionFor(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_RINGTONE, position);
				}
				break;
			}

			case NOTIFICATION_GROUP:
			{
				if (notificationMenuEnabled)
				{
					if (!canWriteSettings())
						requestWriteSettingsFor(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_NOTIFICATION, position);
					else
						requestStoragePermissionFor(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_NOTIFICATION, position);
				}
				break;
			}

			case ALARM_GROUP:
			{
				if (alarmMenuEnabled)
				{
					if (!canWriteSettings())
						requestWriteSettingsFor(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_ALARM, position);
					else
						requestStoragePermissionFor(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_ALARM, position);
				}
				break;
			}

			case SHARE_GROUP:
			{
				if (shareMenuEnabled)
				{
					Intent intent = null;
					if (null != playlist)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (null != audioItem)
						{
							String nowPlaying = "";
							// The share text comes from buildNowPlayingText, with the app name as
							// fallback.
							String trackTitle = buildNowPlayingText(audioItem);
							if (trackTitle.length() == 0)
							{
								String appName = AppInfo.getAppName(this, appLabelRes);
								nowPlaying = getString(R.string.listening_to, appName);
							}
							else
								nowPlaying = trackTitle;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (null != intent)
						startActivity(intent);
				}
				break;
			}

			case PLAY_GROUP:
			case RESUME_GROUP:
			{
				playTrackAt(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Caches a track and plays it once the download finishes. The play intent is wrapped
			// in a PendingIntent that the cache service receives, together with a pending load
			// intent so the playlist can be reloaded for playback.
			case PLAY_CLOUD_GROUP:
			{
				if (null == playlist)
					break;

				AudioItem audioItem = playlist.getItem(position);
				if (null == audioItem)
					break;

				// Uncacheable items and live streams are skipped, as in the cache sync.
				if (!audioItem.isCacheable() || audioItem.source.isLiveStream())
					break;

				// A fresh request code from IdGenerator keeps each PendingIntent separate;
				// PendingIntents are matched by request code and intent, not by extras, so a
				// repeated code could reuse an older one.
				int requestCode = IdGenerator.next();
				Playlist p = playlist;
				String title = audioItem.title;

				// play the track once it has been cached
				Intent intent = new Intent("com.ixlerel.dev14638.app171839.audio.action.PLAY",
					null,
					this,
					AudioService.class);
				// The play intent names the track by index and playlist id, and carries the
				// manager prefix so the receiver can find the playlist manager.
				intent.putExtra("com.ixlerel.dev14638.app171839.extra.TRACK_INDEX", position);
				intent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
				if (null != p)
					intent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYLIST_ID", p.id);
				intent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYLIST_MANAGER_PREFIX",
					Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.getActionPrefix());
				if (null != title && !title.isEmpty())
					intent.putExtra("com.ixlerel.dev14638.app171839.extra.TITLE", title);

				Intent loadIntent = Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.createLoadIntent(this,
					PLAYLIST_FILENAME);
				intent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				// Flags 0 create the PendingIntent or reuse an existing match; a null result is
				// reported as a failure to start the service.
				PendingIntent onCachedIntent = PendingIntent.getService(this, requestCode, intent, 0);
				if (null != onCachedIntent)
				{
					// A bound cache service downloads directly; otherwise the cache service is
					// started with a DOWNLOAD intent carrying the same autoplay PendingIntent.
					if (null != audioCacheService)
					{
						audioCacheService.download(audioItem.uri, false, true, onCachedIntent);
					}
					else
					{
						Intent cacheIntent = new Intent("com.ixlerel.dev14638.app171839.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.ixlerel.dev14638.app171839.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.ixlerel.dev14638.app171839.extra.AUTOPLAY_INTENT",
							onCachedIntent);
						startService(cacheIntent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			}

			// Pause and stop act only on the current row of our playlist while the service holds
			// it; other rows are ignored.
			case PAUSE_GROUP:
			{
				if (null == audioService || null == playlist)
					break;

				if (!playlist.matches(audioService.getPlaylist()))
					break;

				if (!playlist.isCurrent(position))
					break;

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
				break;
			}

			case STOP_GROUP:
			{
				if (null == audioService || null == playlist)
					break;

				if (!playlist.matches(audioService.getPlaylist()))
					break;

				if (!playlist.isCurrent(position))
					break;

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
				break;
			}

			// Rewinding the current track seeks the service to 0 and clears the row's cache
			// status; for other rows only the status is cleared, which needs a bound cache
			// service.
			case RESET_GROUP:
			{
				boolean sync = false;
				if (null != audioService && null != playlist)
				{
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (null != audioCacheService)
						{
							audioCacheService.setStatus(playlist.getUri(position), 0);
						}

						sync = true;
					}
					else if (null != audioCacheService)
					{
						audioCacheService.setStatus(playlist.getUri(position), 0);
						sync = true;
					}

					// The list is redrawn only when something was reset.
					if (sync)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			// Queues a download without autoplay, either through the bound cache service or
			// through a DOWNLOAD intent when it is not bound.
			case CACHE_GROUP:
			{
				if (null == playlist)
					break;

				AudioItem audioItem = playlist.getItem(position);
				if (null == audioItem)
					break;

				if (!audioItem.isCacheable() || audioItem.source.isLiveStream())
					break;

				String uri = audioItem.uri;

				if (null == audioCacheService)
				{
					Intent intent = new Intent("com.ixlerel.dev14638.app171839.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", uri);
					intent.putExtra("com.ixlerel.dev14638.app171839.extra.AUTOPLAY", false);
					startService(intent);
				}
				else
				{
					audioCacheService.download(uri);
				}
				break;
			}

			// Cancelling needs the bound cache service; without it the entry does nothing.
			case CANCEL_GROUP:
			{
				if (null == playlist || null == audioCacheService)
					break;

				AudioItem audioItem = playlist.getItem(position);
				if (null != audioItem)
				{
					String uri = audioItem.uri;
					audioCacheService.cancelDownload(uri);
				}
				break;
			}

			// Deletes the cached file through the bound service, or through a DELETE intent when
			// it is not bound.
			case DELETE_CACHE_GROUP:
			{
				if (null == playlist)
					break;

				AudioItem audioItem = playlist.getItem(position);
				if (null == audioItem)
					break;

				String uri = audioItem.uri;

				if (null == audioCacheService)
				{
					Intent intent = new Intent("com.ixlerel.dev14638.app171839.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", uri);
					startService(intent);
				}
				else
				{
					audioCacheService.delete(uri);
				}
				break;
			}

			// Only records the item and opens the wait dialog; onPrepareDialog starts the actual
			// lookup.
			case METADATA_GROUP:
			{
				if (null == playlist)
					break;

				AudioItem audioItem = playlist.getItem(position);
				if (null != audioItem)
				{
					trackInfoItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_WAIT);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Media is treated as available only in the fully mounted state; read-only or shared storage
	 * counts as not mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Group ids tag context menu entries; they share numbers with the permission request codes
	 * below but live in a separate space.
	 */
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int METADATA_GROUP = 6;
	private static final int PLAY_CLOUD_GROUP = 11;
	private static final int CACHE_GROUP = 12;
	private static final int CANCEL_GROUP = 13;
	private static final int PLAY_GROUP = 14;
	private static final int RESUME_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int RESET_GROUP = 18;
	private static final int DELETE_CACHE_GROUP = 19;
	/**
	 * Request codes for the storage permission, one per sound type; onRequestPermissionsResult and
	 * requestStoragePermissionFor map them to RingtoneManager types.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Sets a sound at row "which" once storage permission is held. Without it, the request is
	 * stored and either a rationale dialog or the system prompt is shown, and
	 * onRequestPermissionsResult finishes the work. With it, the action runs at once.
	 */
	private void requestStoragePermissionFor(int what, int which)
	{
		this.pendingRequestCode = what;
		this.pendingRingtoneType = which;
		int permission = ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog appears only when the platform says an explanation is due, such
			// as after an earlier denial.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The system prompt uses the stored request code, so the
									// result callback can tell which sound type was asked for.
									ActivityCompat.requestPermissions(Audioplayer_1581669871_cb4f1cfac5.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								{
									// reset pending action request
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}

								default:
								{
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
				return;
			}
		}

		// Permission already held: the sound is set at once, with no callback involved.
		switch (what)
		{
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_RINGTONE:
			{
				setAsRingtoneOrSound(which, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_NOTIFICATION:
			{
				setAsRingtoneOrSound(which, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_ALARM:
			{
				setAsRingtoneOrSound(which, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		// reset pending action request
		pendingRequestCode = -1;
		// The pending fields are cleared only after the action ran, since setAsRingtoneOrSound
		// does not read them.
		pendingRingtoneType = -1;
	}

	/**
	 * The same listener serves both buttons; it tells them apart by the button code it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Finishes a stored set-sound request after the system prompt, using pendingRingtoneType as
	 * the row position.
	 */
	@Override
	public void onRequestPermissionsResult(int what,
		String[] permissions,
		int[] grantResults)
	{
		switch (what)
		{
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_RINGTONE:
			{
				// An empty grantResults array, as when the prompt is interrupted, is treated as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_OR_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(what, permissions, grantResults);
				break;
			}
		}
		// Pending fields are cleared after every result, granted or not, so a stale request cannot
		// run later.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * A primary color of -1 leaves the control bar background unchanged; the accent is always
	 * passed on.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int accent)
	{
		if (primary != -1)
		{
			toolbarColor = primary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (null != layout)
				layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(accent);
	}

	/**
	 * Sets activeColor from the accent and derives inactiveColor from it, then tints the control
	 * bar. Play, pause, prev, next and the time and title texts use the active color; shuffle and
	 * repeat start inactive until their indicator methods run.
	 */
	private void applyThemeColors(int accent)
	{
		// -1 means the accent is taken from the toolbar theme
		if (accent == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// When no toolbar theme resolves, an accent of -1 leaves activeColor at its previous
			// value.
			if (toolbarThemeId != 0)
			{
				accent = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				activeColor = accent;
			}
		}
		else
		{
			activeColor = accent;
		}
		// Without a toolbar theme both colors end up equal.
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			inactiveColor = ThemeUtils.blendColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
		}

		// set control colors
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (null != playIcon)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (null != pauseIcon)
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (null != trackTitle)
			trackTitle.setTextColor(activeColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (null != currentTime)
			currentTime.setTextColor(activeColor);
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (null != prevIcon)
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (null != nextIcon)
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// These indicators are tinted inactive here; updateShuffleIndicator and
		// updateRepeatIndicator apply the real state once the service connects.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != shuffleIcon)
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeatIcon)
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (null != totalTime)
			totalTime.setTextColor(activeColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * On return from the write-settings screen the permission is checked again; if it is granted
	 * and a request is pending, the flow continues to the storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					{
						requestStoragePermissionFor(pendingRequestCode, pendingRingtoneType);
					}
				}
				else
				{
					// reset pending action request
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			}
		}
		// The superclass is called for every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds the controls and list, restores dialog and title state, reads an autoplay request,
	 * then either asks the playlist manager for the playlist or builds it straight from resources.
	 * Binding and receivers come later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The local broadcast manager is kept for registering and unregistering receivers in
		// onStart and onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1581669871_cb4f1cfac5_activity_title);

		// inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub)
		{
			// NO_ID keeps the id from the inflated layout's own root instead of overriding it.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			// If inflation yields no view, the stub is hidden so no empty space remains.
			if (null == stub.inflate())
				stub.setVisibility(View.GONE);
		}

		// pick up play and pause buttons
		if (null == playButton)
			playButton = (ImageButton) findViewById(R.id.play);
		// Buttons are wired to onClick only when present in the layout.
		if (null != playButton)
			playButton.setOnClickListener(this);
		if (null == pauseButton)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (null != pauseButton)
			pauseButton.setOnClickListener(this);

		// pick up prev and next buttons
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (null != prevButton)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (null != nextButton)
			nextButton.setOnClickListener(this);

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != indicatorShuffle)
			indicatorShuffle.setOnClickListener(this);
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != indicatorRepeat)
			indicatorRepeat.setOnClickListener(this);

		// load the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its contents, letting RecyclerView skip remeasuring
		// on item changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1)
			appLabelRes = AppInfo.getAppLabelRes(this);

		// restore instance
		boolean restoringTrackInfo = false;
		// Restores the info dialog data, the last failed uri, the title text and the refresh flags
		// saved by onSaveInstanceState.
		if (null != savedInstanceState)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup counts as restoring track info even when the dialog itself was not
			// yet shown.
			if (null != trackInfoItem)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown again before the service reconnects.
			if(null != statusText)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshRequested = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (null != intent)
		{
			// -1 means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// When the manager is idle this activity decides how to obtain the playlist; when it is
		// busy, the running job's broadcast will deliver it.
		if (!Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581669871_cb4f1cfac5_track_types, R.array.Audioplayer_1581669871_cb4f1cfac5_track_files);
			if (playlistExpandable)
			{
				refreshRequested = true;
				long maxAge = ONE_DAY;
				// While track info is being restored, a max age of 0 is passed instead of one day.
				if (showingTrackInfo || restoringTrackInfo)
					maxAge = 0;
				loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the resource arrays and
				// shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audioplayer_1581669871_cb4f1cfac5/playlist_4";
				expander = expander.withResources(this, R.array.Audioplayer_1581669871_cb4f1cfac5_track_files,
					R.array.Audioplayer_1581669871_cb4f1cfac5_track_titles, R.array.Audioplayer_1581669871_cb4f1cfac5_track_descriptions,
					R.array.Audioplayer_1581669871_cb4f1cfac5_track_types);
				expander.type = Playlist.PlaylistType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability; after recreation the saved values are
			// kept.
			if (null == savedInstanceState)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581669871_cb4f1cfac5_track_types, R.array.Audioplayer_1581669871_cb4f1cfac5_track_files);
				refreshRequested = playlistExpandable;
			}

			// A running expansion shows the spinner again; PLAYLIST_EXPANDED or an error stops it.
			if (Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// set player stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Volume keys on this screen adjust the music stream.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

		// get the current rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The display rotation is recorded into lastRotation.
		if (null != display)
			lastRotation = display.getRotation();

		// -1 asks applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
	}

	/**
	 * Cancelling the lookup stops late callbacks.
	 */
	@Override
	public void onDestroy()
	{
		if (null != metadataTask)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// The service reference is dropped; unbinding already happened in onStop.
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Hands our playlist to the manager as its current one and asks it to write PLAYLIST_FILENAME;
	 * the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.action.SAVE", null, this,
			Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist must be set before the intent starts the service, so the save uses it.
		Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable)
			if (!Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();

		// The cache sync reads activity fields, so it is cancelled before the services are
		// unbound.
		if (null != cacheSyncTask)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds both an established connection and one still being set up, so no connection
		// leaks past onStop.
		if (serviceBound || bindingStarted)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindingStarted = false;
		}

		// Receivers are dropped and set to null so onStart registers fresh ones.
		if (null != audioServiceReceiver)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are looked up again after restart, because the cached references may be stale.
		trackTitleView = null;
		seekBar = null;
		// The time stops blinking; onServiceConnected starts it again for a paused track.
		resetBlink();

		// Collapsing the spinner also clears progressPending.
		stopRefreshSpinner();
	}

	/**
	 * Only for expandable playlists, the manager's last status decides the next step: EXPANDED
	 * runs the expansion again and SAVED reloads with a one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.resume();
			PlaylistStatus status = Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(ONE_DAY);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stores the scroll position, playback state and current index so refreshList can scroll
		// back.
		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
	 */
	private static final long ONE_DAY = 1000L * 60 * 60 * 24;

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * For the wait dialog, starts the lookup that fits the item; for the info dialog, refills its
	 * views. Called each time either dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO_WAIT:
			{
				// A restored wait dialog with no pending item is removed. The removal is posted so
				// it runs after preparation returns.
				final AudioItem item = trackInfoItem;
				if (null == item)
				{
					if (null != handler)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_TRACK_INFO_WAIT);
							}
						});
					}
					break;
				}

				// Live streams fetch remote stream statistics unless their uri equals lastFailedUrl.
				// In that case the info is shown at once without statistics.
				if (item.source.isLiveStream())
				{
					if (isNewFailedUrl(item.uri))
					{
						trackInfoItem = item;
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audioplayer_1581669871_cb4f1cfac5_StationInfoCallback(this, item));
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						handler.post(new Audioplayer_1581669871_cb4f1cfac5_NoStationInfo(this, item));
					}
					break;
				}

				trackInfoItem = item;
				// Tags of non-stream tracks are read either from a bundled asset or from the uri,
				// with the same callbacks.
				TrackInfoCallback callbacks = new Audioplayer_1581669871_cb4f1cfac5_TagsCallback(this, item);
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callbacks);
					metadataTask = task;
					try
					{
						String uri = item.uri;
						// Assets live under the playlist folder, or the default folder without a
						// playlist. For example, folder "music" and uri "a.mp3" open
						// "music/a.mp3"; an empty folder opens the uri as it stands.
						String folder = (null != playlist) ? playlist.folder : Playlist.DEFAULT_FOLDER;
						String path = null != folder && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd needs an asset stored uncompressed; any failure to open it lands
						// in the catch below.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch (IOException e)
					{
						// An asset that cannot be opened closes the wait dialog and shows a toast
						// instead of the info dialog.
						e.printStackTrace();
						metadataTask = null;
						trackInfoItem = null;
						if (null != handler)
						{
							handler.post(new Audioplayer_1581669871_cb4f1cfac5_TrackInfoFailed(this));
						}
					}
					break;
				}

				// Every other track is read from its uri.
				LocalTrackInfoTask task = new LocalTrackInfoTask(callbacks);
				metadataTask = task;
				task.execute(new String[]{item.uri});
				break;
			}

			// The info dialog is refilled each time it is shown, from the fields set by
			// showTrackInfo or restored in onCreate.
			case DIALOG_TRACK_INFO:
				trackInfoRunnable.run();
				break;
		}
	}

	/**
	 * Builds the two track-info dialogs; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO_WAIT:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog stops the running lookup and forgets the item, so no
				// result opens the info dialog later.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						if (null != metadataTask)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept so trackInfoRunnable and onSaveInstanceState can reach its
				// children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						// Both closing paths clear showingTrackInfo, so recreation does not reopen
						// the dialog.
						@Override
						public final void onClick(DialogInterface di, int button)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface di)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Checks the submenu items that match the current shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (null != shuffle)
		{
			SubMenu submenu = shuffle.getSubMenu();
			if (null != submenu)
			{
				Playlist.ShuffleMode sm = getShuffleMode();
				// Any mode other than SEQUENTIAL checks "on".
				int checkId = sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(checkId);
				if (null != item)
					item.setChecked(true);
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (null != repeat)
		{
			SubMenu submenu = repeat.getSubMenu();
			if (null != submenu)
			{
				Playlist.RepeatMode rm = getRepeatMode();
				// Defaults to "off" for any mode not listed.
				int checkId = R.id.repeat_mode_off;
				switch (rm)
				{
					case OFF:
						checkId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = submenu.findItem(checkId);
				if (null != item)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles toolbar actions; items that set handled to false still go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Always reports that there is no current track.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
				handled = true;
				break;
			}

			// The scroll position is saved first, so the rebuilt list returns to the same place.
			case R.id.refresh:
			{
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share:
			{
				String nowPlaying = "";
				// With a loaded track, the service's title is used unless it is empty or the "no
				// track" text; a stream's uri is appended after a space.
				if (null != audioService && audioService.hasTrack())
				{
					String trackTitle = audioService.getTrackTitle();
					if (null != trackTitle && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, trackTitle);
					AudioItem audioItem = audioService.getCurrentItem();
					if (null != audioItem && audioItem.isStream())
					{
						String url = audioItem.uri;
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += url;
					}
				}
				else if (null != playlist)
				{
					// Without a track in the service, the text comes from our playlist's current
					// item, if it has one.
					int index = playlist.getCurrentIndex();
					if (index != -1)
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				// Empty text falls back to the app name.
				if (nowPlaying.length() == 0)
				{
					String appName = AppInfo.getAppName(this, appLabelRes);
					nowPlaying = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			}

			// The shuffle items leave handled false, so the superclass also sees them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat changes from the menu apply only when a playlist exists.
			case R.id.repeat_mode_off:
			{
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			// Stop counts as handled even without a bound service.
			case R.id.stop:
			{
				if (null != audioService)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, plus the playback
	 * state and current index, to the activity's own preferences.
	 */
	private void saveScrollPosition()
	{
		if (null != layoutManager)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor)
				{
					editor.putInt("listIndex", position);

					if (null != playlist)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to row 0 when none was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (null != layoutManager)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the pending lookup, the dialog contents and the refresh flags that onCreate reads
	 * back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (null != trackInfoItem)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is taken from the open dialog; a closed dialog keeps the last
		// stored value.
		if (showingTrackInfo && null != trackInfoView)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshRequested);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Expands the refresh item's action view as a spinner; before the menu exists the request
	 * waits in progressPending.
	 */
	private void startRefreshSpinner()
	{
		if (null != refreshMenuItem)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Clears progressPending even when there is no menu item, so a later onCreateOptionsMenu does
	 * not start the spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (null != refreshMenuItem)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	/**
	 * Inflates the menu, keeps or removes the share and refresh items, and starts a spinner
	 * request left pending from before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (null != item)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != item)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when a refresh was requested; otherwise it is removed and
		// the reference is dropped.
		if (refreshRequested)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Reads the player type, binds to the audio service, registers the three receivers and shows
	 * the idle controls until the connection arrives.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// bind to music service
		if (!serviceBound && !bindingStarted)
		{
			// Set before binding so a second onStart or playTrackAt does not bind again before
			// onServiceConnected runs.
			bindingStarted = true;
			// The START action with player type 0 names the intent used for binding;
			// BIND_AUTO_CREATE creates the service if needed.
			Intent intent = new Intent("com.ixlerel.dev14638.app171839.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// attach broadcast receiver
		if (null == audioServiceReceiver)
		{
			// Receivers are registered with the local broadcast manager, so they only hear
			// broadcasts sent within this app.
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.ixlerel.dev14638.app171839.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// attach broadcast receiver
		if (null == setRingtoneReceiver)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.ixlerel.dev14638.app171839.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// attach broadcast receiver
		if (null == playlistManagerReceiver)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Runs before the service connects, so the controls start in their idle state.
		updateSeekBar();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.ixlerel.dev14638.app171839.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixlerel.dev14638.app171839.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Updates the controls from the audio service's local broadcasts. Every broadcast is ignored
	 * while the service holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.ixlerel.dev14638.app171839.broadcast.STATE_CHANGED".equals(action))
			{
				// The state name must match an AudioService.PlaybackState constant for valueOf to
				// succeed.
				final String state = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the new title and the pause button and resets the time to
					// 0:00.
					case Preparing:
						// update track title
						if (null != audioService)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						resetBlink();
						if (null != seekBar)
							seekBar.setProgress(0);
						// set time text
						setCurrentTimeText("0:00");
						break;

					// Playing reruns updateSeekBar, which sets the duration and restarts the
					// once-per-second polling.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						resetBlink();
						break;

					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						if (null != blinker)
							blinker.start();
						break;

					// Stopped resets the position and buttons; a title other than "no track" is
					// replaced by empty text.
					case Stopped:
					{
						if (null == seekBar)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (null != seekBar)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						if (null != statusText &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					default:
						break;
				}

				// The adapter is redrawn after any state change so row markers follow the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ixlerel.dev14638.app171839.broadcast.POSITION_CHANGED".equals(action))
			{
				if (null != seekBar)
				{
					// update seek position
					int position = intent.getIntExtra("com.ixlerel.dev14638.app171839.extra.SEEK_POSITION", 0);
					// A missing SEEK_POSITION extra reads as 0.
					seekBar.setProgress(position);

					// update seek position display
					String positionText = TimeFormatter.format(position);
					setCurrentTimeText(positionText);
				}
			}
			else if ("com.ixlerel.dev14638.app171839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track"; new text that arrives while the service is stopped
				// clears a shown title instead of replacing it.
				if (null == text || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// while stopped, clear the title instead of showing the new text
					if (null != audioService)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (null != statusText &&
								!statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.ixlerel.dev14638.app171839.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.ixlerel.dev14638.app171839.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a missing message leaves it as it was.
				String msg = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.ERROR_MESSAGE");
				if (null != msg)
					setTrackTitle(msg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist and
	 * sync the service and list; NOT_LOADED starts an expansion; ERROR while expanding stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean resume = false;
				// hand the playlist to the service unless it is playing a different one
				if (null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist)))
				{
					// resume is decided before playlist is replaced, so the comparison is made
					// against the playlist shown until now.
					resume = true;
				}

				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				// The new playlist keeps the repeat and shuffle modes from the preferences rather
				// than any saved in the file.
				Playlist p = Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.getCurrentPlaylist();
				if (null != p)
				{
					playlist = p;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					// Syncing first carries the service's current track and state into the new
					// playlist.
					syncAudioService(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is saved again right away.
					savePlaylist();

					// The service gets the new playlist only when it had none or held a matching
					// one, so a different playlist being played is left alone.
					if (resume)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Controls and blinking are refreshed because the playlist object changed.
					updateSeekBar();

					if (null != audioService && isCurrentPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (null != blinker)
								blinker.start();
						}
					}
				}
			}
			else if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist, so it is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the LOADED case except that no save is requested and the spinner is
				// stopped.
				boolean resume = false;
				// hand the playlist to the service unless it is playing a different one
				if (null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist)))
				{
					resume = true;
				}

				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist p = Audioplayer_1581669871_cb4f1cfac5_PlaylistManager.getCurrentPlaylist();
				if (null != p)
				{
					playlist = p;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					syncAudioService(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (resume)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669871_cb4f1cfac5.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING has an effect.
				String status = intent.getStringExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.STATUS");
				if (null != status)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or hands the existing one the current playlist, restores
	 * the scroll position, then serves a pending autoplay or refresh request.
	 */
	private void refreshList()
	{
		if (null == recyclerView)
			return;

		if (null == recyclerView.getAdapter())
		{
			// This activity is passed as the context and as the adapter's click and context-menu
			// listeners.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audioplayer_1581669871_cb4f1cfac5));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter)
				adapter.setPlaylist(playlist);
		}

		// Scrolling happens after the adapter has the new rows.
		restoreScrollPosition();

		if (null != playlist && null != audioService)
		{
			// A requested track starts if the service is stopped, or if it is paused on a
			// different playlist. Paused on this playlist or playing, nothing starts. The
			// request is cleared either way.
			if (autoPlayTrack >= 0)
			{
				// "playing" here only means the service holds a matching playlist.
				boolean playing = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped())
				{
					playTrackAt(autoPlayTrack);
				}
				else if (audioService.isPaused())
				{
					// if playing a different playlist, start the requested track
					if (!playing)
						playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				refreshPending = false;
			}
			else if (refreshPending)
			{
				// Same rule as the autoplay case, starting track 0 instead.
				boolean playing = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped())
				{
					playTrackAt(0);
				}
				else if (audioService.isPaused())
				{
					// if playing a different playlist, start the first track
					if (!playing)
						playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Aligns a newly adopted playlist with the service and hands it over. If the service plays a
	 * different playlist, nothing changes. If the service has no playlist, it simply receives
	 * ours.
	 */
	private void syncAudioService(Playlist playlist)
	{
		if (null != audioService && null != playlist)
		{
			Playlist p = audioService.getPlaylist();
			if (p != null)
			{
				Playlist.checkState();

				// For example, the service is at row 3 on song X, and X sits at row 5 in the new
				// list: the index is looked up by item, then by uri, and row 5 becomes current.
				if (!p.isEqualTo(this.playlist))
				{
					// only sync with a playlist the service is already playing
					if (!p.matches(playlist))
						return;

					// The service's own index is trusted only when it exists and its item equals
					// the service's current item.
					int index = p.getCurrentIndex();
					// current index not found, or item differs
					if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem()))
					{
						// use current item to find index
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem)
						{
							index = playlist.indexOf(currentItem);
							// An item not found by equality is looked up by its uri.
							if (index == -1)
							{
								// attempt to find index of item by uri
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index still -1 leaves our current index unchanged.
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}

				// Our playlist takes on the service's play, pause or stop state so rows show it.
				playlist.playbackState = audioService.getPlaybackState();
			}

			// startIndex 0 keeps the handover from changing which track the service starts at.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}
}
