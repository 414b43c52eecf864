/*
 * Plays a Playlist with one MediaPlayer at a time and reports state, track, position, now-playing
 * text and errors as local broadcasts. Commands arrive as start intents. A PLAY for a playlist the
 * service does not hold sends the caller's load PendingIntent, then waits both for the static
 * onPlaylistLoaded hook to hand over the list and for the manager's PLAYLIST_LOADED broadcast.
 * playItem chooses between resuming and preparing. The prepared, completion and error listeners
 * carry playback on through resume, advance or failed, and focus callbacks pause, duck or resume
 * it.
 */
package com.ixlerel.dev14638.app171839;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with a MediaPlayer: assets from the playlist folder,
 * files by path, remote files and live streams by address. Screens bind to it with the START
 * action and send it the play, pause, stop, previous and next actions; it tells them what it
 * does through local broadcasts.
 */
public class AudioService extends Service implements AudioFocusListener {

    /**
     * Preparing lasts from setDataSource until the prepared callback. Paused is also set when
     * audio focus is refused at start.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.ixlerel.dev14638.app171839";
    static final String ACTION_START = PACKAGE + ".audio.action.START";
    static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";

    /**
     * These extras are read from PLAY intents. EXTRA_PLAYER_TYPE is remembered and echoed on every
     * state broadcast.
     */
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    /**
     * Every broadcast is built by newBroadcast, which adds CATEGORY_DEFAULT, so a receiver's
     * filter must list that category to match.
     */
    static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    /** The playlist managers' extra that names the playlist they loaded. */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

    /** Volume while another app may play over us. */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Set in onCreate and cleared in onDestroy. The static hooks use it to reach the running
     * service, and volatile lets them read it from any thread.
     */
    private static volatile AudioService instance;

    /** The track a PLAY without a valid index starts at. */
    public int startIndex;
    /**
     * When true, setPlaylist starts a non-empty new list at startIndex.
     */
    private boolean autoPlay;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioFocusHelper focusHelper;
    /**
     * Set only when a focus loss paused playback, so onFocusGain resumes that pause but leaves a
     * user's pause alone.
     */
    private boolean pausedByFocusLoss;
    private int playerType;

    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** A playlist that a playlist manager has just read; kept until its LOADED broadcast. */
    private Playlist loadedPlaylist;
    /**
     * The id of the playlist a PLAY is waiting for, and the track to start once that playlist
     * arrives. awaitedPlaylistId is null when nothing is awaited.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private BroadcastReceiver playlistLoadedReceiver;

    /**
     * A playlist manager read this playlist fresh from its file: the service takes it when it
     * plays or waits for the playlist with that id.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        handFreshPlaylist(playlist);
    }

    /** A playlist manager expanded the playlist with this id. */
    static void onPlaylistExpanded(final Playlist playlist) {
        handFreshPlaylist(playlist);
    }

