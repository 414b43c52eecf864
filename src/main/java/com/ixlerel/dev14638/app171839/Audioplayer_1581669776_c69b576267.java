/*
 * Runs an audio playlist screen: it obtains a playlist, hands it to a bound AudioService, turns
 * button, list and menu actions into service intents, and mirrors playback broadcasts into the
 * seek bar, time labels, title and play/pause buttons. The playlist is either built at once from
 * resource arrays in onCreate or produced by the playlist manager service, whose LOADED and
 * EXPANDED broadcasts pass it through syncPlaylistWithService and refreshPlaylistAdapter. onStart
 * binds the service and registers the local receivers; onStop saves, unbinds and unregisters them.
 * Ringtone actions pass through permission steps held in two pending fields, and shuffle and
 * repeat modes persist in shared preferences.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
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

import com.ixlerel.dev14638.app171839.AudioService.PlaybackState;
import com.ixlerel.dev14638.app171839.CacheItem.CacheState;
import com.ixlerel.dev14638.app171839.Playlist.PlaylistType;
import com.ixlerel.dev14638.app171839.Playlist.RepeatMode;
import com.ixlerel.dev14638.app171839.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons. refreshPlaylistAdapter passes
 * this three times to PlaylistAdapter, so the activity also handles row clicks and row context
 * menus.
 */
