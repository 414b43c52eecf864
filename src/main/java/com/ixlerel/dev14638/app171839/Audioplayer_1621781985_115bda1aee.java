/*
 * Shows an audio playlist in a list with play, pause, stop, previous, next, shuffle and repeat
 * controls, a seek bar and time labels, and drives playback through a separately running
 * AudioService. The service is bound in onStart and unbound in onStop; commands go to it as
 * explicit intents through startService, while its state comes back as local broadcasts handled by
 * AudioServiceReceiver. The playlist is either built at once from resource arrays or loaded and
 * expanded by the PlaylistManager service, whose broadcasts replace the activity's playlist and
 * then hand it to AudioService through syncServicePlaylist. Each row's context menu can show track
 * info through a progress dialog and a background lookup, share the track, or set it as ringtone,
 * notification or alarm sound after write-settings and storage permissions are granted. Shuffle
 * and repeat modes are persisted in shared preferences, and the saved values win over the
 * playlist's and the service's own.
 */
package com.ixlerel.dev14638.app171839;

import android.Manifest;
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev14638.app171839.Playlist.RepeatMode;
import com.ixlerel.dev14638.app171839.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the control buttons and for the playlist adapter's row click and row
 * context menu callbacks, so one object handles all user input on the screen.
 */
public class Audioplayer_1621781985_115bda1aee extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemContextMenuListener, PlaylistAdapter.OnItemClickListener {

	/**
	 * Resource id of the app label, resolved once in onCreate while it is still -1; the share
	 * actions use it to build a fallback text from the app name.
	 */
	int appLabelRes = -1;

	/**
	 * Context menu group ids. onItemContextMenu adds each entry with one of these as its group and
	 * the row position as its item id, and onContextItemSelected switches on the group and reads
	 * the position back from the item id.
	 */
	private static final int CM_RINGTONE = 1;
	private static final int CM_NOTIFICATION_SOUND = 2;
	private static final int CM_ALARM_SOUND = 3;
	private static final int CM_SHARE = 4;
	private static final int CM_CACHE_PLAY_TRACK = 11;
	private static final int CM_CACHE_TRACK = 12;
	private static final int CM_REMOVE_FROM_CACHE = 13;
	private static final int CM_PLAY_TRACK = 14;
	private static final int CM_REPLAY_TRACK = 15;
	private static final int CM_PAUSE = 16;
	private static final int CM_STOP = 17;
	private static final int CM_DEFAULT = 18;
	private static final int CM_DELETE_CACHE = 19;
	private static final int CM_TRACK_INFO = 6;

	/**
	 * These values serve both as the pending request kind and as the request code passed to
	 * requestPermissions, so onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound request when the user returns from it.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether to overwrite or
	 * blank the title.
	 */
	private String statusText;
	/**
	 * Both are -1 when no sound request is pending. pendingRingtoneType holds the playlist row
	 * position passed from the context menu, which later becomes the index argument of
	 * setMediaAsSound.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast instance reused by showToast for every message.
	 */
	private Toast toast = null;
	/**
	 * Starting colours until applyThemeColors runs from onCreate and onToolbarSwatchReady:
	 * accentColor tints the transport buttons, time labels and active mode indicators, tintColor
	 * the inactive shuffle and repeat indicators.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Set by onToolbarSwatchReady and used as the background of the inflated music controls bar.
	 */
	private int toolbarColor;

	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once
	 * onServiceConnected runs; onStart binds only when both are false, so a connection in progress
	 * is not requested twice, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag gates one context menu entry and is checked again when the entry is chosen;
	 * shareActionEnabled controls the toolbar share action instead.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;


	/**
	 * The playlist shown in the list. It can be replaced by the PlaylistManager's playlist on load
	 * or expand, or by the service's own instance when onServiceConnected finds they match, after
	 * which both share one object.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared by audioCacheServiceConnection; onServiceDisconnected also drops
	 * pendingCacheTask.
	 */
	private boolean cacheBound;
	private CacheCallbacks pendingCacheTask;
	/**
	 * True when the track resources need expanding by PlaylistManager instead of a direct build.
	 * It survives recreation through the saved state and decides whether onStop saves the playlist
	 * and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Running cache reconciliation, if any; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * View references are looked up lazily and cached; onStop clears trackTitleView and seekBar so
	 * they are found again after the activity restarts.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;


	/**
	 * Flips on every run of timeBlinker, so the current time label alternates between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created at construction, so it posts to the thread that built the activity; track info
	 * results and dialog removal are posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Blinks the current time label while playback is paused. It is started on a Paused state, and
	 * stopTimeBlink stops it and leaves the label visible.
	 */
	private RepeatingTask timeBlinker = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			// The label is found lazily by setCurrentTime, so it can still be null before the
			// first time update.
			if (null != currentTimeView) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second and moves the seek bar and time label. A position of -1 from
	 * getPosition shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				// Reschedules itself only while playing, so the polling ends on pause or stop;
				// updatePlaybackUi posts it again when playback is running.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private static boolean firstResume = true;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index requested through the AUTO_PLAY_TRACK intent extra, -1 when none. refreshList or
	 * onServiceConnected plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played once the playlist and the service are both ready; onCreate
	 * resets it to false.
	 */
	private boolean pendingListScroll;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
	 * that showRefreshAction was called before the menu item existed, so onCreateOptionsMenu can
	 * show the progress then.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * Null until the menu is created or when the refresh item was removed; showRefreshAction and
	 * hideRefreshAction act on it only when set.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Reconciles cache entries of the playlist's tracks with the files on disk and with the
	 * service's playback state, off the UI thread, and returns whether any entry changed so the
	 * list can be redrawn. The activity field must be assigned before execute, because
	 * doInBackground dereferences it directly.
	 */
	final class CacheSyncTask extends AsyncTask<Void,AudioItem,Boolean> {
		Audioplayer_1621781985_115bda1aee activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * With the audio service bound, the first loop also marks the current track as streaming,
		 * playing or paused and demotes stale playing markers; without it, only the downloaded
		 * flags and DOWNLOADED states are checked against the files.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean sync = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isAutoCacheEnabled = PreferenceFlags.isAutoCacheEnabled();
				boolean isQueueEnabled = PreferenceFlags.isQueueEnabled();