    /**
     * The hooks may be called from any thread, so the handover is posted to the main looper, where
     * the service's commands run. When no service is running, the list is dropped.
     */
    private static void handFreshPlaylist(final Playlist fresh) {
        final AudioService service = instance;
        if (service != null && fresh != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeFreshPlaylist(fresh);
                }
            });
        }
    }

    /**
     * A list with no tracks leaves the service's list as it is; otherwise the fresh list replaces
     * the one with its id, keeping the track that plays.
     */
    private void takeFreshPlaylist(Playlist fresh) {
        // An awaited list is only parked here. The PLAYLIST_LOADED receiver installs it, so a list
        // that arrives before its broadcast does not start early.
        if (fresh.id != null && fresh.id.equals(awaitedPlaylistId)) {
            loadedPlaylist = fresh;
        } else if (fresh.size() > 0 && fresh.matches(playlist) && fresh != playlist) {
            if (currentItem != null) {
                // The playing track is found by uri in the fresh list, so the current index stays
                // correct even if tracks moved. Shuffle and repeat modes carry over from the old
                // list.
                fresh.setCurrentIndex(fresh.indexOfUri(currentItem.uri));
            }
            fresh.shuffleMode = playlist.shuffleMode;
            fresh.repeatMode = playlist.repeatMode;
            setPlaylist(fresh);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this, this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Each start intent may update playerType; without the extra, the previous value is
            // kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                onPlayIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // NEXT plays the track that advance moved to, and does nothing when advance
                // returns false.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    playItem(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    // At the first track the track starts again.
                    playlist.previous();
                    playItem(playlist.getCurrentIndex());
                }
            }
        }
        // After the process is killed, the system does not restart the service until another start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing instance first stops the static hooks from posting new handovers to a service
        // that is being torn down.
        instance = null;
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        releasePlayer();
        focusHelper.abandonFocus();
        super.onDestroy();
    }

    /**
     * A PLAY for a playlist the service doesn't hold first asks the screen's playlist manager to
     * load it, and plays once the manager reports it loaded.
     */
    private void onPlayIntent(Intent intent) {
        // Without an index extra, the PLAY falls back to startIndex; playItem later turns an
        // invalid index into 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // A load is needed only when the intent names a playlist other than the one held and also
        // carries both the load PendingIntent and the manager prefix. Otherwise the held list is
        // played.
        if (playlistId != null && !playlistId.equals(playlist != null ? playlist.id : null)
                && loadIntent != null && prefix != null) {
            awaitPlaylist(playlistId, prefix, index);
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // The title is shown at once so screens have text to display while the list loads.
                broadcastNowPlayingText(title);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent means no load will come, so the wait is cleared and an
                // error is broadcast instead.
                awaitedPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        playItem(index);
    }

    private void awaitPlaylist(String playlistId, String managerPrefix, int trackIndex) {
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = trackIndex;
        // Any previously parked list is dropped and any earlier receiver is replaced, so only the
        // latest PLAY request is served.
        loadedPlaylist = null;
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylist;
                // The receiver acts only when a list has been parked and its id matches the
                // broadcast's, so broadcasts from the same manager for other playlists are
                // ignored.
                if (loaded != null && loaded.id.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))) {
                    broadcastManager.unregisterReceiver(this);
                    playlistLoadedReceiver = null;
                    awaitedPlaylistId = null;
                    loadedPlaylist = null;
                    setPlaylist(loaded);
                    playItem(awaitedTrackIndex);
                }
            }
        };
        // For example, the prefix "x." listens for the action "x.broadcast.PLAYLIST_LOADED" with
        // the default category.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list to play from. Another instance of the list that plays keeps its state;
     * with auto-play on, the new list starts at startIndex.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // matches is checked against the old list before it is replaced. A new instance of the
        // playing list therefore inherits the current state, while any other list starts as
        // Stopped.
        boolean sameList = newPlaylist != null && newPlaylist.matches(playlist);
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playbackState = sameList ? state : PlaybackState.Stopped;
            if (autoPlay && newPlaylist.size() > 0) {
                playItem(startIndex);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a remote file or a live stream is being played. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isStream() && state != PlaybackState.Stopped;
    }

    /** True when a track is ready to play or pause. */
    public boolean hasTrack() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** The position in ms, or -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the track at index (the first one when the index is not valid); the track already
     * loaded resumes when paused and goes on when it plays.
     */
    private void playItem(int index) {
        // An empty or missing playlist only broadcasts an error and leaves the player as it is.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // When the track is the same and the player is still live, a paused player resumes and a
        // playing or preparing one keeps going, so repeated PLAY taps do not restart the track.
        if (player != null && AudioItem.areSame(item, currentItem) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        prepare(item);
    }

    private void prepare(final AudioItem item) {
        // The previous player is released before the new one is built, so at most one MediaPlayer
        // exists.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                resume();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                    // Clearing currentItem makes playItem prepare again even when advance lands on
                    // the same track.
                    currentItem = null;
                    playItem(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                failed();
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist folder. Folder "music" with uri "a.mp3"
                // opens "music/a.mp3"; with no folder, the uri is used as is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // setDataSource has already taken the descriptor, so it is closed here.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            // The state and track broadcasts go out before prepareAsync so screens show Preparing
            // and the new title while the data loads.
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            broadcastNowPlayingText(getTrackTitle());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failed();
        }
    }

    private void failed() {
        // The title is read before currentItem is cleared so that the error message names the
        // track that failed.
        String title = getTrackTitle();
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track, title));
    }

    private void resume() {
        // Without focus, the track stays prepared but is marked Paused, so a later PLAY for the
        // same track resumes it through playItem.
        if (focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            pausedByFocusLoss = false;
            // Full volume undoes any ducking left from an earlier focus loss.
            player.setVolume(1f, 1f);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    private void pause() {
        // Only a playing track can be paused; Preparing and Stopped are left as they are.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // Focus is given up on stop but not on pause, so a focus-loss pause can still be resumed
        // by onFocusGain.
        focusHelper.abandonFocus();
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText("");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onFocusGain() {
        if (player != null) {
            player.setVolume(1f, 1f);
            if (pausedByFocusLoss && state == PlaybackState.Paused) {
                resume();
            }
        }
    }

    @Override
    public void onFocusLoss(boolean canDuck) {
        // With canDuck, the track keeps playing at DUCK_VOLUME; otherwise it is paused and flagged
        // for onFocusGain.
        if (state != PlaybackState.Playing) return;
        if (canDuck) {
            player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else {
            pause();
            pausedByFocusLoss = true;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied onto the playlist, which setPlaylist also seeds when a new
            // instance of the same list arrives.
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
