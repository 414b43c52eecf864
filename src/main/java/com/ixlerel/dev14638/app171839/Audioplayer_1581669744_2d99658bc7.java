package com.ixlerel.dev14638.app171839;

import android.Manifest;
import android.app.AlarmManager;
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
import android.media.AudioManager;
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

import com.ixlerel.dev14638.app171839.AudioService.PlaybackState;
import com.ixlerel.dev14638.app171839.CacheItem.CacheState;
import com.ixlerel.dev14638.app171839.Playlist.RepeatMode;
import com.ixlerel.dev14638.app171839.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row click and context
 * menu listener for PlaylistAdapter, so every user action ends up in onClick, onItemClick or
 * onItemContextMenu and then in onContextItemSelected.
 */
public class Audioplayer_1581669744_2d99658bc7 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemContextMenuListener,
        PlaylistAdapter.OnItemClickListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to continue the pending sound request.
     */
    private static final int SETTINGS_REQUEST = 50;
    /**
     * Dialog ids for the managed showDialog mechanism. DIALOG_TRACK_INFO_WAIT is the progress
     * dialog whose onPrepareDialog starts the lookup, and DIALOG_TRACK_INFO shows the collected
     * fields once a callback has filled them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_WAIT = 3;

    // permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes are also stored in permissionRequestCode, where -1 means no request is pending,
     * and are passed to requestPermissions so onRequestPermissionsResult can map them back: 1 to
     * ringtone, 2 to notification, 3 to alarm.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * Only these three values are accepted by getSoundTypeName; any other type makes it throw
     * IllegalArgumentException. The alarm type is 4, not 3, so the request code and sound type
     * differ for alarms.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each menu entry uses one of these as its group id and the playlist index as its item id;
     * onContextItemSelected switches on the group and reads the index back from getItemId.
     * onItemContextMenu adds only the info, ringtone, notification, alarm and share groups.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the "material" theme
     * is available.
     */
    private static AndromoActivity.ThemeHelper activityChecker = new AndromoActivity.ThemeHelper();

    /**
     * Set from onToolbarSwatchReady when the swatch colour is not -1 and used as the background of
     * the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. It is saved and
     * restored across recreation and compared with the no_track string to decide whether a service
     * title may replace it.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected from the binder and set to null in onDestroy; many methods test
     * it for null because broadcasts and clicks can arrive before the connection is made.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When this is null, the cache actions fall back to starting AudioCacheService with DOWNLOAD
     * or DELETE intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync running in the background does not outlive the
     * visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState to fill the rows and capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved while it is showing and reapplied
     * after layout; new info resets it to 0 so it opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the fields the info dialog shows; they are saved across
     * recreation, and onPrepareDialog hides each row whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Set from the context menu, consumed by onPrepareDialog of
     * the wait dialog, and saved as a parcelable so a recreated activity can start the lookup
     * again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup currently running; cancelling the wait dialog or destroying the activity cancels
     * it with interruption and clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewFailedUrl; a live stream whose uri equals it skips the station info
     * download. It is restored from the saved state key "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist is managed by the PlaylistManager service; it gates the load, save
     * and expand paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshTrackList or onServiceConnected starts track 0 if the service is idle;
     * both clear it afterwards, and onCreate starts it as false.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only when needRefreshAction is true; null before the options
     * menu exists or when refresh was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu starts it as soon as the item is found; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; its OK and cancel handlers clear it, and it
     * is saved so a recreated activity can tell a dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. After onServiceConnected finds a matching non-empty service list, this
     * field refers to the same object the service holds, so index and mode changes made here are
     * seen by the service.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks activeCacheItem;
    /**
     * Cached control views, looked up lazily by the setters and set to null in onStop so stale
     * views are not reused after the activity comes back.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the label resource has not been resolved; onCreate resolves it once, and the share
     * actions use it to format the app name.
     */
    int appLabelRes = -1;
    /**
     * Pending sound request and its playlist index; -1 in both means none. They survive the round
     * trip to the permission dialog or the write-settings screen and are cleared on every
     * completion, refusal or cancel.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the text of one already showing instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * applyToolbarColors replaces these when it is given a colour other than -1, or when the
     * toolbar theme attribute resolves; the shuffle and repeat indicators then use primary for on
     * and secondary for off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStop unbinds when either is set and clears both, so each bind is paired with one
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries and their actions; the ringtone entry also needs
     * telephony, and shareActionAllowed controls the share item in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * Visibility to apply on the next blink tick; titleBlinker flips it after each tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posting to it runs dialog
     * and toast work on that thread even when a lookup callback fires elsewhere.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none, and it is consumed once by
     * onServiceConnected or refreshTrackList.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Binding callbacks for AudioService. On connect it takes the service from the binder,
     * refreshes the controls, reconciles the two playlists and then honours any pending auto-play
     * request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service taken from its serviceRef; later
            // steps test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they first
            // reflect whatever list the service already had.
            refreshPlaybackUi();
            // A paused track from this list makes the current time blink as soon as the activity
            // reconnects.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == PlaybackState.Paused) {
                beginBlinking();
            }
            if (playlist != null && audioService != null) {
                // A non-empty service list that matches ours replaces our object, so activity and
                // service share one list; an empty or null service list receives ours instead. A
                // non-empty list that does not match is left with the service and ours stays as it
                // is.
                Playlist currentList = audioService.getPlaylist();
                if (currentList != null && currentList.size() != 0) {
                    if (playlist.matches(currentList)) {
                        playlist = currentList;
                        // startIndex 0 and auto-play off are set every time the service receives
                        // or shares a list here, so handing over a list does not by itself start
                        // playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An auto-play index from the launching intent takes priority over a pending
                // refresh; both paths clear refreshPending so refreshTrackList does not start a
                // second track afterwards.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators read the stored preference first, so they show the saved modes even
            // when the service's list carries others.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStop then skips unbindService unless serviceBinding is
            // still set.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect the older cache record file
     * "audio_cache.dat" is merged and deleted first, and only then is this activity's own cache
     * file made current.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audioplayer_1581669744_2d99658bc7_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The active cache item is dropped with the connection.
            activeCacheItem = null;
        }
    };

    // toggles the visibility of the current time while playback is paused
    private RepeatingTask titleBlinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // titleBlinkOn starts false, so the first tick hides the time, the next shows it,
                // and so on; the tick rate is set inside RepeatingTask.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Progress loop for the seek bar and current time. It stops silently when the service or seek
     * bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            // A position of -1 means the service has none; the time then reads "0:00".
            int currentPosition = audioService.getPosition();
            String currentTime = "";
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentTime = TimeFormatter.format(currentPosition);
            }
            else {
                seekBar.setProgress(currentPosition);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);
            if (audioService.isPlaying()) {
                // The runnable reposts itself on the seek bar one second later only while the
                // service reports playing, so a pause ends the loop; refreshPlaybackUi restarts
                // it, including when a Playing broadcast arrives.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for a playlist item. With a title present, any of artist, album and
     * year are added in brackets, comma separated and in that order. Title "Song" with artist
     * "Ann" and year "1999" gives "Song (Ann, 1999)"; album "Best" alone gives "Song (Best)".
     * Items reporting isStream also get their uri after a space. Without a title the uri alone is
     * used, and with neither an empty string is formatted into listening_to.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String albumTitle = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Commas go only between parts that are present, so without an artist the first
                // present part follows the bracket directly: title "Song", album "Best", year
                // "2001" gives "Song (Best, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + albumTitle;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += albumTitle;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if (item.isStream()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                trackDescription = trackTitle;
            }
            else {
                // With no title, a non-empty uri is used on its own; if the uri is also empty the
                // description stays "".
                if (item.uri != null && item.uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // The description is always passed through listening_to, so the result is never empty even
        // when the description is; the share menu's emptiness check therefore only falls back to
        // the app name if that format string alone is empty.
        String messageText = getString(R.string.listening_to, trackDescription);
        return messageText;
    }

    /**
     * Second step of setting a system sound, reached after write-settings access is confirmed. It
     * stores the pending request, then checks WRITE_EXTERNAL_STORAGE: if granted it calls
     * setSystemSound at once and clears the pending fields; if not it asks for the permission,
     * directly or after a rationale dialog, and returns, leaving onRequestPermissionsResult to
     * finish with the stored track index.
     */
    private void setMediaWithPermission(int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button requests the permission with the stored code; the
                        // negative button, or any other button value, abandons the request by
                        // clearing both pending fields.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1581669744_2d99658bc7.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the rationale dialog with back or outside touch also abandons
                        // the request, so a later onActivityResult has nothing to replay.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale the request goes out directly with the same code that was
                // stored.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, type);
            }
            return;
        }
        // Request codes map to sound types: 1 to ringtone 1, 2 to notification 2, 3 to alarm 4. An
        // unknown code does nothing but still clears the pending fields below.
        switch (type) {
            case REQUEST_RINGTONE:
                setSystemSound(trackIndex, SOUND_TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setSystemSound(trackIndex, SOUND_TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setSystemSound(trackIndex, SOUND_TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load this activity's saved json playlist, passing the
     * age limit as MAX_AGE_MILLISECS; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev14638.app171839.Audioplayer_1581669744_2d99658bc7.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1581669744_2d99658bc7_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME",
                "Audioplayer_1581669744_2d99658bc7_playlist.json");
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a finished station lookup. The pending fields are cleared at once, and the dialog
     * work is posted to the main handler: close the wait dialog, fill the fields, reset the
     * scroll, mark the info as showing and open the info dialog.
     */
    void showStationInfo(final AudioItem item, final DownloadResult downloadResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    fillStationInfo(item, downloadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending lookup once its result is in.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * removeDialog discards the managed wait dialog, so the next showDialog of it builds a fresh
     * one and onPrepareDialog starts a new lookup.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO_WAIT);
    }

    /**
     * Fills the track info fields for a live station. A usable download result adds its
     * description under the title and a five-line status block: online state, current and unique
     * listeners, peak listeners, maximum listeners and bitrate.
     */
    private void fillStationInfo(AudioItem item, DownloadResult downloadResult) {
        String shoutcastText;
        // The check compares identity with the object DownloadResult.empty() returns, and null or
        // that object leads to the title-only branch.
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            // The description follows a blank line: title "Radio" with description "Jazz" gives
            // "Radio", an empty line, then "Jazz". An empty description leaves just the title.
            trackInfoTitle = (downloadResult.getDescription().length() > 0)
                    ? (item.title + newline + newline + downloadResult.getDescription())
                    : item.title;
            // Any non-zero online value selects the online text; 0 selects the offline text.
            String onlineText = getString((downloadResult.online != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            shoutcastText = onlineText + newline
                    + getString(R.string.metadata_current_listeners,
                            downloadResult.currentListeners, downloadResult.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, downloadResult.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so values from an earlier track do not appear;
        // onPrepareDialog then hides those three rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted with secondaryColor, SHUFFLE tints the current icon
     * with primaryColor, and any other value resets the icon to the secondary tint and returns
     * early.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both lists, updates the indicator, stores the mode and shows the
     * message when one is given; the options menu passes null so it changes silently. Switching to
     * SEQUENTIAL only sets the field on each list here.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's list is updated too, because it can be a different object from ours when
        // the lists do not match.
        Playlist currentList = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentList != null) {
            currentList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when we have no list or hasSameOrder reports
                // an order different from ours. A list the service shares with us, already shuffled
                // just above, is left alone.
                if (playlist == null || currentList.hasSameOrder(playlist) != true) {
                    currentList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, and loadShuffleModePref parses it back with valueOf;
                // commit writes synchronously before the toast appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor; the final colour filter is
     * applied after the switch.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat is pushed through the service's setRepeatMode and then onto our list;
     * the indicator, stored preference and optional toast follow in the same order as
     * setShuffleMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside touches, which no button reports.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the service is playing and holds our list; otherwise the
     * play button is shown, so exactly one of the two is visible. A service playing another list
     * therefore leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean enablePauseButton = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(enablePauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(enablePauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the path is empty. Otherwise the file at
     * that path is checked.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * True for any non-null uri other than lastFailedUrl; a null uri is never new.
     */
    private boolean isNewFailedUrl(String uri) {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * First step of setting a system sound when write-settings access is missing. It stores the
     * pending request and explains why; OK opens the system screen for this package, and
     * onActivityResult then checks access again and continues with setMediaWithPermission.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev14638.app171839"));
                        startActivityForResult(intent, SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    // hands the newly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                // The shared playlist state is checked before the lists are compared.
                Playlist.checkState();
                // When the service holds exactly our current list, the index work is skipped and
                // only the playback state and list are handed over. A different service list that
                // does not match the new one is left in place and the method returns without
                // changing the service.
                if (!currentList.isEqualTo(playlist)) {
                    if (!currentList.matches(newList)) {
                        return;
                    }
                    // The service's index is trusted only if the item at it is the service's
                    // current item; otherwise the current item is searched in the new list by item
                    // first and by uri second, for example after a reload rebuilt every item.
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // as it was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the list is
                // handed over.
                newList.playbackState = audioService.getPlaybackState();
            }
            // This handover also runs when the service had no list yet, so a newly loaded list
            // always reaches a service that is bound.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the single toast is created on first use and then only
     * its text changes.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 asks for the accent of the themed toolbar context; if no toolbar theme
     * resolves, primaryColor keeps its previous value. Any other colour is used directly.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        // secondaryColor starts as primaryColor and is replaced by a blend with the toolbar theme
        // when one resolves, so without a theme the off indicators use the same colour as the
        // rest.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.blendColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    primaryColor);
        }
        // The play, pause, previous and next buttons, the title and both times get primaryColor;
        // the shuffle and repeat indicators get secondaryColor until their own update methods
        // recolour them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Checks each requirement in turn and shows a long toast naming the one that fails: external
     * storage mounted, a playlist present, a valid index, not a live stream, and telephony when
     * the sound is a ringtone. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setSystemSound(int trackIndex, int soundType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    // Live streams are refused for every sound type, and the message names the
                    // type through getSoundTypeName.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a phone radio; devices without one, as reported by
                    // hasTelephony, get a specific message.
                    if (hasTelephony() == false
                            && soundType == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev14638.app171839.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev14638.app171839.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.ixlerel.dev14638.app171839.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current on our list, hands the list to the service and sends its play
     * action with that index. The item is read through the adapter, so nothing is sent when the
     * adapter is missing or has no item there, and only the list's index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent act = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            act.putExtra("com.ixlerel.dev14638.app171839.extra.TRACK_INDEX", index);
            // The service is started before any bind, so it stays started after the activity
            // unbinds in onStop.
            startService(act);
            // Dropping the cached title view makes refreshPlaybackUi look it up and set the new
            // track's title.
            trackTitleView = null;
            // If the service is not bound yet, a bind is made and the controls are refreshed by
            // onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(act, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String buildAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a SOUND_TYPE constant to its display name; every caller in this class passes one of the
     * three constants.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case SOUND_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case SOUND_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons and the
     * saved state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the PlaylistManager service. A
     * template carrying the key, type, current modes and owner is registered as the manager's
     * current playlist first; the EXPAND intent then names the four arrays and the json file, and
     * asks for a save after expanding. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14638.app171839.Audioplayer_1581669744_2d99658bc7.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1581669744_2d99658bc7_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audioplayer_1581669744_2d99658bc7/playlist_2";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audioplayer_1581669744_2d99658bc7_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1581669744_2d99658bc7_track_files);
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1581669744_2d99658bc7_track_titles);
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1581669744_2d99658bc7_track_descriptions);
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1581669744_2d99658bc7_track_types);
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME",
                "Audioplayer_1581669744_2d99658bc7_playlist.json");
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and otherwise
     * swapping its list, then restores the saved scroll position and, when the service is bound,
     * handles auto-play or a pending refresh.
     */
    private void refreshTrackList() {
        if (trackList == null)
            return;
        if (trackList.getAdapter() == null)
            trackList.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1581669744_2d99658bc7));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or is paused on a different list.
            // A paused track of this list is therefore not restarted. The requested index is
            // consumed even when nothing is started.
            if (autoPlayTrackIndex >= 0) {
                boolean serviceHasSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && serviceHasSamePlaylist == false))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without a pending refresh nothing starts, and the method returns before clearing
                // anything.
                if (!refreshPending) {
                    return;
                }
                boolean serviceHasSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && serviceHasSamePlaylist == false))
                {
                    playTrackAt(0);
                }
            }
            // Reached after either branch, so a pending refresh is consumed even when the service
            // was busy and nothing started.
            refreshPending = false;
        }
    }

    /**
     * Shuffle and repeat preferences live in this named file, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev14638.app171839.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatModePref falls back to OFF when nothing is stored, so
     * the chain below is used only when getPrefs returns null: with no stored value the result is
     * OFF even if the playlist carries ALL_TRACKS.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatModePref();
        if (mode == null)
            mode = (playlist != null) ? playlist.repeatMode
                    : ((audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF);
        return mode;
    }

    /**
     * Same order as getRepeatMode: an absent stored value reads as SEQUENTIAL, so the playlist and
     * service modes are consulted only when getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleModePref();
        if (mode == null)
            mode = (playlist != null) ? playlist.shuffleMode
                    : ((audioService != null) ? audioService.getShuffleMode() :
                            ShuffleMode.SEQUENTIAL);
        return mode;
    }

    /**
     * valueOf parses the name written by setRepeatMode; a stored string that is not a RepeatMode
     * name would make valueOf throw IllegalArgumentException.
     */
    private RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences options = getPreferences(MODE_PRIVATE);
        if (options != null) {
            int index = options.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus our list's
     * playback state and current index, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // returns RecyclerView.NO_POSITION if none found
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences options = getPreferences(MODE_PRIVATE);
            if (options != null) {
                SharedPreferences.Editor editor = options.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list matching ours, whatever its playback state; the name
     * refers to the list, not to sound being heard.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Apps need explicit write-settings access only from API 23; on older versions the answer is
     * always true.
     */
    private boolean canWriteSettings() {
        int sdk = Build.VERSION.SDK_INT;
        return (sdk >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio; if no TelephonyManager is available,
     * telephony is assumed.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null) ? (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
    }

    private void beginBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise the request is
     * remembered and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred request, so a menu built later does not start an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up again each time because onStop clears it; without a seek bar nothing is updated.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // With no service, or a service on another list, the controls show an idle state with
        // no_track and the time stops blinking; rows are redrawn so none still shows a playing
        // state.
        if (audioService == null || isPlayingCurrentPlaylist() == false) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            int duration = audioService.getDuration();
            // The seek bar's maximum is the track duration, so progress values and positions use
            // the same units the service reports.
            seekBar.setMax(duration);
            // The service title is applied only when no title is known yet or the no_track text is
            // showing, so a now-playing text set by a broadcast is not overwritten on every
            // refresh.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getTrackTitle());
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            // The duration is read again for the total time, and -1 is shown as "0:00".
            duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else {
                setTotalTimeText("0:00");
            }
            // Starts the one-second progress loop only while playing; a paused track keeps its
            // static position.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }
        // A new listener replaces the previous one on every refresh. Only user drags count: the
        // service seeks only when it holds our list, while the time text follows the drag either
        // way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist() == true) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Registers our list as the manager's current playlist and then asks the manager to write it
     * to the json file; the resulting PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14638.app171839.Audioplayer_1581669744_2d99658bc7.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1581669744_2d99658bc7_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME",
                "Audioplayer_1581669744_2d99658bc7_playlist.json");
        Audioplayer_1581669744_2d99658bc7_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // stops the time blinking and shows the current time again
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
            return;
        playTrackAt(index);
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        // No entries are added for an invalid index or a missing playlist. Each entry carries the
        // row index as its item id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the switch and a phone radio, matching the check in
            // setSystemSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1581669744_2d99658bc7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is offered only when activityChecker reports the "material" theme
     * available.
     */
    @Override
    protected boolean isParentReachable() {
        return activityChecker.isThemeAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen. If access is now granted and a request is pending,
     * the storage permission step follows; if not, the pending request is dropped. The base class
     * always sees the result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (permissionRequestCode != -1
                        && permissionTrackIndex != -1) {
                    setMediaWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play and pause always go to the service; previous and next go
     * to it only while it holds our list and otherwise just move our list's current item; shuffle
     * toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands our list to the service first, so pressing play while the
                        // service holds another list switches it to ours at our current index, or
                        // 0 without a list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        buildAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass()));
                    }
                    else {
                        // With the service on another list, only our cursor moves and the rows are
                        // redrawn to show the new current item.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Two states: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL,
                    // each with a confirming toast.
                    ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Dispatches row menu choices. The group id selects the action and the item id is the playlist
     * index; handled groups return true, while item id -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            // The item is stashed and the wait dialog shown; the lookup itself starts in
            // onPrepareDialog of that dialog.
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                break;
            // Setting a sound needs write-settings access first; with it the storage permission
            // step runs now, otherwise the access request runs and the flow resumes in
            // onActivityResult.
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(REQUEST_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(REQUEST_NOTIFICATION, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(REQUEST_ALARM, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ALARM, itemId);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // describeTrack supplies the share text, and the app name is formatted
                            // into it only when that text comes back empty.
                            String trackTitle = describeTrack(trackItem);
                            if (trackTitle.length() == 0) {
                                String appName = AppInfo.getAppName(this, appLabelRes);
                                trackTitle = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it when the download finishes. The
            // play intent carries the index, player type 0, playlist id, manager prefix, title and
            // a pending playlist load intent, so the service can rebuild the playlist if it has
            // none.
            case MENU_GROUP_CACHE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable()
                            && !trackItem.source.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents that differ only in extras are otherwise treated as the
                        // same and would replace each other.
                        final int requestId = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = trackItem.title;
                        Intent playIntent =
                                new Intent("com.ixlerel.dev14638.app171839.audio.action.PLAY", null, this,
                                        AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYLIST_ID",
                                    currentList.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1581669744_2d99658bc7_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false) {
                            playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.TITLE", title);
                        }
                        Intent playlistIntent =
                                Audioplayer_1581669744_2d99658bc7_PlaylistManager.createLoadIntent(
                                        this, "Audioplayer_1581669744_2d99658bc7_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent startIntent = PendingIntent.getService(this, requestId,
                                playIntent, 0);
                        if (startIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent carries the uri, AUTOPLAY true and the pending play
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true,
                                        startIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.ixlerel.dev14638.app171839.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI",
                                        trackItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev14638.app171839.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev14638.app171839.extra.AUTOPLAY_INTENT",
                                        startIntent);
                                startService(cacheIntent);
                            }
                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
                break;
            // Download without playback, through the bound cache service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case MENU_GROUP_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable()
                            && !trackItem.source.isLiveStream())
                    {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.ixlerel.dev14638.app171839.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI",
                                    trackItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev14638.app171839.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.download(trackItem.uri);
                        }
                    }
                }
            }
                break;
            case MENU_GROUP_CANCEL_CACHE: {
                // Cancelling needs the bound cache service; without it this choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
            }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NOW:
                playTrackAt(itemId);
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop apply only to the row the service is currently playing from our
                // list; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case MENU_GROUP_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean refreshUi = false;
                    // The seek to 0 happens only when the service plays this list and the row is
                    // the current track. Its cache status is set to 0 if the cache service is bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setStatus(playlist.getUri(itemId), 0);
                        }
                        refreshUi = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setStatus(playlist.getUri(itemId), 0);
                        refreshUi = true;
                    }
                    if (refreshUi) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
                break;
            // Removes the cached file of a track, through the bound service or a DELETE intent.
            case MENU_GROUP_DELETE_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent removeCacheIntent = new Intent(
                                    "com.ixlerel.dev14638.app171839.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            removeCacheIntent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI",
                                    trackItem.uri);
                            startService(removeCacheIntent);
                        }
                        else {
                            audioCacheService.delete(trackItem.uri);
                        }
                    }
                }
            }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires the controls, restores saved state, reads the auto-play request and then picks the
     * playlist source: a load from the manager, a list built here from resource arrays, or waiting
     * for a load the manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1581669744_2d99658bc7_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With -1, which is View.NO_ID, the inflated layout keeps the id it declares instead
            // of taking a new one.
            musicControls.setInflatedId(-1);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        {
            ImageButton nextButton = (ImageButton) findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }
        }
        {
            ImageButton shuffleInd = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleInd != null) {
                shuffleInd.setOnClickListener(this);
            }
        }
        {
            ImageButton repeatInd = (ImageButton) findViewById(R.id.indicator_repeat);
            if (repeatInd != null) {
                repeatInd.setOnClickListener(this);
            }
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip a full
        // layout when rows change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppLabelRes(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the info dialog fields, the last failed uri, the title and the menu flags; a
        // saved pending item means a lookup was running when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        {
            Intent intent = getIntent();
            if (intent != null) {
                // An "AutoPlayTrack" extra asks for that row to start once the list and service
                // are ready; -1 means no request.
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }

        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its file and any other
        // playlist is built here from the four arrays and shown at once.
        boolean managerBusy = Audioplayer_1581669744_2d99658bc7_PlaylistManager.isLoading(this);
        if (managerBusy == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1581669744_2d99658bc7_track_types, R.array.Audioplayer_1581669744_2d99658bc7_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start allows a saved playlist up to AlarmManager.INTERVAL_DAY old,
                // 86,400,000 ms; 0 is passed when the info dialog was showing or a lookup was
                // pending.
                long maxPlaylistAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? AlarmManager.INTERVAL_DAY
                        : 0;
                loadPlaylist(maxPlaylistAgeMillis);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audioplayer_1581669744_2d99658bc7/playlist_2";
                Playlist.PlaylistExpander arraysBuilder = builder.withResources(this,
                        R.array.Audioplayer_1581669744_2d99658bc7_track_files,
                        R.array.Audioplayer_1581669744_2d99658bc7_track_titles,
                        R.array.Audioplayer_1581669744_2d99658bc7_track_descriptions,
                        R.array.Audioplayer_1581669744_2d99658bc7_track_types);
                arraysBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                arraysBuilder.shuffleMode = getShuffleMode();
                arraysBuilder.repeatMode = getRepeatMode();
                arraysBuilder.ownerName = getClass().getName();
                playlist = arraysBuilder.build();
                refreshTrackList();
            }
        }
        else {
            // While the manager is busy, a result broadcast will supply the list. Expandability is
            // worked out only on a fresh start, since a recreated activity restored it, and an
            // expansion in progress shows the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1581669744_2d99658bc7_track_types, R.array.Audioplayer_1581669744_2d99658bc7_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1581669744_2d99658bc7_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the controls' colour from the toolbar theme until onToolbarSwatchReady
        // supplies real colours.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog; OK and cancel both clear showingTrackInfo so a recreated activity does
     * not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater movieViewInflater = LayoutInflater.from(this);
                trackInfoView = movieViewInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_TRACK_INFO_WAIT:
                // An indeterminate wait dialog; cancelling it cancels the running lookup with
                // interruption and discards the dialog so the next request builds it fresh.
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item always shows as an action with its icon when sharing is allowed, and is
     * removed otherwise. The refresh item stays only for expandable playlists and starts its
     * animation here if one was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionAllowed == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the same layout again after a delayed load signal.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    /**
     * Cancels any lookup and drops the pending item and service so callbacks arriving later find
     * nothing to use.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items. Refresh saves the scroll position before the playlist is
     * rebuilt; the repeat items count as handled only with a playlist, and the shuffle items are
     * never marked handled, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String trackTitle = "";
                // The text comes from the service only while it has a track. Its title counts
                // unless empty or equal to no_track, and items reporting isStream add their uri.
                // Without a service track, the activity's current item is described; if everything
                // is empty, the app name is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getTrackTitle();
                    if (serviceTitle != null &&
                            serviceTitle.length() > 0 &&
                            serviceTitle.equals(getString(R.string.no_track)) == false) {
                        // A service title of "Song" gives listening_to formatted with "Song"; a
                        // stream then adds a space and its uri.
                        trackTitle = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    String appName = AppInfo.getAppName(this, appLabelRes);
                    trackTitle = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills or starts the dialogs each time they are shown. For the info dialog, each of the five
     * optional sections is shown with its heading and divider only when its text is non-empty; the
     * wait dialog starts the lookup that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title text.
                        textView.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its text, and only when a description is
                            // present.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_WAIT:
                // Live streams go to a station lookup; other items have their tags read from an
                // app asset or from the uri, and each task reports to a callback bound to this
                // activity and item.
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.source.isLiveStream()) {
                        // A live stream whose uri equals lastFailedUrl skips the download. Its
                        // station dialog then opens without the status lines.
                        if (isNewFailedUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            final RemoteTrackInfoTask.DownloadCallback callback =
                                    new Audioplayer_1581669744_2d99658bc7_StationInfoCallback(this, item);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {
                                    item.uri
                            });
                            return;
                        }
                        mainHandler.post(new Audioplayer_1581669744_2d99658bc7_NoStationInfo(this, item));
                        return;
                    }
                    pendingTrackInfoItem = item;
                    final TrackInfoCallback callback =
                            new Audioplayer_1581669744_2d99658bc7_TagsCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            // Asset paths join the playlist folder and the uri: folder "audio" and
                            // uri "a.mp3" give "audio/a.mp3", while an empty folder gives "a.mp3".
                            // Without a playlist, Playlist.DEFAULT_FOLDER is used.
                            String folder = (playlist != null) ? playlist.folder : Playlist.DEFAULT_FOLDER;
                            String path = (folder != null && !"".equals(folder)) ?
                                    (folder + "/" + assetName) : assetName;
                            task.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(path)
                            });
                        }
                        catch (IOException ex) {
                            // openFd throws IOException for a missing or compressed asset. The
                            // wait dialog then closes and a toast says the info is unavailable.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audioplayer_1581669744_2d99658bc7_TrackInfoFailed(this));
                            }
                        }
                        return;
                    }
                    LocalTrackInfoTask task =
                            new LocalTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[] {
                            item.uri
                    });
                }
                else {
                    // With no pending item, for example when the dialog is shown again after
                    // recreation without one, the wait dialog is closed and an error toast is
                    // shown.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_WAIT);
                                Toast.makeText(Audioplayer_1581669744_2d99658bc7.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current modes: SEQUENTIAL selects shuffle off,
     * ONE_TRACK single, ALL_TRACKS all, and any other repeat mode off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = repeatMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step using the stored track index. An empty result array,
     * which a cancelled request produces, counts as a refusal. The pending fields are cleared for
     * every code, including ones passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(permissionTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(permissionTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(permissionTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the activity resumes ads and picks up the manager's
     * latest state: an EXPANDED status runs the expansion again and a SAVED status reloads the
     * file within a day's age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus expansionStatus = Audioplayer_1581669744_2d99658bc7_PlaylistManager.getStatus(this);
            if (expansionStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expansionStatus == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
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

    /**
     * Marks that a non-configuration instance is being kept; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, lookup and title state. The scroll offset is read from the live view only
     * while the info dialog shows; otherwise no offset is saved and the restore defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service and registers the three receivers. The START action with player type 0 is
     * used for the bind, and BIND_AUTO_CREATE creates the service if needed.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // No second bind is made while one is pending or connected, which keeps binds and unbinds
        // paired.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.ixlerel.dev14638.app171839.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent; onStop unregisters it and sets
        // it back to null so the next onStart registers again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14638.app171839.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14638.app171839.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14638.app171839.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14638.app171839.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14638.app171839.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14638.app171839.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev14638.app171839.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14638.app171839.Audioplayer_1581669744_2d99658bc7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1581669744_2d99658bc7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1581669744_2d99658bc7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1581669744_2d99658bc7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1581669744_2d99658bc7.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The controls are refreshed now with whatever service is known and again in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved when the activity stops, unless the manager is already
        // saving.
        if (playlistExpandable
                && Audioplayer_1581669744_2d99658bc7_PlaylistManager.isSaving(this) != true) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Paired with the bind in onStart, also while it is pending. Both flags are cleared so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the activity restarts.
        trackTitleView = null;
        seekBar = null;
        // The time stops blinking; onServiceConnected starts it again for a paused track.
        startTitleBlink();
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the body colour goes to
     * applyToolbarColors, where -1 again means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int bodyColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev14638.app171839.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev14638.app171839.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to PlaylistManager results: a loaded or expanded list replaces ours and is shown, a
     * missing saved list triggers expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669744_2d99658bc7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so the comparison uses the old list: a
                // service with no list, or one matching what we showed, is given the new list
                // below.
                boolean serviceHasSamePlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentList = Audioplayer_1581669744_2d99658bc7_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    // The new list takes the modes from the preferences, so a loaded file cannot
                    // change the user's shuffle or repeat choice.
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes back the list with the current modes.
                    savePlaylist();
                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        beginBlinking();
                    }
                }
            }
            else if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669744_2d99658bc7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list is available, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669744_2d99658bc7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasSamePlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentList = Audioplayer_1581669744_2d99658bc7_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager had no current playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669744_2d99658bc7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist has been saved
            }
            else if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669744_2d99658bc7.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string is parsed as a PlaylistStatus; only ERROR_EXPANDING needs
                    // handling, since it ends the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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
     * Updates the controls from AudioService broadcasts, ignoring all of them while the service
     * holds a list other than ours.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist() == false)
                return;
            if ("com.ixlerel.dev14638.app171839.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with the pause button and a zero position; Stopped
                // resets to zero with the play button; Playing refreshes everything, which
                // restarts the progress loop; Paused shows play and blinks the time.
                switch (PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // On stop the title is blanked unless it already shows no_track.
                        if (statusText != null
                                && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        beginBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their status icons follow the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev14638.app171839.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached, so broadcasts after
                // onStop change nothing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev14638.app171839.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlerel.dev14638.app171839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. With the service stopped, any other text blanks
                // the title instead, unless no_track is already shown: "Song" arriving after a
                // stop shows "" rather than "Song".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == PlaybackState.Stopped
                        && (statusText != null
                            && statusText.equals(getString(R.string.no_track)) == false))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixlerel.dev14638.app171839.broadcast.TRACK_CHANGED".equals(action)) {
                // the state change that follows refreshes the UI
            }
            else if ("com.ixlerel.dev14638.app171839.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Error messages from the service replace the track title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background, reaching the
     * activity's fields through activity. It returns true when any record changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audioplayer_1581669744_2d99658bc7 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean boolResult = false;
            if (playlist != null
                    && activity.audioCacheService != null)
            {
                boolean keepCached = PreferenceFlags.isAutoCacheEnabled();
                boolean cancelQueues = PreferenceFlags.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylists = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the lists differ, playingItem is AudioItem.empty() and sameTracks is
                    // only used together with samePlaylists, so no row receives a playing state.
                    AudioItem playingItem = (samePlaylists) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean sameTracks = item.isSameAs(playingItem);
                        if (activity.audioCacheService.containsKey(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // A record marked downloaded keeps the mark only when auto-caching
                                // is on and its file still exists; otherwise the mark is cleared,
                                // for example when auto-caching is off.
                                if (!(keepCached && activity.cachedFileExists(cacheItem.filePath))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    boolResult = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (keepCached && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheState.NONE);
                                }
                                boolResult = true;
                            }
                            CacheState currentCacheState = cacheItem.state;
                            // With queueing enabled, queued cacheable non-live items are requested
                            // again.
                            if (cancelQueues && currentCacheState == CacheState.QUEUED) {
                                if (item.isCacheable()
                                        && !item.source.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((currentCacheState == CacheState.PLAYING
                                    || currentCacheState == CacheState.STREAMING)
                                    && (!samePlaylists || !sameTracks))
                            {
                                activity.audioCacheService.setState(uri, CacheState.STOPPED);
                                boolResult = true;
                            }
                        }
                        // The track the service is playing from this list gets STREAMING or
                        // PLAYING while it plays and PAUSED while paused.
                        if (samePlaylists && sameTracks) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheState.PLAYING);
                                }
                                boolResult = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheState.PAUSED);
                                boolResult = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the downloaded marks and states are
                    // reconciled, by the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.containsKey(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (keepCached && activity.cachedFileExists(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheState.NONE);
                                }
                            }
                            boolResult = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return boolResult;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is a Boolean; the rows are redrawn only when something
            // changed, the task was not cancelled and the list still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
