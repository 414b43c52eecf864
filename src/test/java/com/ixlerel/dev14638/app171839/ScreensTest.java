/*
 * Drives each player screen end to end through AppHost, which opens activities and moves time
 * forward with pass. The screen id picks the resource arrays and strings, and the class name picks
 * the Activity; for one screen the two differ. setUp starts a StandInStation and reads the
 * screen's titles. open waits until the list adapter has three rows and lays the list out so that
 * row views exist. Tests then act through clicks, menu items, context items and dialogs, calling
 * settle after each action, and assert on AppHost's audioService and on the screen's views.
 */
package com.ixlerel.dev14638.app171839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlerel.dev14638.app171839.stubs.StandInStation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each player screen as a user runs it: opened from home, playing, its menus and dialogs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : Arrays.asList("Audioplayer_1621781985_115bda1aee", "Audioplayer_1581669959_7201673752",
                "Audioplayer_1581669871_cb4f1cfac5", "Audioplayer_1581669776_c69b576267",
                "Audioplayer_1581669744_2d99658bc7")) {
            // For these screens, the id is also the activity class name.
            screens.add(new Object[] {id, id});
        }
        // This screen's id differs from its class name, AudioplayerActivity.
        screens.add(new Object[] {"Audioplayer_1581669696_4df253a492", "AudioplayerActivity"});
        return screens;
    }

    private final String id;
    private final String className;
    private AppHost host;
    private StandInStation station;
    private Activity screen;
    private String[] titles;

    public ScreensTest(String id, String className) {
        this.id = id;
        this.className = className;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        station = StandInStation.start(host.app);
        titles = host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(id + "_track_titles", "array", host.app.getPackageName()));
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Activity open() throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity, so a wrong
        // entry fails here.
        screen = host.open(Class.forName("com.ixlerel.dev14638.app171839." + className).asSubclass(Activity.class));
        // The adapter exists only once the playlist has loaded, so open waits for it to hold all
        // three tracks.
        host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
        // Measuring and laying out by hand creates the view holders; without this,
        // findViewHolderForAdapterPosition returns null and row throws NullPointerException.
        list().measure(0, 0);
        list().layout(0, 0, 1080, 1920);
        return screen;
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private String text(View parent, int viewId) {
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    private void click(int viewId) {
        screen.findViewById(viewId).performClick();
        host.settle();
    }

    private void menu(int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        host.settle();
    }

    /**
     * Builds a menu item whose group id chooses the context action and whose item id is the row
     * position, then calls the screen's handler directly.
     */
    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private void play(int position) {
        row(position).performClick();
        host.settle();
    }

    @Test
    public void homeListsTheScreenOpensItAndUpReturns() throws Exception {
        // Looks up this screen's title in home_screen_titles and clicks that entry of the home
        // list.
        HomeActivity home = host.open(HomeActivity.class);
        ListView entries = home.findViewById(android.R.id.list);
        String title = host.app.getString(host.app.getResources().getIdentifier(id + "_activity_title", "string", host.app.getPackageName()));
        // indexOf gives -1 if the title is not in the array, and the next assertion then fails.
        int position = Arrays.asList(host.app.getResources().getStringArray(R.array.home_screen_titles)).indexOf(title);
        assertEquals(title, entries.getAdapter().getItem(position));
        entries.performItemClick(null, position, position);
        // The click only records the start; openStarted brings up the activity that was started.
        screen = host.openStarted();
        assertEquals(className, screen.getClass().getSimpleName());
        assertEquals(title, screen.getTitle());
        // The up item is expected to start HomeActivity and finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsItsPlaylistAndTheAd() throws Exception {
        open();
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(row(i), R.id.title));
        }
        // Before any track plays, the title shows the no_track string.
        assertEquals(host.app.getString(R.string.no_track), text(R.id.track_title));
        // The ad banner is checked only after three seconds have passed.
        host.pass(3000);
        android.widget.LinearLayout ad = screen.findViewById(R.id.contentAdLayout);
        assertEquals(1, ad.getChildCount());
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
        open();
        play(0);
        assertTrue(host.audioService.isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
        // The total time is the host's media duration as written by TimeFormatter.
        assertEquals("0:04", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // One second of playback later, the current time reads 0:01.
        host.pass(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.play_marker).getVisibility());
    }

    @Test
    public void transportButtonsDriveThePlayer() throws Exception {
        open();
        play(0);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));
        // Stop comes from the menu, not a button, and resets the current time to 0:00.
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pausedTimeBlinksOnlyWhileTheScreenIsShown() throws Exception {
        open();
        play(0);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // Half a second into the pause, the current time has blinked to invisible.
        host.pass(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Once the screen is stopped, the blinking halts with the time left visible over two
        // further half seconds.
        host.controller.pause().stop();
        host.pass(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        host.pass(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Bringing the screen back through restart and resume makes the blinking start again.
        host.controller.restart().resume();
        host.pass(1000); // it blinks again once the screen is back
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void seekBarMovesThePlayback() throws Exception {
        open();
        play(1);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.MEDIA_DURATION, seekBar.getMax());
        // Reports a drag to 3000 ms with fromUser true; the position must land within 100 ms of it
        // and the label read 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals(3000, host.audioService.getPosition(), 100);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() throws Exception {
        open();
        play(0);
        // Shuffle is turned on from the menu and off by tapping its indicator, which shows a
        // toast.
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // Each tap of the repeat indicator moves to the next mode: from ALL_TRACKS to off, then to
        // repeating the current song.
        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // With the current song repeating, the same title is still current one full track duration
        // later.
        host.pass(AppHost.MEDIA_DURATION);
        assertEquals(titles[0], host.audioService.getCurrentItem().title);
    }

    @Test
    public void gotoCurrentTrackAndRefresh() throws Exception {
        open();
        // With nothing playing, going to the current track only shows the no_current_track toast.
        menu(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Refresh keeps three rows and leaves the screen's playlist file written.
        menu(R.id.refresh);
        assertEquals(3, list().getAdapter().getItemCount());
        assertTrue(host.app.getFileStreamPath(id + "_playlist.json").exists());
    }

    /**
     * Context group 6 opens track info for the row, and the test waits until dialog 2 is showing.
     */
    private Dialog trackInfo(int position) {
        contextItem(6, position);
        host.waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        return shadowOf(screen).getDialogById(2);
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        open();
        // The shadow retriever finds metadata by a data-source string; this transform turns an
        // asset file descriptor into "asset at" plus its offset, so metadata added under that
        // string is found when the app reads the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        String path = "audio/" + host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(id + "_track_files", "array", host.app.getPackageName()))[0];
        // The asset's start offset within the package makes this key specific to the first track's
        // file.
        String source = "asset at " + host.app.getAssets().openFd(path).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog dialog = trackInfo(0);
        assertEquals(titles[0], text(dialog.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals("The Stand-ins", text(dialog.findViewById(R.id.scrollview), R.id.artist_text));
        assertEquals("2019", text(dialog.findViewById(R.id.scrollview), R.id.year_text));
        // No album metadata was added, so the album line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void restoredWaitForAnAssetsInfoShowsItOnceTheListIsBack() throws Exception {
        open();
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        // The item is selected without settle, so the lookup is still running when the state is
        // saved.
        screen.onContextItemSelected(item); // the wait dialog is open while the lookup runs
        Bundle state = new Bundle();
        // The screen is destroyed while the wait is open, and a new instance is built from the
        // saved bundle.
        host.controller.saveInstanceState(state).pause().stop().destroy();
        screen = Robolectric.buildActivity(screen.getClass()).setup(state).get();
        screen.showDialog(3); // restores the wait dialog as Android does; Robolectric's activity does not
        // The new instance must show the info dialog for the first track once its list is back.
        host.waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        assertEquals(titles[0], text(shadowOf(screen).getDialogById(2).findViewById(R.id.scrollview), R.id.title_text));
    }

    @Test
    public void trackInfoShowsTheStationsListenersAndBitrate() throws Exception {
        open();
        // Row 2 is the station's stream track.
        Dialog dialog = trackInfo(2);
        String status = text(dialog.findViewById(R.id.scrollview), R.id.shoutcast_text);
        // The info must include the bitrate 128 and the maximum listener count 32 from the station
        // status, and the title must contain the station's STREAM_TITLE.
        assertTrue(status, status.contains(host.app.getString(R.string.metadata_bitrate, 128)));
        assertTrue(status, status.contains(host.app.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(text(dialog.findViewById(R.id.scrollview), R.id.title_text).contains(StandInStation.STREAM_TITLE));
    }

    @Test
    public void setsASoundAfterAskingForThePermissions() throws Exception {
        // The media store provider and mounted storage let a sound be written; the settings
        // permission starts out denied, so the screen has to ask for it.
        Robolectric.setupContentProvider(AudioServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        contextItem(3, 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // With settings writing now allowed, returning the result makes the screen request
        // external storage writing next.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered to the screen's handler with the request code it used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        // After both grants, a default alarm sound is set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // A group 1 action on the stream row is refused with the unable_to_set_live_stream toast
        // naming a ringtone.
        contextItem(1, 2);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatIsPlaying() throws Exception {
        open();
        play(0);
        menu(R.id.share);
        // Sharing sends ACTION_SEND whose text is listening_to filled with the playing title.
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(host.app.getString(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void googlePlayEntryOpensTheMarket() throws Exception {
        HomeActivity home = host.open(HomeActivity.class);
        ListView entries = home.findViewById(android.R.id.list);
        // The last home entry opens a market-scheme URI built from a string resource.
        int last = entries.getAdapter().getCount() - 1;
        entries.performItemClick(null, last, last);
        Intent market = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://" + host.app.getString(R.string.Googleplay_1621781997_e258684f3e_sublink), market.getDataString());
    }
}