				if (null != activity.audioService) {
					// The current track is taken from the service only when the service is playing
					// this same playlist; otherwise an empty item is used for the comparisons.
					boolean isCurrentPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = isCurrentPlaylistPlaying
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int c = activity.playlist.size();
					// isCancelled is tested on every pass so a cancel from onStop ends the scan
					// early.
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentTrack);
						if (activity.audioCacheService.containsKey(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A downloaded flag survives only when auto caching is on and the file
							// still exists. Example: auto caching off and flag set, so the flag is
							// cleared and sync becomes true.
							if (cacheItem.downloaded) {
								if (!(isAutoCacheEnabled && activity.hasCachedFile(cacheItem.filePath))) {
									activity.audioCacheService.setDownloaded(uri, false);
									sync = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isAutoCacheEnabled && activity.hasCachedFile(cacheItem.filePath)) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								sync = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With the queue preference on, a queued entry starts its download,
							// except for tracks that are not cacheable or are live streams.
							if (isQueueEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.source.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylistPlaying || !isCurrentTrack)) {
								// A track marked as playing that is no longer the current one is stopped
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								sync = true;
							}
						}
						// Only the service's current track of this playlist gets a new state:
						// STREAMING or PLAYING while playing, PAUSED while paused, and no change
						// while stopped.
						if (isCurrentPlaylistPlaying && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								sync = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								sync = true;
							}
						}
					}
				} else {
					// Same checks as above without playback states; continue skips entries that
					// are already consistent, so only real changes set sync.
					int c = activity.playlist.size();
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						if (activity.audioCacheService.containsKey(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (isAutoCacheEnabled && activity.hasCachedFile(cacheItem.filePath)) {
									continue;
								}
								activity.audioCacheService.setDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isAutoCacheEnabled && activity.hasCachedFile(cacheItem.filePath)) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							sync = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return sync;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && null != activity.recyclerView) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text "title (artist, album, year)", leaving out empty parts, adds the URI
	 * for streams, falls back to the URI alone without a title, and wraps the result in the
	 * listening_to format. Example: title "Song", no artist, album "LP", year "1999" gives "Song
	 * (LP, 1999)". A null item formats an empty string.
	 */
	private String getNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";
		if (null != item) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasYear = null != year && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = title + " (";
					if (hasArtist) {
						nowPlayingText = nowPlayingText + artist;
						if (hasAlbum) {
							nowPlayingText = nowPlayingText + ", " + album;
						}
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText = nowPlayingText + album;
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText = nowPlayingText + year;
					}
					nowPlayingText = nowPlayingText + ")";
				} else {
					nowPlayingText = title;
				}
				if (item.isStream()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (null != item) {

				menu.setHeaderTitle(item.title);

				menu.add(CM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(CM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(CM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle = getString(R.string.Audioplayer_1621781985_115bda1aee_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] a = getResources().getStringArray(R.array.activity_000_classes);
		return a;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isThemeAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int tintColor) {
		if (defaultColor != -1) {
			toolbarColor = defaultColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (null != ll) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(tintColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		switch (request) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
						setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {

					// The service is given this playlist and told to start from its current index,
					// so play always plays what the list shows.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (null != playlist) {
						trackIndex = playlist.getCurrentIndex();
					}
					service.putExtra("com.ixlerel.dev14638.app171839.extra.TRACK_INDEX", trackIndex);
					service.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
					startService(service);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				break;
			}
			case R.id.prev: {
				// With the service on this playlist, the service moves to the previous track;
				// otherwise only the local current index moves and the rows are redrawn to show
				// it.
				if (isCurrentPlaylistPlaying()) {
					Intent service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(service);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next: {
				if (isCurrentPlaylistPlaying()) {
					Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(service);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle: {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, message);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, message);
				}
				break;
			}
			case R.id.indicator_repeat: {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, message);
						break;
					}
					case ONE_TRACK: {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						String message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						break;
					}
					case ALL_TRACKS: {
						repeatMode = Playlist.RepeatMode.OFF;
						String message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
						break;
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onItemContextMenu. An id of -1 means the item
		// came from elsewhere and is passed to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// The group id selects the action; groups not listed here go to the superclass. Handled
		// groups return true even when their guard skips the action.
		switch (item.getGroupId()) {
			default:
				return super.onContextItemSelected(item);
			case CM_RINGTONE: {
				if (ringtoneEnabled) {
					// Setting a system sound needs write-settings access; without it the request
					// is remembered and the user is sent to grant it first.
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					}
				}
				break;
			}
			case CM_NOTIFICATION_SOUND: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			}
			case CM_ALARM_SOUND: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
					}
				}
				break;
			}
			case CM_SHARE: {
				if (shareEnabled) {
					// Share text comes from getNowPlayingText; an empty result is replaced by
					// listening_to with the app name.
					Intent intent = null;
					if (null != playlist) {
						AudioItem selectedItem = playlist.getItem(position);
						if (null != selectedItem) {
							String nowPlayingText = "";
							nowPlayingText = getNowPlayingText(selectedItem);
							if (0 == nowPlayingText.length()) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != intent) {
						startActivity(intent);
					}
				}
				break;
			}
			case CM_PLAY_TRACK:
			case CM_REPLAY_TRACK: {
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			case CM_PAUSE: {
				// Pause and stop reach the service only when this row is the current track of the
				// playlist the service is playing.
				if (null != audioService && null != playlist) {
					boolean isReadyForPlay = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (isReadyForPlay) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(service);
					}
				}
				break;
			}
			case CM_STOP: {
				if (null != audioService && null != playlist) {
					boolean isReadyForStop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (isReadyForStop) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(service);
					}
				}
				break;
			}
			case CM_DEFAULT: {
				// Resets the row: when it is the service's current track, playback seeks to 0; its
				// cache status is set to 0 whenever the cache service is bound.
				if (null != audioService && null != playlist) {
					boolean moreSettingsApplied = false;
					boolean isReadyForDefault = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (isReadyForDefault) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (null != audioCacheService) {
							audioCacheService.setStatus(playlist.getUri(position), 0);
						}
						moreSettingsApplied = true;
					} else {
						if (null != audioCacheService) {
							audioCacheService.setStatus(playlist.getUri(position), 0);
							moreSettingsApplied = true;
						}
					}
					if (moreSettingsApplied) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CM_CACHE_PLAY_TRACK: {
				// Downloads the track and plays it once the download completes. The play intent
				// carries the row, the playlist id, the manager's action prefix, a title hint and
				// a pending load intent for the saved playlist file, so the service can play even
				// after this activity is gone.
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (null != track && track.isCacheable() && !track.source.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, because
						// PendingIntents for the same component and action that differ only in
						// extras would otherwise match and reuse one another.
						int requestId = IdGenerator.next();
						Playlist pl = playlist;
						String titleHint = track.title;
						Intent playIntent = new Intent("com.ixlerel.dev14638.app171839.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
						if (null != pl) {
							playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1621781985_115bda1aee_PlaylistManager.getActionPrefix());
						if (null != titleHint && !titleHint.isEmpty()) {
							playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.TITLE", titleHint);
						}
						final Intent loadIntent = Audioplayer_1621781985_115bda1aee_PlaylistManager.createLoadIntent(this,
								"Audioplayer_1621781985_115bda1aee_playlist.json");
						PendingIntent pendingLoad = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
						final PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);
						if (null != pendingPlay) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the autoplay intent starts the cache service.
							if (null != audioCacheService) {
								audioCacheService.download(track.uri, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent("com.ixlerel.dev14638.app171839.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.ixlerel.dev14638.app171839.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlerel.dev14638.app171839.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case CM_CACHE_TRACK: {
				// Queues a download without playback, directly or through a DOWNLOAD intent when
				// the cache service is not bound; live streams and non-cacheable tracks are
				// skipped.
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (null != track && track.isCacheable() && !track.source.isLiveStream()) {
						if (null == audioCacheService) {
							Intent downloadIntent = new Intent("com.ixlerel.dev14638.app171839.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.ixlerel.dev14638.app171839.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(track.uri);
						}
					}
				}
				break;
			}
			case CM_DELETE_CACHE: {
				// Deletes the cached copy, through the bound service or a DELETE intent.
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (null != track) {
						if (null != audioCacheService) {
							audioCacheService.delete(track.uri);
						} else {
							Intent modifyCache = new Intent("com.ixlerel.dev14638.app171839.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							modifyCache.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", track.uri);
							startService(modifyCache);
						}
					}
				}
				break;
			}
			case CM_REMOVE_FROM_CACHE: {
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if (playlist != null && null != audioCacheService) {
					AudioItem track = playlist.getItem(position);
					if (null != track) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			}
			case CM_TRACK_INFO: {
				// The item is stored for onPrepareDialog, which starts the lookup when the
				// progress dialog is shown.
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (null != track) {
						gettingTrackItem = track;
						showDialog(DLG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1621781985_115bda1aee_activity_title);

		// The controls layout is inflated into the stub; an inflated id of -1 (View.NO_ID) leaves
		// the inflated root with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View controls = stub.inflate();
			if (null == controls) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only when not already cached, and each registers this activity as
		// its click listener.
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
		if (null != btnPrev) {
			btnPrev.setOnClickListener(this);
		}
		ImageButton btnNext = (ImageButton) findViewById(R.id.next);
		if (null != btnNext) {
			btnNext.setOnClickListener(this);
		}

		ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != btnShuffle) {
			btnShuffle.setOnClickListener(this);
		}

		ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != btnRepeat) {
			btnRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getAppLabelRes(this);
		}

		// True when track info was shown or being fetched before recreation
		boolean trackInfoPending;

		// Restores the track info dialog fields, the title text and the refresh flags; a pending
		// lookup item also counts as pending track info.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString(STATE_LAST_FAILED_URL);
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (null != gettingTrackItem) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		Intent mIntent = getIntent();
		if (null != mIntent) {
			// -1 when the extra is absent, meaning no auto-play.
			autoPlayTrack = mIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
			mIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		pendingListScroll = false;

		// When no load is running, an expandable playlist is requested from PlaylistManager and
		// arrives later through PlaylistManagerReceiver; otherwise the playlist is built here from
		// resource arrays with the saved modes and shown at once. The max age is 86400000 ms when
		// no track info is pending and 0 when it is.
		if (!Audioplayer_1621781985_115bda1aee_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audioplayer_1621781985_115bda1aee_track_types,
					R.array.Audioplayer_1621781985_115bda1aee_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				final long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audioplayer_1621781985_115bda1aee/playlist_0";
				expander = expander.withResources(this,
						R.array.Audioplayer_1621781985_115bda1aee_track_files,
						R.array.Audioplayer_1621781985_115bda1aee_track_titles,
						R.array.Audioplayer_1621781985_115bda1aee_track_descriptions,
						R.array.Audioplayer_1621781985_115bda1aee_track_types);
				expander.type = Playlist.PlaylistType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// A load is already running, for example across recreation; only a fresh start
			// recomputes the flags, and the progress is shown when an expansion is underway.
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1621781985_115bda1aee_track_types,
						R.array.Audioplayer_1621781985_115bda1aee_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1621781985_115bda1aee_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, mAdLayout);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors resolve the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progress;
		switch (id) {
			default:
				dialog = super.onCreateDialog(id);
				break;
			case DLG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DLG_GETTING_TRACK_INFO:
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog, so the
				// next showDialog creates and prepares it again.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progress;
				break;
		}
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, mAdLayout);
	}

	@Override
	public void onDestroy() {
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean result = false;
		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (null != playlist) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (null != playlist) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (null != playlist) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before re-expanding, so refreshList can restore it
				// when the expanded playlist arrives.
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}
			case R.id.share: {
				// With the service holding a track, the text uses its title (unless it is the
				// no_track placeholder) plus the URI for streams; otherwise the playlist's current
				// item is used, and finally the app name.
				String nowPlayingText = "";
				if (null != audioService && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (null != trackTitle && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem && currentItem.isStream()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + currentItem.uri;
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.stop: {
				if (null != audioService) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				result = true;
				break;
			}
		}
		return result || super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();
		retainingInstance = false;
	}

	// Activity State Strings
	private static final String STATE_INDEX = "listIndex";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String STATE_LAST_FAILED_URL = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DLG_TRACK_INFO = 2;
	static final int DLG_GETTING_TRACK_INFO = 3;
	private View trackInfoView;
	/**
	 * Track info shown in DLG_TRACK_INFO: filled by showTrackInfo and lookup callbacks, read by
	 * onPrepareDialog, and saved across recreation together with the dialog's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Item whose info lookup is pending; set from the context menu, used by onPrepareDialog, and
	 * cleared when the lookup ends or is cancelled.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Marked volatile so a value written on another thread is seen by isNewFailedUrl.
	 */
	volatile String lastFailedUrl;

	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * Applies PlaylistManager results. A loaded playlist replaces the activity's, gets the saved
	 * modes, is synced to the service, redrawn and saved; an expanded one is handled the same way
	 * without the save and hides the refresh progress; a failed load falls back to expanding from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service takes the new playlist only if it has none or already plays this one
				boolean needSyncAudioServicePlaylistChange = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				// The flag above is computed before playlist is replaced, so it compares the
				// service's playlist with the previous one.
				RepeatMode repMode = getRepeatMode();
				ShuffleMode shuffMode = getShuffleMode();
				Playlist pl = Audioplayer_1621781985_115bda1aee_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repMode;
					playlist.shuffleMode = shuffMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (needSyncAudioServicePlaylistChange) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					// A paused track of this playlist makes the time label blink again.
					if (null != audioService && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (null != timeBlinker) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needSyncAudioServicePlaylistChange = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				RepeatMode repMode = getRepeatMode();
				ShuffleMode shuffMode = getShuffleMode();
				Playlist pl = Audioplayer_1621781985_115bda1aee_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repMode;
					playlist.shuffleMode = shuffMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needSyncAudioServicePlaylistChange) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Neither result updates the UI
			if (!"com.ixlerel.dev14638.app171839.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev14638.app171839.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns service broadcasts into UI updates: playback state changes, seek position, now-playing
	 * text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Ignore receipt from all playlists except the active one.

			if (!isCurrentPlaylistPlaying()) return;

			if ("com.ixlerel.dev14638.app171839.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws for a state name that PlaybackState does not declare.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows the track title, switches to the pause button and resets
					// progress to 0:00.
					case Preparing: {
						if (null != audioService) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						if (null == seekBar) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is blanked on stop unless it already shows the no_track
						// placeholder.
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					// Paused keeps the play button and starts blinking the time label.
					case Paused: {
						updatePlayPauseButtons(false);
						if (null != timeBlinker) {
							timeBlinker.start();
						}
						break;
					}
					default:
						break;
				}
				// Every state change redraws the rows so their playing markers follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev14638.app171839.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					int position = intent.getIntExtra("com.ixlerel.dev14638.app171839.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.ixlerel.dev14638.app171839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped, new text is blanked
				// unless the title currently shows no_track, so a stopped player keeps an empty
				// title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (null != audioService && AudioService.PlaybackState.Stopped == audioService.getPlaybackState()) {
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.ixlerel.dev14638.app171839.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlerel.dev14638.app171839.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.ERROR_MESSAGE");
				if (null != message) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Asks PlaylistManager to load the saved playlist file no older than maxAgeMillis; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent loadPlaylist = new Intent("com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1621781985_115bda1aee_PlaylistManager.class);
		loadPlaylist.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME",
				"Audioplayer_1621781985_115bda1aee_playlist.json");
		loadPlaylist.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylist);
	}

	/**
	 * Hands newPlaylist to the service while keeping the track it is on. When the service holds
	 * another playlist than the activity's and it does not match newPlaylist either, nothing is
	 * handed over; the playback state is copied so the new playlist shows the service's state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Keep the track the service is on as the current one of the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is kept only when its item is the service's current item;
					// otherwise the item is searched in the new playlist, first as an item and
					// then by URI. Example: the current song moved from row 3 to row 5, so indexOf
					// returns 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False without a bound cache service or with an empty path. Otherwise it checks that the
	 * cached file exists.
	 */
	private boolean hasCachedFile(String fileName) {
		return null != audioCacheService && null != fileName && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * Applies the mode to the activity's playlist, shuffling it, and to the service's playlist,
	 * then persists it and shows the message when non-empty.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
		if (null != playlist) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (null != audioService) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (null != audioServicePlaylist) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled again only when its order differs from the
			// activity's; when both are one shared object, hasSameOrder keeps it from being
			// shuffled twice.
			boolean needReShuffle = shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist));
			if (needReShuffle) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getSavedShuffleMode reads the new value
				// immediately after.
				editor.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and the playlist, updates the indicator and persists it
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE colours the icon with the accent colour and keeps the current drawable; SEQUENTIAL
	 * and any other mode restore the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton ibShuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != ibShuffleIndicator) {
			switch (shuffleMode) {
				default:
					ibShuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ibShuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					ibShuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ibShuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					ibShuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS are drawn with the accent
	 * colour, OFF and others with the inactive tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView ivRepeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != ivRepeatIndicator) {
			switch (repeatMode) {
				default:
					ivRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					ivRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					ivRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ivRepeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					ivRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					ivRepeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Publishes an empty playlist with the saved modes as the manager's current one, then asks
	 * PlaylistManager to expand the resource arrays and save the result to the playlist file. The
	 * answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown meanwhile.
	 */
	private void expandPlaylist() {
		final Intent expandPlaylist = new Intent(
				"com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audioplayer_1621781985_115bda1aee_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audioplayer_1621781985_115bda1aee/playlist_0";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		final Playlist emptyList = expander.build();  // Don't use withResources method
		Audioplayer_1621781985_115bda1aee_PlaylistManager.setCurrentPlaylist(emptyList);
		expandPlaylist.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1621781985_115bda1aee_track_files);
		expandPlaylist.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1621781985_115bda1aee_track_titles);
		expandPlaylist.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1621781985_115bda1aee_track_descriptions);
		expandPlaylist.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1621781985_115bda1aee_track_types);
		expandPlaylist.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME",
				"Audioplayer_1621781985_115bda1aee_playlist.json");
		expandPlaylist.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylist);
		showRefreshAction();
	}

	/**
	 * The save intent carries only the file name, so the playlist to save is passed by making it
	 * the manager's current playlist before the service starts.
	 */
	private void savePlaylist() {
		Intent savePlaylist = new Intent("com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1621781985_115bda1aee_PlaylistManager.class);
		savePlaylist.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME",
				"Audioplayer_1621781985_115bda1aee_playlist.json");
		Audioplayer_1621781985_115bda1aee_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}

	/**
	 * Creates the list adapter on first use or swaps its playlist, restores the saved scroll
	 * position, and then handles a pending auto-play. Without a bound service the request is left
	 * for onServiceConnected.
	 */
	private void refreshList() {
		if (null == recyclerView) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audioplayer_1621781985_115bda1aee);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (null != playlist && null != audioService) {
			// A requested auto-play track is started only when the service is stopped, or is
			// paused on another playlist. The request is consumed (set to -1) either way.
			if (autoPlayTrack >= 0) {
				boolean sameAsService = playlist.matches(audioService.getPlaylist());
				boolean listUpdated = audioService.isStopped() || (audioService.isPaused() && !sameAsService);
				if (listUpdated) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingListScroll) {
				boolean sameAsService = playlist.matches(audioService.getPlaylist());
				boolean listUpdated = audioService.isStopped() || (audioService.isPaused() && !sameAsService);
				if (listUpdated) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingListScroll = false;
		}
	}

	/**
	 * statusText is updated even when the title view is not found, so the saved state and later
	 * comparisons see the new text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * True whenever the activity's playlist matches the service's, whether the service is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (null == audioService) return false;
		if (null == this.playlist) return false;
		final Playlist servicePlayList = audioService.getPlaylist();
		return playlist.matches(servicePlayList);
	}

	/**
	 * Below API 23 (M) writing system settings needs no runtime grant; from API 23
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Treated as a phone unless the phone type is NONE; a missing TelephonyManager also counts as
	 * a phone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (null != telephonyManager) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Remembers the request and asks the user to open the system write-settings screen for this
	 * package. OK opens it and onActivityResult continues; cancel, back or any other button drops
	 * the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int soundType) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = soundType;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlerel.dev14638.app171839"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * The sound file also needs external storage write access. Without it the request is
	 * remembered and the permission is asked for, after a rationale dialog when the system
	 * suggests one, and onRequestPermissionsResult continues. With it the sound is set at once.
	 * Example: a ringtone request for row 4 calls setMediaAsSound(4, TYPE_RINGTONE).
	 */
	private void setRingtoneWithPermission(int permissionRequest, int ringtoneType) {
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingRingtoneType = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audioplayer_1621781985_115bda1aee.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequest);
			}
		} else {
			switch (permissionRequest) {
				case PERMISSION_REQUEST_SET_RINGTONE: {
					setMediaAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
					setMediaAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_SET_ALARM_SOUND: {
					setMediaAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Expands the refresh item's action view as a progress indicator; before the menu exists the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Scrolls to the row saved by saveScrollPosition in this activity's own preferences, or to the
	 * top when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			int listIndex = prefs.getInt(STATE_INDEX, 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row plus the playlist's playback state and current index; -1,
	 * returned when no row is fully visible, is stored as 0.
	 */
	private void saveScrollPosition() {
		if (null == layoutManager) return;
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisiblePosition == GridView.INVALID_POSITION) {
			firstVisiblePosition = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			Editor editor = prefs.edit();
			if (null != editor) {
				editor.putInt(STATE_INDEX, firstVisiblePosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
	 * and a telephony device for ringtones; each failure shows a toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setMediaAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (null != playlist) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				if (null != selectedItem) {
					if (selectedItem.source.isLiveStream()) {
						String toastMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent sound = new Intent(this, SetRingtoneService.class);
					sound.putExtra("com.ixlerel.dev14638.app171839.SetRingtoneService.AUDIO_ITEM", selectedItem);
					sound.putExtra("com.ixlerel.dev14638.app171839.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					sound.putExtra("com.ixlerel.dev14638.app171839.SetRingtoneService.RINGTONE_TYPE", type);
					startService(sound);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String toastMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String s;
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE: {
				s = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				s = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				s = getString(R.string.alarm_sound);
				break;
			}
		}
		return s;
	}

	/**
	 * Collapses the refresh progress and drops any deferred request to show it.
	 */
	private void hideRefreshAction() {
		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Expand again after an expansion, or reload a saved playlist.
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audioplayer_1621781985_115bda1aee_PlaylistManager.getStatus(this);
			if (PlaylistStatus.EXPANDED == status) {
				expandPlaylist();
			} else if (PlaylistStatus.SAVED == status) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != gettingTrackItem) {
			outState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
		}
		outState.putString(STATE_LAST_FAILED_URL, lastFailedUrl);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (null != sv) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent service = new Intent("com.ixlerel.dev14638.app171839.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
			bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14638.app171839.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (null == setRingtoneReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14638.app171839.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (null == playlistManagerReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1621781985_115bda1aee.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Undoes onStart in reverse: it saves an expandable playlist unless a save is already running,
	 * cancels the cache sync, unbinds, unregisters the receivers and stops the time blinking. The
	 * cached view references are dropped so they are looked up again later.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audioplayer_1621781985_115bda1aee_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = serviceBinding = false;
		}
		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// The time stops blinking; onServiceConnected starts it again for a paused track.
		stopTimeBlink();
		hideRefreshAction();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tvTitle;
		View horizontalLine;
		TextView tvDetail;
		switch (id) {
			case DLG_TRACK_INFO:
				// Each section's heading, divider and text are shown only when its value is
				// non-empty; a missing title falls back to track_has_no_title.
				if (showingTrackInfo && null != trackInfoView) {
					tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (null != tvTitle) {
						tvTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					horizontalLine = trackInfoView.findViewById(R.id.artist_line);
					tvDetail = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (null != artistHeading) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (null != horizontalLine) {
							horizontalLine.setVisibility(View.VISIBLE);
						}
						if (null != tvDetail) {
							tvDetail.setText(trackInfoArtist);
							tvDetail.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != artistHeading) {
							artistHeading.setVisibility(View.GONE);
						}
						if (null != horizontalLine) {
							horizontalLine.setVisibility(View.GONE);
						}
						if (null != tvDetail) {
							tvDetail.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					horizontalLine = trackInfoView.findViewById(R.id.album_line);
					tvDetail = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (null != albumHeading) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (null != horizontalLine) {
							horizontalLine.setVisibility(View.VISIBLE);
						}
						if (null != tvDetail) {
							tvDetail.setText(trackInfoAlbum);
							tvDetail.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != albumHeading) {
							albumHeading.setVisibility(View.GONE);
						}
						if (null != horizontalLine) {
							horizontalLine.setVisibility(View.GONE);
						}
						if (null != tvDetail) {
							tvDetail.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					horizontalLine = trackInfoView.findViewById(R.id.year_line);
					tvDetail = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (null != yearHeading) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (null != horizontalLine) {
							horizontalLine.setVisibility(View.VISIBLE);
						}
						if (null != tvDetail) {
							tvDetail.setText(trackInfoYear);
							tvDetail.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != yearHeading) {
							yearHeading.setVisibility(View.GONE);
						}
						if (null != horizontalLine) {
							horizontalLine.setVisibility(View.GONE);
						}
						if (null != tvDetail) {
							tvDetail.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tvDetail = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (null != shoutcastHeading) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (null != horizontalLine) {
							horizontalLine.setVisibility(View.VISIBLE);
						}
						if (null != tvDetail) {
							tvDetail.setText(trackInfoShoutcast);
							tvDetail.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != shoutcastHeading) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (null != horizontalLine) {
							horizontalLine.setVisibility(View.GONE);
						}
						if (null != tvDetail) {
							tvDetail.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					horizontalLine = trackInfoView.findViewById(R.id.description_line);
					tvDetail = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (null != descriptionHeading) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (null != horizontalLine) {
							horizontalLine.setVisibility(View.VISIBLE);
						}
						if (null != tvDetail) {
							tvDetail.setText(trackInfoDescription);
							tvDetail.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (null != sv) {
								// Posting lets the restored offset apply after the dialog lays out
								// its new text.
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (null != descriptionHeading) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (null != horizontalLine) {
							horizontalLine.setVisibility(View.GONE);
						}
						if (null != tvDetail) {
							tvDetail.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DLG_GETTING_TRACK_INFO:
				if (null != gettingTrackItem) {
					final AudioItem item = gettingTrackItem;
					// For live streams, a remote lookup runs only when the URI differs from
					// lastFailedUrl. Otherwise the dialog is shown straight away without the station's
					// details.
					if (item.source.isLiveStream()) {
						if (isNewFailedUrl(item.uri)) {
							gettingTrackItem = item;
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
									new Audioplayer_1621781985_115bda1aee_StationInfoCallback(this, item));
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						} else {
							handler.post(new Audioplayer_1621781985_115bda1aee_NoStationInfo(this, item));
						}
					} else {
						gettingTrackItem = item;
						final TrackInfoCallback callback = new Audioplayer_1621781985_115bda1aee_TagsCallback(this, item);
						// Asset tracks are opened from the app's assets, prefixed with the
						// playlist folder when that is non-empty; a failure to open clears the
						// lookup and reports failure through the handler.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String path = item.uri;
								String folder = (null != playlist) ? playlist.folder : Playlist.DEFAULT_FOLDER;
								if (null != folder && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackItem = null;
								if (null != handler) {
									handler.post(new Audioplayer_1621781985_115bda1aee_TrackInfoFailed(this));
								}
							}
						} else {
							LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
							trackInfoTask = localTask;
							localTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item there is nothing to look up, so the progress dialog is
					// removed after this preparation returns.
					if (null != handler) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DLG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Ends the pending lookup once its result is in.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		gettingTrackItem = null;
	}

	/**
	 * removeDialog discards the dialog, so the next showDialog builds it anew.
	 */
	void dismissRadioInfoProgressDialog() {
		removeDialog(DLG_GETTING_TRACK_INFO);
	}

	/**
	 * New track info is shown from its top.
	 */
	void updateTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	/**
	 * False for a null URI. Otherwise true when the URI differs from lastFailedUrl.
	 */
	private boolean isNewFailedUrl(String url) {
		if (null == url) {
			return false;
		}
		return !url.equals(lastFailedUrl);
	}

	/**
	 * Ends the lookup and, on the handler, replaces the progress dialog with the info dialog. A
	 * non-empty result (compared by identity with DownloadResult.empty()) adds the station status,
	 * listener counts and bitrate, and appends its description to the title; example: title "Radio
	 * X" and description "Jazz" give "Radio X", a blank line, then "Jazz".
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_GETTING_TRACK_INFO);
					if (result != null && result != DownloadResult.empty()) {
						StringBuilder detail = new StringBuilder();
						String newLine = System.getProperty("line.separator");
						final String description = result.getDescription();
						trackInfoTitle = description.length() > 0 ? item.title + newLine + newLine + description : item.title;
						detail.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
						detail.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newLine);
						detail.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newLine);
						detail.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newLine);
						detail.append(getString(R.string.metadata_bitrate, result.bitrate));
						trackInfoShoutcast = detail.toString();
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
					}
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem miShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (null != miShuffleMode) {
			SubMenu subMenu = miShuffleMode.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				MenuItem menuItem = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (null != menuItem) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem miRepeatMode = menu.findItem(R.id.repeat_mode);
		if (null != miRepeatMode) {
			SubMenu subMenu = miRepeatMode.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int r = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						r = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						r = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = subMenu.findItem(r);
				if (null != menuItem) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The saved preference wins. getSavedRepeatMode defaults to OFF whenever preferences exist, so
	 * the playlist and service values are used only when getPlayerPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = getSavedRepeatMode();
		if (null != repeatMode) {
			return repeatMode;
		}
		if (null != playlist) {
			repeatMode = playlist.repeatMode;
		} else if (null != audioService) {
			repeatMode = audioService.getRepeatMode();
		} else {
			repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and the final
	 * fallback.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (null != shuffleMode) {
			return shuffleMode;
		}
		if (null != playlist) {
			shuffleMode = playlist.shuffleMode;
		} else if (null != audioService) {
			shuffleMode = audioService.getShuffleMode();
		} else {
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Enum valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPreferences();
		ShuffleMode shuffleMode = null;
		if (null != prefs) {
			shuffleMode = ShuffleMode.valueOf(
					prefs.getString(
							"PLAYLIST_MODE",
							ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		RepeatMode repeatMode = null;
		if (null != prefs) {
			repeatMode = RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Private preferences file shared by the shuffle and repeat getters and setters.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.ixlerel.dev14638.app171839.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing this activity's
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean current = isPlaying && isCurrentPlaylistPlaying();
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (current) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (current) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Makes index current, then, if the adapter has an item there and the service is bound, gives
	 * the service this playlist and sends a play intent for that index. The title view reference
	 * is dropped so it is found again, and an unbound service is bound again before the UI is
	 * refreshed.
	 */
	private void playTrack(int index) {
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (null != adapter) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (null != item && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.ixlerel.dev14638.app171839.extra.TRACK_INDEX", index);
			startService(service);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Looks up the seek bar again each time. With this playlist in the service, it shows the
	 * track's duration, position, title and times, starts the progress poll while playing, and
	 * routes user drags to the service; otherwise everything is reset to no_track and 0:00 and the
	 * rows are redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (null != audioService && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title is used only when no title is shown yet or the placeholder
					// is; other text, such as an error, is kept.
					if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					final int startPosition = audioService.getPosition();
					if (startPosition != -1) {
						seekBar.setProgress(startPosition);
						setCurrentTime(TimeFormatter.format(startPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int totalDuration = audioService.getDuration();
					setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && null != audioService) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Does nothing until the time label has been found; otherwise it stops the blink and leaves
	 * the label visible.
	 */
	private void stopTimeBlink() {
		if (null != timeBlinker && null != currentTimeView) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On connect, marks the service bound, refreshes the UI, then shares the playlist: a matching
	 * non-empty service playlist replaces the activity's, an empty or missing one receives the
	 * activity's. A non-matching service playlist is left alone. Finally a pending auto-play or
	 * list request is played once.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (null != audioService && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (null != timeBlinker) {
					timeBlinker.start();
				}
			}
			if ((null != playlist) && (null != audioService)) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (null != audioServicePlaylist && audioServicePlaylist.size() != 0) {
					boolean sameAsActivity = playlist.matches(audioServicePlaylist);
					if (sameAsActivity) {
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingListScroll = false;
				} else if (pendingListScroll) {
					playTrack(0);
					pendingListScroll = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		// Stores the cache service reference and sets which cache file it works on; disconnecting
		// clears the bound flag and any pending cache task.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.setCurrentFile("Audioplayer_1621781985_115bda1aee_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	/**
	 * Empty or null messages are ignored; all others reuse the single toast instance.
	 */
	private void showToast(String messageText) {
		if (null != messageText && messageText.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button constant; back
	 * or touching outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
								  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * An argument of -1 takes the accent from the toolbar theme when that attribute resolves,
	 * keeping the previous accent otherwise; any other value is the accent itself. The inactive
	 * tint is the accent blended under the toolbar theme. Transport buttons, title and times get
	 * the accent, the shuffle and repeat indicators the tint.
	 */
	private void applyThemeColors(int appToolbarColor) {
		if (-1 == appToolbarColor) {
			final int styleRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (0 != styleRes) {
				accentColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, styleRes));
			}
		} else {
			accentColor = appToolbarColor;
		}
		tintColor = accentColor;
		final int styleRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (0 != styleRes) {
			tintColor = ThemeUtils.blendColor(ThemeUtils.createThemedContext(this, styleRes), accentColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (null != iv) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (null != iv) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView tvTrackTitle = (TextView) findViewById(R.id.track_title);
		if (null != tvTrackTitle) {
			tvTrackTitle.setTextColor(accentColor);
		}
		final TextView tvSeekTimeCurrent = (TextView) findViewById(R.id.time_current);
		if (null != tvSeekTimeCurrent) {
			tvSeekTimeCurrent.setTextColor(accentColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (null != iv) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (null != iv) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != iv) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != iv) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView tvSeekTimeTotal = (TextView) findViewById(R.id.time_total);
		if (null != tvSeekTimeTotal) {
			tvSeekTimeTotal.setTextColor(accentColor);
		}
	}

}
