/*
 * Drives AudioService directly. setUp builds the service, registers a receiver that collects its
 * local broadcasts and SetRingtoneService's, and builds a three-track playlist of two assets and
 * one stream. Tests call onStartCommand with the service's own action strings and then idle the
 * main looper. ShadowMediaPlayer gives every source the same DURATION, so looper time stands in
 * for playback: idling just past DURATION ends a track. Results are read from the service's
 * getters, from the ordered list of broadcasts, and from the playlist object the test shares with
 * the service.
 */
package com.ixlerel.dev14638.app171839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length in ms that ShadowMediaPlayer reports for every data source; finishTrack idles 10 ms
     * past it.
     */
    private static final int DURATION = 3000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every collected broadcast in arrival order. Tests read the last entry or filter the list by
     * action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Set before the service is built, so every media player it creates reports DURATION.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_ERROR,
                SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Three items titled Bell, Hum and Live: two asset files and a stream at a local address.
        // Tests pick them by index 0 to 2.
        playlist = new Playlist.PlaylistExpander("list", "List").expand(
                new String[] {"morning_bell.ogg", "evening_hum.ogg", "http://localhost:8947/stream"},
                new String[] {"Bell", "Hum", "Live"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "stream"}).build();
    }

    /**
     * An index below zero leaves out the track-index extra, which is how the pause, stop, next and
     * previous intents are sent.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        // Every intent goes through with start id 1, and the looper then runs what the intent
        // posted.
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void play(int index) {
        // The playlist is set again before every play, so later plays use the same shared object.
        service.setPlaylist(playlist);
        send(service.getPlayAction(), index);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(broadcast.getAction())) {
                states.add(broadcast.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    /**
     * Passes 10 ms beyond the track's end, so the completion is handled before the next assertion.
     */
    private void finishTrack() {
        ShadowLooper.idleMainLooper(DURATION + 10, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsTheListAndMovesOnAtEachTrackEnd() {
        play(0);
        // One play intent broadcasts Preparing and then Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Bell", service.getTrackTitle());
        assertEquals(DURATION, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Looper time drives the position, so after 1000 ms it reads about 1000, within 100.
        assertEquals(1000, service.getPosition(), 100);
        finishTrack();
        assertEquals("Hum", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        finishTrack();
        // Jumps to the stream while Hum is still playing.
        play(2);
        assertTrue(service.isStreaming());
        finishTrack();
        // With no repeat set, the end of the last track stops playback, and the position then
        // reads -1.
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void pauseStopNextAndPreviousFollowTheirIntents() {
        play(0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Two whole track lengths pass while paused without the track ending.
        ShadowLooper.idleMainLooper(DURATION * 2, TimeUnit.MILLISECONDS);
        assertTrue(service.isPaused());
        play(0);
        assertTrue(service.isPlaying());
        send(service.getNextAction(), -1);
        assertEquals("Hum", service.getCurrentItem().title);
        send(service.getPrevAction(), -1);
        // Two previous steps from Hum end on Bell, still playing.
        send(service.getPrevAction(), -1);
        assertEquals("Bell", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // With no track loaded, the title is the no_track string.
        assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
    }

    @Test
    public void repeatModesDecideTheTrackAfterTheEnd() {
        play(1);
        // ONE_TRACK replays Hum when it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals("Hum", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // ALL_TRACKS wraps from the last track back to the first.
        finishTrack();
        assertEquals("Bell", service.getCurrentItem().title);
    }

    @Test
    public void shuffledListPlaysEveryTrackOnce() {
        // Shuffle is set on the shared playlist before play.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        play(0);
        List<String> titles = new ArrayList<>();
        // The loop ends when the service stops; three titles that are all distinct means each
        // track played exactly once.
        while (!service.isStopped()) {
            titles.add(service.getCurrentItem().title);
            finishTrack();
        }
        assertEquals(3, titles.size());
        assertEquals(3, new java.util.HashSet<>(titles).size());
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        play(0);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The listener is taken from the service's last focus request, so the test can send focus
        // changes itself.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // A duckable loss keeps playback going, while a transient loss pauses it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        // Stopping gives the focus back.
        assertNotNull(audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void seekMovesThePositionAndTellsTheScreens() {
        play(0);
        service.seekTo(2000);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, service.getPosition(), 100);
        // The seek's last broadcast carries the new position as its extra.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_POSITION_CHANGED, last.getAction());
        assertEquals(2000, last.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
    }

    @Test
    public void aFailingTrackStopsWithAnError() {
        // ShadowMediaPlayer throws this exception when asked to play the stream's address.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource("http://localhost:8947/stream"),
                new IllegalArgumentException("no such stream"));
        play(2);
        assertTrue(service.isStopped());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, last.getAction());
        // The error message is built from the failing track's title.
        assertEquals(app.getString(R.string.error_playing_track, "Live"), last.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void playForAnotherListLoadsItThroughItsManager() throws Exception {
        String id = "Audioplayer_1621781985_115bda1aee";
        playlist.id = id + "/playlist_0";
        // The playlist is saved as JSON under the manager's file name, where the load intent will
        // look for it.
        new Playlist.PlaylistLoader(playlist).save(app, id + "_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audioplayer_1621781985_115bda1aee_PlaylistManager.getActionPrefix());
        // The pending intent starts the manager's load of that file; the service fires it because
        // the playlist id it is asked for differs from the one it holds.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                Audioplayer_1621781985_115bda1aee_PlaylistManager.createLoadIntent(app, id + "_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        // The service's started load intent is run by hand, since no host is running started
        // services here.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audioplayer_1621781985_115bda1aee_PlaylistManager.class, load).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Hum", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    /**
     * Runs SetRingtoneService for one playlist item and one sound type, then returns the first
     * broadcast it sent; the list is cleared first so that only this run counts.
     */
    private Intent setSound(int index, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(index));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        broadcasts.clear();
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        return broadcasts.get(0);
    }

    /** The device's media store: it takes each sound and gives it an address. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Counts inserts, so each sound gets a new id starting at 1.
         */
        private int rows;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Test
    public void setsEachKindOfSoundAndRefusesALiveStream() {
        // Registered under the media store's authority, so the service's inserts reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // The alarm uses Hum and the other two types use Bell; each set type must then have a
            // default address.
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setSound(type == RingtoneManager.TYPE_ALARM ? 1 : 0, type).getAction());
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
        // The file written for the alarm sits in the public alarms directory and holds more than
        // 1000 bytes.
        assertTrue(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).listFiles()[0].length() > 1000);
        Intent refused = setSound(2, RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, refused.getAction());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                refused.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        // With external storage removed, setting a sound fails with an error broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, setSound(0, RingtoneManager.TYPE_ALARM).getAction());
    }
}