public class Audioplayer_1581669776_c69b576267
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemContextMenuListener, PlaylistAdapter.OnItemClickListener
{
    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog runs on every show. For PROGRESS_DIALOG_ID it starts the track info lookup;
     * for TRACK_INFO_DIALOG_ID it fills the views from the track fields.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;
    /**
     * Permission request codes. The same value is stored in pendingPermissionType and passed as
     * the requestCode of requestPermissions. onRequestPermissionsResult therefore maps 1 to
     * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, which matches context menu groups
     * 1, 2 and 3.
     */
    private static final int RINGTONE_1_PERMISSION_REQUEST = 1;
    private static final int RINGTONE_2_PERMISSION_REQUEST = 2;
    private static final int RINGTONE_3_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from 1 to 3, so it cannot be taken for a storage permission result.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private CacheCallbacks pendingCacheOperation;

    private boolean cacheServiceBound;
    /**
     * True when the playlist comes from the playlist manager service instead of being built
     * directly. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it, and it survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner when it finds this set.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh menu item in the options menu. When false, onCreateOptionsMenu removes the
     * item and refreshMenuItem stays null.
     */
    private boolean refreshNeeded;
    private boolean retainingInstance;
    /**
     * Read by refreshPlaylistAdapter and onServiceConnected. When it is set and both a service and
     * a playlist are present, they play track 0 and then clear it.
     */
    private boolean autoPlayPending;

    /**
     * -1 in either field means no ringtone permission flow is in progress. The request methods
     * store the sound type and track position here so they survive the round trip through dialogs,
     * the settings screen and the permission prompt. Every decline, cancel or result resets both
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Reused by showToast, which creates it once and afterwards only calls setText and show, so
     * each new message goes into the same Toast object.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Colors applied to the control icons and time labels. applyThemeColors overwrites
     * primaryColor only when a toolbar theme resolves or a color is passed in; otherwise the
     * initial value stays. applyThemeColors also starts secondaryColor as a copy of primaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set from onToolbarSwatchReady and painted as the controls' background.
     */
    private int toolbarSwatchColor;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBindPending marks a bindService call
     * whose connection has not been reported yet. onStart binds only when both are false, which
     * prevents a second binding. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false, serviceBindPending = false;

    /**
     * Feature switches read by onItemContextMenu, onContextItemSelected and onCreateOptionsMenu. A
     * false value removes the matching menu entry, and it also blocks the action if that entry is
     * selected anyway.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true, shareActionEnabled = true;

    /**
     * The track whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * parcelable, so a recreated activity sees it in onCreate and treats the track info as
     * showing.
     */
    AudioItem trackInfoItem;

    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the view
     * only while the dialog is showing, and onPrepareDialog scrolls back to it after layout. New
     * info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog rows. onPrepareDialog hides the artist, album, year,
     * shoutcast and description rows when their field is null or empty, and shows a placeholder
     * when the title is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG_ID and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * A live-stream URL equal to this one gets no remote lookup. isNewFailedUrl compares against
     * it, and it is carried across recreation under its own saved-state key.
     */
    volatile String lastFailedUrl;
    /**
     * The running lookup. It is cancelled with interruption when the progress dialog is cancelled
     * and in onDestroy, and set back to null once a result is in.
     */
    Cancelable trackInfoLoader;
    /**
     * True while the track info dialog is meant to be visible. The OK button and cancelling the
     * dialog both clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView titleView, currentTimeView, totalTimeView;
    /**
     * Toggled on every run of textBlinker, so the current time alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it. Dialog
     * removal and the track info result both go through it.
     */
    private final Handler handler = new Handler();

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shared by all instances. isParentReachable asks it whether the material theme is available.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean autoPlayEnabled = true;
    /**
     * Last text given to setTrackTitle. It is saved and restored. Several places compare it with
     * the no_track string so that a real title is not replaced by the placeholder, or the other
     * way round.
     */
    private String statusText;

    /**
     * Track to start, taken from the launching intent's AutoPlayTrack extra; -1 means none.
     * Whichever of refreshPlaylistAdapter and onServiceConnected first has both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * App label resource, looked up once in onCreate and used for the share fallback text.
     */
    int appLabelRes = -1;

    /**
     * A negative index from the adapter means no row and is ignored. Any other index goes to
     * playTrackAt, which also checks that the adapter has an item there.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Hands the given playlist to the bound service while keeping the service's current track.
     * When the service is on another playlist object that still matches this one, the track index
     * comes from the service list if its current entry is the item the service is playing.
     * Otherwise the new list is searched for that item, first by identity and then by uri.
     * Example: service list at current index 3 holding item X, with service item X, gives 3. With
     * current index -1 and X's uri found at 5 in the new list, it gives 5.
     */
    private void syncPlaylistWithService(Playlist playlist)
    {
        // Without a service or a playlist nothing is handed over.
        if (audioService == null || playlist == null)
        {
            return;
        }

        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            Playlist.checkState();
            // A service playlist that is a different list altogether (matches is false) causes an
            // early return. The service is then left on its own list and is never given this one.
            if (!currentPlaylist.isEqualTo(this.playlist))
            {
                if (!currentPlaylist.matches(playlist))
                {
                    return;
                }

                int trackIndex = -1;
                int playingIndex = currentPlaylist.getCurrentIndex();
                if (playingIndex != -1)
                {
                    AudioItem currentItem = currentPlaylist.getItem(playingIndex);
                    if (AudioItem.areSame(currentItem, audioService.getCurrentItem()))
                    {
                        trackIndex = playingIndex;
                    }
                }

                if (trackIndex == -1)
                {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null)
                    {
                        trackIndex = playlist.indexOf(serviceItem);
                        // Falls back to a uri search when the item object itself is not in the new
                        // list.
                        if (trackIndex == -1)
                        {
                            trackIndex = playlist.indexOfUri(serviceItem.uri);
                        }
                    }
                }

                // An index still at -1 fails isValidIndex, so the new list keeps its own current
                // index.
                if (playlist.isValidIndex(trackIndex))
                {
                    playlist.setCurrentIndex(trackIndex);
                }
            }

            // The playback state is copied whenever the service already had a playlist, including
            // when it is the same list.
            playlist.playbackState = audioService.getPlaybackState();
        }

        // Every setPlaylist call in this class is followed by resetting startIndex to 0.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    /**
     * Sets the track at position as the ringtone, notification or alarm sound by starting
     * SetRingtoneService. The checks run in this order: external storage mounted, playlist
     * present, valid position with an item, not a live stream, and for ringtones a phone radio.
     * The first failing check shows a toast and stops. Success or error comes back as a local
     * broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, int type)
    {
        if (!isExternalStorageMounted())
        {
            // The message names the sound kind. getSoundTypeName throws for any type outside the
            // three RingtoneManager constants, which are the only ones callers pass.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
            }

            if (item != null)
            {
                if (item.source.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone needs telephony. Notification and alarm sounds are allowed on
                // devices without a phone radio, as hasTelephony decides.
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist's folder and the sound type all travel as extras to the
                // service.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev14638.app171839.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlerel.dev14638.app171839.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlerel.dev14638.app171839.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resourceId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Builds the row context menu. Each entry is added as group, position, order 0: group 6 for
     * track info, 1 for ringtone, 2 for notification sound, 3 for alarm sound and 4 for share.
     * onContextItemSelected then reads the action from the group and the row from the item id.
     * Nothing is added for an invalid position. A null item gets a generic header and no info
     * entry, but keeps the sound and share entries.
     */
    @Override public final void onItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same condition setTrackAsSound
            // enforces.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1581669776_c69b576267_activity_title);
    }

    /**
     * Returns "audio_event": "Audio" lowercased, plus the suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The parent screen is reachable only when the material theme is available.
     */
    @Override protected boolean isParentReachable()
    {
        return themeHelper.isThemeAvailable(this, "material");
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs when the write-settings screen returns. If the permission is now granted and a request
     * is pending, the flow continues with the storage permission step; if not, the pending request
     * is dropped. Every call, with any request code, reaches the superclass.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
                {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so this returns true. From
     * API 23 on, the user must allow it on the settings screen.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the sound type and track, then asks the user to allow changing system settings. OK
     * opens the system screen for this package with request code 50, and its return lands in
     * onActivityResult. Cancel or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev14638.app171839"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Second step of the ringtone flow. If storage permission is already granted, the sound is set
     * at once and the pending fields are cleared. Otherwise the system prompt is raised with the
     * sound type as request code, and onRequestPermissionsResult finishes the job. The prompt
     * comes directly, or after an explanation dialog when the platform says a rationale should be
     * shown.
     */
    private void requestStoragePermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialogInterface, int i)
                            {
                                switch (i)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type, which equals type unless another
                                        // request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audioplayer_1581669776_c69b576267.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Type values outside 1 to 3 do nothing here, but the pending fields are still cleared
            // below.
            switch (type)
            {
                case RINGTONE_1_PERMISSION_REQUEST:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_2_PERMISSION_REQUEST:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_3_PERMISSION_REQUEST:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given maximum age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter starts a full expand. Callers pass 86400000, which is 24 hours, or 0.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.action.LOAD", null, this, Audioplayer_1581669776_c69b576267_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME", "Audioplayer_1581669776_c69b576267_playlist.json");
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist rather than inside
     * the intent, so it must be set before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.action.SAVE", null, this, Audioplayer_1581669776_c69b576267_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME", "Audioplayer_1581669776_c69b576267_playlist.json");
        Audioplayer_1581669776_c69b576267_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the transport buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Pause and stop reach the service only when it is bound.
     * Previous and next drive the service when it plays this playlist; otherwise they only move
     * the local selection and redraw the list. The shuffle button toggles, and the repeat button
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override public void onClick(final View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // The action strings come from the service instance, and the intent targets its
                // runtime class.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev14638.app171839.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // isPlayingCurrentPlaylist is only true with a bound service, so audioService is
            // non-null inside this branch.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // When the service is not on this list, only the local index moves and nothing
                // starts playing.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * Dispatches the row context menu actions. It returns true for every handled group, even when
     * preconditions fail and nothing happens, and passes unknown groups to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action, and the item id is the track position in the playlist.
        // onItemContextMenu adds every entry as menu.add(group, position, ...). An item id
        // of -1 carries no position and is passed to the superclass.
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Track info. The item must be stored before showDialog, because onPrepareDialog for
            // the progress dialog reads trackInfoItem to start the lookup and removes the dialog
            // when it is null.
            case 6:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        trackInfoItem = selectedItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;

            // Each sound entry first secures write-settings permission, then storage permission.
            // The request code doubles as the sound type, and the item id is the row.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(RINGTONE_1_PERMISSION_REQUEST, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_1_PERMISSION_REQUEST, itemId);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(RINGTONE_2_PERMISSION_REQUEST, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_2_PERMISSION_REQUEST, itemId);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(RINGTONE_3_PERMISSION_REQUEST, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_3_PERMISSION_REQUEST, itemId);
                    }
                }
                break;

            // Shares the row's now-playing text as plain text. With no playlist, or no item at
            // that row, a toast appears and no share activity starts.
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download, then play; only for cacheable items that are not live streams. A play
            // intent for AudioService carries the track index, playlist id, manager prefix, the
            // title when set, and a PendingIntent that reloads the playlist file. That play intent
            // is wrapped in a PendingIntent and given to the cache service as the autoplay intent.
            // It goes through the bound service, or through a DOWNLOAD intent when the service is
            // not bound.
            case 11:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream())
                    {
                        // This request code is used for the play PendingIntent below; the load
                        // PendingIntent takes its own.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.ixlerel.dev14638.app171839.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1581669776_c69b576267_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.TITLE", title);
                        }

                        Intent loadIntent = Audioplayer_1581669776_c69b576267_PlaylistManager.createLoadIntent(this, "Audioplayer_1581669776_c69b576267_playlist.json");
                        // Each PendingIntent gets its own code from IdGenerator.
                        // PendingIntents that match on intent and request code are treated as the
                        // same one, and the extras are not part of that match. With flags 0 and a
                        // reused code, an older intent's extras could be delivered instead.
                        playIntent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent leaves no way to start playback, so no download is
                        // requested and an error toast is shown.
                        if (pendingPlayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.ixlerel.dev14638.app171839.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev14638.app171839.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev14638.app171839.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with autoplay off. It goes through the bound cache service, or
            // through a DOWNLOAD intent when the service is not bound.
            case 12:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.ixlerel.dev14638.app171839.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev14638.app171839.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Both groups play the row.
            case 14:
            case 15:
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the service plays this playlist and the row is its current
            // track. Autoplay is switched off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restart. For the current track of the service's playlist, it seeks to 0 and resets
            // the row's cache status to 0. For any other row, only the cache status is reset,
            // which needs the bound cache service. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setStatus(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setStatus(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, through the bound service or through a DELETE intent
            // otherwise.
            case 19:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.ixlerel.dev14638.app171839.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.delete(selectedItem.uri);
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
     * Sets up the screen: inflates the control bar, wires the buttons, prepares the list, restores
     * saved state and then obtains the playlist. When the manager service is idle, an expandable
     * playlist is loaded through it and any other playlist is built directly from resource arrays.
     * When the manager is already busy, no new request is made; only the flags and spinner are
     * restored, and the playlist arrives later by broadcast.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1581669776_c69b576267_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflatedControls = stub.inflate();
            if (inflatedControls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseVisibility swaps
        // their visibility. The other buttons only need a listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Initialize playlist view.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that the list's own size does not change with adapter content changes, so such
        // changes need no full relayout.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
        {
            appLabelRes = AppInfo.getAppLabelRes(this);
        }

        boolean wasTrackInfoShowing = false;
        if (savedInstanceState != null)
        {
            // A pending lookup counts as showing too, so the load below asks for a maximum age of
            // 0.
            wasTrackInfoShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                wasTrackInfoShowing = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The refresh spinner and menu flags come back so onCreateOptionsMenu can restore the
            // refresh item and its spinner.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Starting a load or expand only when the manager is idle stops a recreated activity from
        // issuing a second request for work already running.
        if (!Audioplayer_1581669776_c69b576267_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581669776_c69b576267_track_types, R.array.Audioplayer_1581669776_c69b576267_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Maximum age is normally 86400000 ms, which is 24 hours. It is 0 when the track
                // info dialog was showing or loading before recreation.
                loadPlaylistIfStale((!showingTrackInfo && !wasTrackInfoShowing) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1581669776_c69b576267/playlist_3";
                expander = expander.withResources(this,
                        R.array.Audioplayer_1581669776_c69b576267_track_files,
                        R.array.Audioplayer_1581669776_c69b576267_track_titles,
                        R.array.Audioplayer_1581669776_c69b576267_track_descriptions,
                        R.array.Audioplayer_1581669776_c69b576267_track_types);

                expander.type = PlaylistType.AUTOMATIC;
                // The modes come from getShuffleMode and getRepeatMode, which read the saved
                // preferences first.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();

                // A directly built playlist goes to the adapter at once; autoplay then waits for a
                // bound service.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A recreated activity keeps the restored flags; only a first start computes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581669776_c69b576267_track_types, R.array.Audioplayer_1581669776_c69b576267_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audioplayer_1581669776_c69b576267_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent color of the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds each of the two dialogs once per id; their content is set in onPrepareDialog.
     * Cancelling the progress dialog cancels a running lookup, forgets the item and removes the
     * dialog, so the next show builds and prepares it anew. Unknown ids go to the superclass.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both ways of closing clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case PROGRESS_DIALOG_ID:
                ProgressDialog dialog = new ProgressDialog(this);
                dlg = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });

                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Inflates the options menu. When enabled, share becomes an always-visible action with its
     * icon; otherwise it is removed. The refresh item is kept and remembered only when
     * refreshNeeded is set.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean retval = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that refreshMenuItem is set.
            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, retval);
    }

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load ads.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup, then forgets the pending item and the service reference before the
     * superclass tears down.
     */
    @Override public void onDestroy()
    {
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu actions. Repeat entries act only with a playlist. The shuffle entries
     * leave retval false, so they also reach the superclass. Refresh saves the list position
     * before expanding. Go to current track only shows a toast.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retval = false;

        switch (item.getItemId())
        {
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                retval = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                retval = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                retval = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.refresh:
            retval = true;
            saveListPosition();
            startPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();

            break;
        case R.id.goto_current_track:
            retval = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Builds the share text. With a track in the service, it uses the track title unless that
        // is the no_track placeholder, plus a space and the uri for streams. Without one, it uses
        // the playlist's current item through buildNowPlayingText. When nothing gave text, it uses
        // the app name. Example: title Song on a stream gives the listening_to text for Song, then
        // a space and the stream uri.
        case R.id.share:
            {
                retval = true;
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String curSongTitle = audioService.getTrackTitle();
                    if (curSongTitle != null && curSongTitle.length() > 0 && !curSongTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, curSongTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (item2.isStream())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }
                            shareText += item2.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem item2 = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(item2);
                    }
                }

                // Without any track text, share the app name instead.
                if (shareText.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, appLabelRes);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            break;

        case R.id.stop:
            retval = true;
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        default:
            break;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and playlist state whenever the screen leaves the foreground.
     */
    @Override public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. In the track info dialog, each of the artist, album,
     * year, shoutcast and description rows shows heading, divider line and text when its field is
     * non-empty, and hides all three otherwise. For the progress dialog it starts the lookup that
     * fits the item: remote station info for live streams, tags from an asset descriptor for asset
     * items, and a local lookup for other uris.
     */
    @Override protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View heading, line;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText((trackTitle == null || trackTitle.length() == 0)
                                ? getString(R.string.track_has_no_title) : trackTitle);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting delays the scroll until after the pending layout pass,
                                // so the offset applies to laid-out content.
                                scrollView.post(new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG_ID:
                // Without an item there is nothing to load, so the dialog's removal is posted to
                // run after this callback returns.
                if (trackInfoItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override public void run()
                            {
                                removeDialog(PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                    break;
                }

                if (trackInfoItem.source.isLiveStream())
                {
                    final AudioItem gti = trackInfoItem;
                    // Remote info for a live stream is only fetched when the URL is not
                    // lastFailedUrl. For that URL the dialog opens at once without the station's
                    // details.
                    if (isNewFailedUrl(gti.uri))
                    {
                        trackInfoItem = gti;

                        // The task is stored in trackInfoLoader so cancelling the dialog can stop
                        // it; its result goes to the callback.
                        RemoteTrackInfoTask rtit = new RemoteTrackInfoTask(new Audioplayer_1581669776_c69b576267_StationInfoCallback(this, gti));
                        trackInfoLoader = rtit;
                        rtit.execute(gti.uri);
                    }
                    else
                    {
                        handler.post(new Audioplayer_1581669776_c69b576267_NoStationInfo(this, gti));
                    }
                }
                else
                {
                    final AudioItem gti = trackInfoItem;
                    trackInfoItem = gti;
                    TrackInfoCallback callback = new Audioplayer_1581669776_c69b576267_TagsCallback(this, gti);

                    // Asset items are read from the packaged assets through a file descriptor.
                    // Other uris go to LocalTrackInfoTask as strings.
                    if (gti.isAsset())
                    {
                        AssetInfoTask ait = new AssetInfoTask(callback);
                        trackInfoLoader = ait;

                        AssetFileDescriptor afd = null;
                        try
                        {
                            String fn = gti.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3". An empty or null folder
                            // leaves the uri unchanged.
                            String folder = (playlist != null) ? playlist.folder : Playlist.DEFAULT_FOLDER;
                            if (folder != null && !"".equals(folder))
                            {
                                fn = folder + "/" + fn;
                            }

                            AssetManager mgr = getAssets();
                            afd = mgr.openFd(fn);
                            ait.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened ends the lookup: both fields are
                            // cleared and the failure handler is posted.
                            e.printStackTrace();

                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audioplayer_1581669776_c69b576267_TrackInfoFailed(this));
                            }
                        }
                    }
                    else
                    {
                        LocalTrackInfoTask ltit = new LocalTrackInfoTask(callback);
                        trackInfoLoader = ltit;
                        ltit.execute(gti.uri);
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * shows.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sMenu = item.getSubMenu();
            if (sMenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();

                item = sMenu.findItem(
                        (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sMenu = item.getSubMenu();
            if (sMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();

                // OFF is also the default for any unmatched value.
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = sMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type stored earlier. A grant sets the sound for the stored
     * track; a denial or empty result does nothing more. Both pending fields are cleared in every
     * case, including codes passed to the superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_1_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RINGTONE_2_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RINGTONE_3_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's saved status. EXPANDED expands again, SAVED reloads with a 24-hour maximum age,
     * and any other status does nothing.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Audioplayer_1581669776_c69b576267_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears it
     * again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. The scroll offset is taken from the
     * live view only while the track info dialog shows; otherwise that key is left out and
     * onCreate falls back to 0.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the three local receivers. BIND_AUTO_CREATE creates
     * the service if needed, and the connection callback then adopts the playlist and refreshes
     * the controls. Each receiver is registered only when its field is null, which matches onStop
     * unregistering and nulling it.
     */
    @Override public void onStart()
    {
        super.onStart();

        // Get player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to service.
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;

            Intent intent = new Intent("com.ixlerel.dev14638.app171839.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to status receiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14638.app171839.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14638.app171839.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14638.app171839.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14638.app171839.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14638.app171839.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Connect to set ringtone receiver.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14638.app171839.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev14638.app171839.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Connect to playlist manager receiver.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until onServiceConnected runs, this shows the state of any service reference still held,
        // or the empty no_track state without one.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds and unregisters. Nulling titleView and seekBar makes the next use
     * look them up again, and progressRunnable stops rescheduling while seekBar is null.
     */
    @Override public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1581669776_c69b576267_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service, also while the binding is still pending.
        if (serviceBound || serviceBindPending)
        {
            // unbindService is also called while the bind is still pending, since bindService
            // already registered the connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // Disconnect from status receiver.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Disconnect from set ringtone receiver.
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Disconnect from playlist manager receiver.
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // The time stops blinking; onServiceConnected starts it again for a paused track.
        startTimeBlink();

        stopRefreshSpinner();
    }

    /**
     * A text color of -1 means no swatch color, so the background is left as it is. The color
     * index is then used as the primary color.
     */
    @Override protected void onToolbarSwatchReady(int textColor, int colorIndex)
    {
        if (textColor != -1)
        {
            toolbarSwatchColor = textColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(colorIndex);
    }

    @Override protected void onUserLeaveHint()
    {
    }

    /**
     * Colors the controls. -1 takes the accent color of the toolbar theme when that theme
     * resolves; any other value is used directly as the primary color. The secondary color is a
     * blend of the primary one from the themed context, or equals it when no toolbar theme
     * resolves. Play, pause, previous, next and the time and title texts take the primary color.
     * Shuffle and repeat take the secondary one until their mode icons recolor them.
     */
    private void applyThemeColors(int colorIndex)
    {
        if (colorIndex == -1)
        {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                Context ctx = ThemeUtils.createThemedContext(this, themeResId);
                int colorAccent = ThemeUtils.getAccentColor(ctx);
                primaryColor = colorAccent;
            }
        }
        else
        {
            primaryColor = colorIndex;
        }

        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            Context ctx = ThemeUtils.createThemedContext(this, themeResId);
            secondaryColor = ThemeUtils.blendColor(ctx, primaryColor);
        }

        ImageView iconView;

        iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null)
        {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null)
        {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if present and always drops any recorded request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Gives the current playlist to the list, creating the adapter on first use, and restores the
     * saved scroll position. With a playlist and a service, it then handles autoplay. A requested
     * index, or track 0 when autoPlayPending is set, starts only if the service is stopped or
     * paused on a different playlist, so a track paused on this list is not restarted. The
     * requested index is cleared either way.
     */
    private void refreshPlaylistAdapter()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1581669776_c69b576267));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                final int trackIndex = autoPlayTrackIndex;
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrackAt(trackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                autoPlayPending = false;
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrackAt(0);
                }
            }
        }
    }

    /**
     * readSavedShuffleMode defaults to SEQUENTIAL whenever preferences exist. The playlist,
     * service and SEQUENTIAL fallbacks therefore apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * As with shuffle, the saved value wins; the later fallbacks run only without a preferences
     * object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Player preferences under a fixed name, separate from the getPreferences store that
     * saveListPosition uses.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.ixlerel.dev14638.app171839.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            String modeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            shuffleMode = ShuffleMode.valueOf(modeStr);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            String modeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            mode = RepeatMode.valueOf(modeStr);
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible. With a playlist it
     * also stores the playback state name and the current index.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
        {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
    }

    /**
     * Puts the seek bar at 0 and the time at 0:00, looking the seek bar up again if onStop cleared
     * it.
     */
    private void resetProgressDisplay()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The pause button shows only when the given state is playing and the service plays this
     * playlist; otherwise the play button shows. When both buttons exist, exactly one of them is
     * visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        boolean playing;
        int visibility;

        playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                visibility = View.GONE;
            }
            else
            {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                visibility = View.VISIBLE;
            }
            else
            {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    // Stops the blinking and leaves the current time visible.
    private void startTimeBlink()
    {
        if ((textBlinker != null) && (currentTimeView != null))
        {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run shows the time if blinkVisible is true and hides it otherwise, then flips the flag,
     * so consecutive runs alternate. startTimeBlink stops the task and leaves the time visible.
     */
    private RepeatingTask textBlinker = new RepeatingTask(new Runnable()
    {
        @Override public void run()
        {
            if (currentTimeView != null)
            {
                int visibility = View.INVISIBLE;
                if (blinkVisible)
                {
                    visibility = View.VISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms while the service is playing. It ends when playback stops, when the service reference is
     * null, or when onStop has cleared seekBar. A position of -1 is written to the bar as it is,
     * with a 0:00 label.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentDuration = audioService.getPosition();
                    if (currentDuration != -1)
                    {
                        seekBar.setProgress(currentDuration);
                        setCurrentTimeText(TimeFormatter.format(currentDuration));
                    }
                    else
                    {
                        seekBar.setProgress(currentDuration);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        final int SECOND_MILLISECS = 1000;
                        seekBar.postDelayed(progressRunnable, SECOND_MILLISECS);
                    }
                }
            }
        }
    };

    /**
     * True only with a bound service and a playlist that matches the service's playlist. Most
     * playback UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Brings the controls in line with the service. When the service plays this playlist, the seek
     * bar is enabled with the track's duration as maximum. The title is filled in if it has none
     * or still shows the placeholder, the times are set, and progress updates start while playing.
     * A seek listener sends user drags to the service. Otherwise the bar is disabled, the times
     * read 0:00, the title becomes no_track, blinking stops and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's range is the track duration, in the same unit as getPosition, so
                    // positions map directly onto progress.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentDuration = audioService.getPosition();
                    if (currentDuration != -1)
                    {
                        seekBar.setProgress(currentDuration);
                        setCurrentTimeText(TimeFormatter.format(currentDuration));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00.
                    int totalDuration = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (totalDuration != -1)
                    {
                        totalTimeText = TimeFormatter.format(totalDuration);
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying())
                    {
                        final int SECOND_MILLISECS = 1000;
                        seekBar.postDelayed(progressRunnable, SECOND_MILLISECS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags are forwarded. Programmatic setProgress calls report fromUser as
                // false and do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseVisibility(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is absent, so onSaveInstanceState keeps the latest
     * text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Marks position as current. When the adapter has an item there and the service is bound, it
     * hands the playlist over with autoplay off and sends a play intent for that index. If no
     * connection has been reported yet, it binds with the same intent and onServiceConnected
     * refreshes the UI; otherwise the UI is refreshed now. Without an item or a service, only the
     * local index changes.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(position);
        }

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev14638.app171839.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so setTrackTitle looks the view up again.
            titleView = null;
            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, shuffling each
     * when the mode is SHUFFLE. It then updates the icon, saves the mode under PLAYLIST_MODE and
     * shows the message when it is non-empty. The service list is left in its order when
     * hasSameOrder reports the same order as the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                if (playlist != null && servicePlaylist.hasSameOrder(playlist))
                {
                    // Don't reshuffle the playlist.
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other value show the plain shuffle icon in the secondary color. SHUFFLE
     * keeps the current drawable and tints it with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in the secondary color. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (repeatMode)
            {
            case OFF:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, whichever exist, updates the
     * icon, saves the mode under REPEAT_MODE and shows a non-empty message. Options menu calls
     * pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays named in the
     * extras and to save it afterwards. First, an empty playlist with the current key, modes and
     * owner is set on the manager through its static setter. The spinner starts now and stops on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1581669776_c69b576267_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1581669776_c69b576267/playlist_3";
        expander.type = PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();

        Audioplayer_1581669776_c69b576267_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1581669776_c69b576267_track_files);
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1581669776_c69b576267_track_titles);
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1581669776_c69b576267_track_descriptions);
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1581669776_c69b576267_track_types);
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.FILENAME", "Audioplayer_1581669776_c69b576267_playlist.json");
        intent.putExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Null urls return false.
     */
    private boolean isNewFailedUrl(String url)
    {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * Ends the pending lookup once its result is in.
     */
    void resetTrackInfo()
    {
        trackInfoLoader = null;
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
     * The progress dialog is closed before the track info dialog opens.
     */
    void prepareTrackInfo()
    {
        removeDialog(PROGRESS_DIALOG_ID);
    }

    /**
     * Ends the lookup at once and posts the display step. That step replaces the progress dialog
     * with the track info dialog, scrolled to the top, on the thread that created handler.
     */
    void showTrackInfo(AudioItem item, DownloadResult result)
    {
        final AudioItem fti = item;
        final DownloadResult fresult = result;

        trackInfoLoader = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override public void run()
                {
                    removeDialog(PROGRESS_DIALOG_ID);
                    populateTrackInfo(fti, fresult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewFailedUrl(fti.uri);
                }
            });
        }
    }

    /**
     * Fills the track fields for the dialog. A null result, or the empty result compared by
     * reference, leaves only the item title and an empty shoutcast text. Otherwise the title gets
     * two line separators and the result description when it has one. The shoutcast text becomes
     * five lines: online status, current and unique listeners, peak, maximum listeners and
     * bitrate. Artist, album and year are always emptied, so their rows stay hidden.
     */
    private void populateTrackInfo(AudioItem item, DownloadResult result)
    {
        if (result == null || result == DownloadResult.empty())
        {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        else
        {
            String newLine = System.getProperty("line.separator");

            if (result.getDescription().length() > 0)
            {
                trackTitle = item.title + newLine + newLine + result.getDescription();
            }
            else
            {
                trackTitle = item.title;
            }

            // Create shoutcast info.
            StringBuilder shoutcast = new StringBuilder();

            // A nonzero online value counts as online.
            int statusStringId =
                    (result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast
                    .append(getString(statusStringId))
                    .append(newLine)
                    .append(getString(
                            R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(newLine)
                    .append(getString(
                            R.string.metadata_peak_listeners,
                            result.peakListeners))
                    .append(newLine)
                    .append(getString(
                            R.string.metadata_max_listeners,
                            result.maxListeners))
                    .append(newLine)
                    .append(getString(
                            R.string.metadata_bitrate,
                            result.bitrate));
            trackShoutcast = shoutcast.toString();
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // The description row shows the item's own description, which may be null.
        trackDescription = item.description;
    }

    /**
     * Formats an item for sharing inside the listening_to string. Album, artist and year, when
     * present, follow the title in parentheses, separated by commas, and streams add a space and
     * the uri. Example: title T, album A and year Y give T (A, Y); artist R alone gives T (R).
     * With no title the uri alone is used, and with neither an empty string is formatted in.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String str = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean albumPresent = ((album != null) && (album.length() > 0));
            boolean artistPresent = ((artist != null) && (artist.length() > 0));
            boolean yearPresent = ((year != null) && (year.length() > 0));
            if (albumPresent || artistPresent || yearPresent)
            {
                title += " (";
                if (albumPresent)
                {
                    title += album;
                    if (artistPresent)
                    {
                        title += ", " + artist;
                    }
                    if (yearPresent)
                    {
                        title += ", " + year;
                    }
                }
                else
                {
                    if (artistPresent)
                    {
                        title += artist;
                        if (yearPresent)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (yearPresent)
                        {
                            title += year;
                        }
                    }
                }
                title += ")";
            }

            if (item.isStream())
            {
                if (title.length() > 0)
                {
                    title += " ";
                }
                title += item.uri;
            }

            str = title;
        }
        else
        {
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            {
                str = item.uri;
            }
        }

        return getString(R.string.listening_to, str);
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message == null)
        {
            return;
        }

        if (message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, so it must tell them apart by the button id.
     * Dismissing with back goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A null TelephonyManager counts as having telephony; only a reported phone type of NONE
     * returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * On connect, takes the service from the binder, refreshes the controls and starts blinking
     * when this playlist is paused. With a playlist, it gives the service this list when the
     * service has none or an empty one. It adopts the service's list when that list matches, so
     * both then hold one object; a non-matching list is left alone. Pending autoplay runs next,
     * and the shuffle and repeat icons are redrawn last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // serviceRef.get() may return null, and the later steps then skip their service work.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlaybackState() == PlaybackState.Paused)
                {
                    if (textBlinker != null)
                    {
                        textBlinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // From here the activity and the service share one Playlist object, so
                        // index changes made by either are seen by both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrackIndex >= 0)
                {
                    final int trackIndex = autoPlayTrackIndex;
                    playTrackAt(trackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the service process is lost, not on unbindService; audioService keeps its
        // old reference.
        @Override public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        // Takes the cache service from the binder, then runs mergeAndDelete on it before
        // setCurrentFile.
        @Override public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audioplayer_1581669776_c69b576267_cache.dat");
        }

        // Losing the connection also discards any pending cache operation.
        @Override public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            pendingCacheOperation = null;
        }
    };

    /**
     * The value is the cache file's path. Null or empty input always
     * returns false.
     */
    private boolean isCacheFileReady(String path)
    {
        boolean ready = false;

        // A bound cache service is also required, so without one every path reads as not ready.
        if (audioCacheService != null && path != null && path.length() > 0)
        {
            File file = new File(path);
            if (file.exists())
            {
                ready = true;
            }
        }

        return ready;
    }

    /**
     * Reconciles the cache service's rows with the playlist and the player state in the
     * background. A downloaded flag is dropped unless auto caching is on and the file exists. A
     * DOWNLOADED row without the flag gets the flag, or falls back to NONE. Queued rows are
     * downloaded when queueing is on. Rows still marked PLAYING or STREAMING that are not the
     * current track become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. The
     * result says whether the list should be redrawn.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Object>
    {
        /**
         * The owning activity whose fields the task reads; it must be set before execute.
         */
        Audioplayer_1581669776_c69b576267 activity;

        @Override protected Object doInBackground(Object... params)
        {
            boolean dirty = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean autoCacheEnabled = PreferenceFlags.isAutoCacheEnabled();
                boolean autoDownloadEnabled = PreferenceFlags.isQueueEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With a non-matching playlist AudioItem.empty() is compared, so no row counts
                    // as current.
                    AudioItem currentItem = (playlistMatch) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so onStop's cancel ends the loop early.
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        boolean current = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsKey(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded)
                            {
                                // A row stays downloaded only while auto caching is on and
                                // the cache file exists. Losing either one clears the flag. A
                                // DOWNLOADED row that meets both conditions is marked downloaded;
                                // otherwise it falls back to NONE.
                                if (!autoCacheEnabled || !activity.isCacheFileReady(cacheItem.filePath))
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    dirty = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    if (autoCacheEnabled && activity.isCacheFileReady(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }

                            CacheState state = cacheItem.state;
                            // A queued row is downloaded only when queueing is on and the item is
                            // cacheable and not a live stream. The download does not mark the list
                            // dirty.
                            if (autoDownloadEnabled && state == CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.source.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!playlistMatch || !current))
                            {
                                activity.audioCacheService.setState(url, CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the state
                        // unchanged.
                        if (playlistMatch && current)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setState(url, CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(url, CacheState.PLAYING);
                                }
                                dirty = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setState(url, CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.containsKey(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded)
                            {
                                if (!autoCacheEnabled || !activity.isCacheFileReady(cacheItem.filePath))
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                if (autoCacheEnabled && activity.isCacheFileReady(cacheItem.filePath))
                                {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(url, CacheState.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }
                            dirty = true;
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return dirty;
        }

        @Override protected void onCancelled()
        {
        }

        /**
         * Redraws the list only when the task was not cancelled and reported a change.
         */
        @Override protected void onPostExecute(Object result)
        {
            Boolean resultValue = (Boolean)result;
            if (!isCancelled() && resultValue && (activity.playlistView != null))
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist with the saved repeat and shuffle modes, sync it with the service, rebind
     * the adapter and redraw the icons. They then hand it to a bound service again when that
     * service had no playlist or one matching the previous list. LOADED also saves the list back
     * and refreshes the playback controls; EXPANDED stops the spinner. NOT_LOADED starts an
     * expand, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlistMatch = false;
                // The match is checked against the old playlist field, before that field is
                // replaced below.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                {
                    playlistMatch = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The playlist itself comes through the manager's static holder; the broadcast
                // only signals that it is ready. A null holder leaves the current list in place.
                Playlist receivedPlaylist = Audioplayer_1581669776_c69b576267_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null)
                {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving writes the list back with the modes just applied.
                    savePlaylist();

                    if (playlistMatch)
                    {
                        // The service receives the object again after the sync, so it plays from
                        // the newly loaded list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == PlaybackState.Paused)
                        {
                            if (textBlinker != null)
                            {
                                textBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
            }
            else if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistMatch = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                {
                    playlistMatch = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Init the playlist from PlaylistManager.
                Playlist receivedPlaylist = Audioplayer_1581669776_c69b576267_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null)
                {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlerel.dev14638.app171839.Audioplayer_1581669776_c69b576267.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.ixlerel.dev14638.app171839.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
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
     * Applies the audio service's local broadcasts to the controls, but only while the service is
     * bound and playing this playlist; anything else is dropped. Position updates move the bar and
     * the time. State changes switch the buttons, blinking and title and redraw the list.
     * Now-playing text and error messages become the title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean shouldUpdatePlayPauseVisibility = (audioService != null) && isPlayingCurrentPlaylist();
            if (!shouldUpdatePlayPauseVisibility)
            {
                return;
            }

            boolean updateAdapter = false;

            if ("com.ixlerel.dev14638.app171839.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixlerel.dev14638.app171839.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlerel.dev14638.app171839.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14638.app171839.extra.PLAYER_TYPE", 0);

                updateAdapter = true;
                // valueOf throws when the state extra is absent or not a PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing already shows the pause button and a zeroed position.
                        updatePlayPauseVisibility(true);
                        startTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes the whole bar, which also restarts the one-second progress
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        startTimeBlink();
                        break;

                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseVisibility(false);
                        startTimeBlink();
                        // A real title is cleared to an empty string, while the no_track
                        // placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Paused keeps the position and blinks the time.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (textBlinker != null)
                        {
                            textBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
            }
            else if ("com.ixlerel.dev14638.app171839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. When playback has stopped and a real title is
                // already shown, the new text becomes an empty string instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixlerel.dev14638.app171839.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlerel.dev14638.app171839.broadcast.ERROR".equals(action))
            {
                String stateString = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.ERROR_MESSAGE");
                if (stateString != null)
                {
                    setTrackTitle(stateString);
                }
            }

            // Only state changes redraw the list, so the rows can show the new playing state.
            if (updateAdapter)
            {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev14638.app171839.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixlerel.dev14638.app171839.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
