/*
 * Runs the same scenarios against each screen's PlaylistManager IntentService. The managers differ
 * only in class name, action prefix, preferences name and file name, all derived from the screen
 * id. Each test calls onHandleIntent directly by reflection on a created service and idles the
 * main looper so local broadcasts are delivered. It then reads back the broadcast action suffixes,
 * the status stored in shared preferences and the manager's static current playlist. A
 * StandInStation runs around every test, and because the current playlist is static, tests set it
 * with setCurrentPlaylist before expanding.
 */
package com.ixlerel.dev14638.app171839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev14638.app171839.stubs.StandInStation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each screen's playlist manager, driven through its intents as the screens drive it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Unlike actions and broadcasts, extra keys share one prefix without the screen id: the file
     * name goes under this prefix plus FILENAME.
     */
    private static final String EXTRA = "com.ixlerel.dev14638.app171839.PlaylistManager.extra.";

    /**
     * name = "{0}" labels each run with its screen id.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : Arrays.asList("Audioplayer_1581669696_4df253a492", "Audioplayer_1581669744_2d99658bc7",
                "Audioplayer_1581669776_c69b576267", "Audioplayer_1581669871_cb4f1cfac5",
                "Audioplayer_1581669959_7201673752", "Audioplayer_1621781985_115bda1aee")) {
            screens.add(new Object[] {id});
        }
        return screens;
    }

    private final String id;
    private final String prefix;
    private final String fileName;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Class<? extends IntentService> managerClass;
    private StandInStation station;

    public PlaylistManagersTest(String id) {
        this.id = id;
        // Actions and broadcasts are this prefix plus "action." or "broadcast." and a name, for
        // example prefix plus "action.EXPAND".
        this.prefix = "com.ixlerel.dev14638.app171839." + id + ".PlaylistManager.";
        this.fileName = id + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The class name is the package, the screen id and "_PlaylistManager"; if no such class
        // exists, setUp fails with ClassNotFoundException.
        managerClass = (Class<? extends IntentService>) Class.forName("com.ixlerel.dev14638.app171839." + id + "_PlaylistManager");
        // The receiver records every matching local broadcast into broadcasts; handle clears the
        // list before each intent, so results never mix.
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so without this, broadcasts tagged DEFAULT would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        station = StandInStation.start(app);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    /**
     * Invokes a static method that takes one parameter; the null receiver is valid only because
     * the method is static.
     */
    private Object callStatic(String name, Class<?> type, Object arg) throws Exception {
        Method method = managerClass.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, arg);
    }

    private Playlist currentPlaylist() throws Exception {
        Method method = managerClass.getDeclaredMethod("getCurrentPlaylist");
        method.setAccessible(true);
        return (Playlist) method.invoke(null);
    }

    private PlaylistStatus status() {
        // The preferences name is the prefix without its trailing dot, and the status is kept
        // under STATUS as an enum name.
        String stored = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
        // An absent status reads as UNKNOWN; a stored name that is not in PlaylistStatus makes
        // valueOf throw IllegalArgumentException.
        return stored == null ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(stored);
    }

    private List<String> handle(Intent intent) throws Exception {
        broadcasts.clear();
        // The service is built with the intent and created, but onHandleIntent is called on the
        // test thread rather than through the service's worker, so results are there when the call
        // returns.
        IntentService manager = Robolectric.buildService(managerClass, intent).create().get();
        Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        // LocalBroadcastManager posts delivery to the main looper; idling it delivers the
        // broadcasts before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips prefix plus "broadcast.", so an action ending in "broadcast.PLAYLIST_SAVED"
            // becomes "PLAYLIST_SAVED".
            names.add(broadcast.getAction().substring(prefix.length() + "broadcast.".length()));
        }
        return names;
    }

    private Intent expandIntent(boolean save) {
        Intent intent = new Intent(prefix + "action.EXPAND");
        // Each entry pairs an extra name with an array suffix: "FILES:track_files" sets
        // FILES_RES_ID to the id of the array named by the screen id plus "_track_files";
        // getIdentifier gives 0 if no such array exists.
        for (String array : Arrays.asList("FILES:track_files", "TITLES:track_titles", "DESCRIPTIONS:track_descriptions", "TRACK_TYPES:track_types")) {
            String[] parts = array.split(":");
            intent.putExtra(EXTRA + parts[0] + "_RES_ID", app.getResources().getIdentifier(id + "_" + parts[1], "array", app.getPackageName()));
        }
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    /**
     * Sets a playlist that has a key but no tracks as the manager's current one; expansion fills
     * it, and the key comes back as PLAYLIST_ID in the broadcast.
     */
    private void setSkeleton() throws Exception {
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.key = id + "/playlist";
        callStatic("setCurrentPlaylist", Playlist.class, skeleton.build());
    }

    @Test
    public void expandBuildsTheTracksAndResolvesTheStation() throws Exception {
        setSkeleton();
        // An AudioService holding the unexpanded playlist lets the test check that the service
        // ends up with the expanded one.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(currentPlaylist());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), handle(expandIntent(false)));
        Playlist played = audio.get().getPlaylist();
        audio.destroy();
        assertEquals(id + "/playlist", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, status());
        Playlist expanded = currentPlaylist();
        // Three tracks: the first is an asset, and the third is the station entry resolved to the
        // local stream address.
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("http://localhost:8947/stream", expanded.getUri(2));
        assertTrue(expanded.getItem(2).source.isLiveStream());
        // Equality with the service's playlist shows that the expansion reached the service that
        // held the unexpanded list.
        assertEquals(expanded, played); // the service plays the expanded tracks
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() throws Exception {
        setSkeleton();
        // With SAVE_AFTER_EXPANDING, one intent gives both broadcasts, expanded first and then
        // saved.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent(true)));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath(fileName).exists());
        Playlist saved = currentPlaylist();
        // Clearing the static playlist makes the following load come from the file rather than
        // from memory.
        callStatic("setCurrentPlaylist", Playlist.class, null);

        Method create = managerClass.getDeclaredMethod("createLoadIntent", Context.class, String.class);
        create.setAccessible(true);
        Intent load = (Intent) create.invoke(null, app, fileName);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load));
        Playlist loaded = currentPlaylist();
        // A successful load stores FRESH, replacing SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(saved.id, loaded.id);
        assertTrue(loaded.hasSameOrder(saved));
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        Intent load = new Intent(prefix + "action.LOAD");
        load.putExtra(EXTRA + "FILENAME", fileName);
        // With no file yet, the manager broadcasts NOT_LOADED with status NOT_FOUND in the extra.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(load));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // A zero-length file exists but does not parse, so it is reported as ERROR_LOADING and
        // that status is stored.
        assertTrue(app.getFileStreamPath(fileName).createNewFile()); // an empty file
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(load));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        setSkeleton();
        handle(expandIntent(true));
        File file = app.getFileStreamPath(fileName);
        // 2 * 86400000 ms is two days; a saved file this old is reported as STALE instead of being
        // loaded.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(load));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheNextExpand() throws Exception {
        setSkeleton();
        Intent expand = expandIntent(false);
        IntentService manager = Robolectric.buildService(managerClass).create().get();
        // The cancel goes through onStartCommand, not onHandleIntent; the expand handled after it
        // is expected to send exactly one broadcast, carrying status CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // Cleared after the cancel so that only the expand's broadcasts are counted.
        broadcasts.clear();
        Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
