/*
 * Tests the audio cache end to end. Each test sends intents to AudioCacheService through its
 * ServiceController, or calls the bound instance directly, then uses await to run the services the
 * app starts and the main looper until a broadcast or an item state shows the job is done. A local
 * HttpServer serves one fixed body, and the request path picks the content type, an HTTP 500, or a
 * body held back until the release latch opens. Every cache, downloader and updater broadcast
 * lands in received, which the received and states helpers filter by action and by key. setUp
 * points java.io.tmpdir at the app's cache directory, and tearDown puts it back.
 */
package com.ixlerel.dev14638.app171839;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev14638.app171839.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache jobs through AudioCacheService's intents and binder. The test plays the system: it
 * runs the services the app starts and the main looper, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the app's actions, extras and broadcasts, so P + "extra.FILE" names the
     * FILE extra and P + "AudioCache.action.DOWNLOAD" names the download action.
     */
    private static final String P = "com.ixlerel.dev14638.app171839.";
    /**
     * Body of every response. downloadPutsTrackInCache compares the cached file with it byte for
     * byte, and slow paths send it twice.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFB};

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Every matching broadcast in arrival order; the helpers below filter it, so the order within
     * one action or key is kept.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Services the app started, keyed by class name. A second start of the same class reuses the
     * instance, as on a device. tearDown destroys each one.
     */
    private final Map<String, ServiceController<Service>> started = new HashMap<>();
    /**
     * Holds back the second half of each slow response. Its count is one, so once a test or
     * tearDown counts it down, later slow requests are not held back at all.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The JVM's own temp directory, read before setUp changes it so that tearDown can restore it.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Shared by send and await so every startCommand gets a new, rising start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Android gives the app's cache directory as java.io.tmpdir.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system choose a free port; url reads the port back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths beginning with /slow stall after the first copy of AUDIO until release opens.
            boolean slow = path.startsWith("/slow");
            // Paths ending in .html are served as text/html. The download must turn that into an
            // error whose message names the type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is announced before the body: 12 bytes for one copy of AUDIO, 24 for a
            // slow path. /error gets status 500 but still receives a body.
            exchange.sendResponseHeaders(path.equals("/error") ? 500 : 200, (slow ? 2 : 1) * AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO);
            if (slow) { // the rest once the test lets it go
                // Flushing pushes the first copy to the downloader, which can then broadcast
                // PROGRESS while this handler thread waits.
                out.flush();
                try {
                    // The ten-second limit stops a test that never releases from holding the
                    // handler thread forever.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {}
                out.write(AUDIO);
            }
            exchange.close();
        });
        // A cached pool gives each exchange its own thread, so a stalled slow exchange does not
        // hold up the requests after it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Only actions added to this filter reach received; a test that waits on any other action
        // times out.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        filter.addAction(P + "AudioCacheUpdater.broadcast.ERROR");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // The default category is added as well, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created and bound but not started; tests start it through send.
        startCacheService();
    }

    @SuppressWarnings("unchecked")
    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder holds the service through serviceRef, so the tests call the same instance
        // that handles the intents.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Lets any stalled slow exchange finish before the server stops.
        release.countDown();
        controller.destroy();
        for (ServiceController<Service> c : started.values()) {
            c.destroy();
        }
        // Unregistered here so that the next test's receiver is the only one collecting
        // broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the cache service as the app would: the action and one string extra, both built with
     * P, go through startCommand with the next start id.
     */
    private void send(String action, String extra, String value) {
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, ++startId);
    }

    /** Starts the services the app asked for and runs the main looper until done holds. */
    @SuppressWarnings("unchecked")
    private void await(BooleanSupplier done) throws Exception {
        // Ten seconds of wall time in all; the assert fails the test when the limit passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Takes one started service per pass. A class not yet seen is built and created, and
            // then the intent reaches it through startCommand, the same as on a device.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
                started.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create())
                        .withIntent(intent).startCommand(0, ++startId);
            } else {
                // Nothing waits to be started, so the test sleeps briefly to give download threads
                // time.
                Thread.sleep(5);
            }
            // Runs pending main-looper work. Local broadcasts reach receiver there, and results
            // posted back from background threads complete there.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) {
                list.add(intent);
            }
        }
        return list;
    }

    /**
     * The STATUS values broadcast for one key, in the order they were sent; other keys' status
     * changes are skipped.
     */
    private List<String> states(String key) {
        List<String> states = new ArrayList<>();
        for (Intent intent : received("AudioCache.broadcast.STATUS_CHANGE")) {
            if (key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                states.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return states;
    }

    /**
     * Downloads a path and returns its URL, which is also its cache key, once the item reaches
     * DOWNLOADED.
     */
    private String download(String path) throws Exception {
        String key = url(path);
        send("DOWNLOAD", "FROM_URI", key);
        await(() -> service.getItem(key).state == CacheState.DOWNLOADED);
        return key;
    }

    private boolean downloadNotificationShown() {
        return shadowOf(notifications).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadPutsTrackInCache() throws Exception {
        String key = url("/track.mp3");
        send("DOWNLOAD", "FROM_URI", key);
        // Checked straight after send: handling the DOWNLOAD intent shows the notification before
        // any started service has run.
        assertTrue(downloadNotificationShown());
        await(() -> service.getItem(key).state == CacheState.DOWNLOADED);

        File file = new File(service.getPath(key));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isDownloaded(key));
        // These exact three states, with nothing repeated or skipped in between.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(key));
        assertEquals(file.getPath(), received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void failedDownloadsEndInErrorWithTheirMessage() throws Exception {
        String page = url("/page.html");
        String error = url("/error");
        // Both downloads are queued before await. Errors are expected in the order they were sent,
        // the page first.
        send("DOWNLOAD", "FROM_URI", page);
        send("DOWNLOAD", "FROM_URI", error);
        await(() -> received("AudioCache.broadcast.ERROR").size() == 2);

        List<Intent> errors = received("AudioCache.broadcast.ERROR");
        assertEquals(page, errors.get(0).getStringExtra(P + "extra.FILE"));
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(error, errors.get(1).getStringExtra(P + "extra.FILE"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("HTTP 500"));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), states(page));
        assertEquals(CacheState.ERROR, service.getItem(error).state);
        // A failed download leaves no file behind in the cache directory.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void cancelRunningAndQueuedDownloads() throws Exception {
        String running = url("/slow.mp3");
        String queued = url("/track.mp3");
        send("DOWNLOAD", "FROM_URI", running);
        send("DOWNLOAD", "FROM_URI", queued);
        // A PROGRESS broadcast means the slow download is under way, while track.mp3 waits behind
        // it.
        await(() -> !received("FileDownloader.broadcast.PROGRESS").isEmpty());

        // The queued item is cancelled first, then the running one.
        service.cancelDownload(queued);
        service.cancelDownload(running);
        // Runs the services the cancels started before the slow body is released.
        await(() -> shadowOf(app).peekNextStartedService() == null);
        // Releasing the held bytes lets the running exchange end, so the downloader can finish its
        // cancel.
        release.countDown();
        await(() -> service.getItem(queued).state == CacheState.CANCELLED
                && service.getItem(running).state == CacheState.CANCELLED);

        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), states(running));
        // The queued item never reaches DOWNLOADING.
        assertEquals(List.of("QUEUED", "CANCELLED"), states(queued));
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String key = download("/track.mp3");
        String path = service.getPath(key);
        send("DELETE", "FROM_URI", key);
        await(() -> !received("AudioCache.broadcast.DELETED").isEmpty());

        assertFalse(new File(path).exists());
        // The DELETED broadcast carries the path the file had before it was deleted.
        assertEquals(path, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.isDownloaded(key));
        // The item stays known to the service but returns to READY.
        assertEquals(CacheState.READY, service.getItem(key).state);
    }

    @Test
    public void deleteThatEndsAfterTheServiceStopsStillResetsTheItem() throws Exception {
        String key = download("/track.mp3");
        CacheItem item = service.getItem(key);
        // Delete through the binder, then destroy the service before the delete finishes; the item
        // still has to be reset.
        service.delete(key);
        controller.destroy();
        // Polls the item object taken before destroy, because the service is gone.
        await(() -> !item.downloaded);

        assertEquals(CacheState.READY, item.state);
    }

    @Test
    public void saveCacheAndLoadItBack() throws Exception {
        String key = download("/track.mp3");
        send("SAVE_CACHE", "FILENAME", "saved_cache.dat");
        await(() -> !received("AudioCache.broadcast.SAVED").isEmpty());
        assertTrue(app.getFileStreamPath("saved_cache.dat").exists());
        controller.destroy();
        AudioCacheService.putCache("saved_cache.dat", null); // as after a restart of the app

        startCacheService();
        // Switching the current file loads it, which sends the first LOADED broadcast.
        service.setCurrentFile("saved_cache.dat");
        await(() -> received("AudioCache.broadcast.LOADED").size() == 1);
        // LOAD_CACHE with no filename still loads, which sends a second LOADED broadcast.
        send("LOAD_CACHE", "FILENAME", null);
        await(() -> received("AudioCache.broadcast.LOADED").size() == 2);
        CacheItem item = service.getItem(key);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertTrue(new File(item.filePath).exists());
    }

    @Test
    public void mergeAndDeleteTakesInAnOlderCacheFile() throws Exception {
        AudioCacheMap older = new AudioCacheMap();
        older.setPath("http://old/track.mp3", "/old/track.mp3");
        older.setDownloaded("http://old/track.mp3", true);
        older.setState("http://old/track.mp3", CacheState.DOWNLOADED);
        // The older map is written through AudioCacheMap's own save, with a new CancelSignal.
        older.save(app, "older_cache.dat", new CancelSignal());
        service.setCurrentFile("merged_cache.dat");
        service.mergeAndDelete("older_cache.dat");
        // The merge counts as done once LOADED has arrived and the older file is gone.
        await(() -> !received("AudioCache.broadcast.LOADED").isEmpty() && !app.getFileStreamPath("older_cache.dat").exists());

        // LOADED names the merged file, not the current one.
        assertEquals("older_cache.dat", received("AudioCache.broadcast.LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals("/old/track.mp3", service.getPath("http://old/track.mp3"));
        assertEquals(CacheState.DOWNLOADED, service.getItem("http://old/track.mp3").state);
    }

    @Test
    public void setItemIntentLeavesItemsAsBinderSetThem() throws Exception {
        // Status 7 and PLAYING are set through the binder; the SET_ITEM intent must change
        // neither.
        service.setStatus("http://host/a.mp3", 7, CacheState.PLAYING);
        send("SET_ITEM", "FROM_URI", "http://host/a.mp3");
        // Idling the looper alone is enough here, because no service is started.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the binder's PLAYING broadcast appears; SET_ITEM adds no state of its own.
        assertEquals(List.of("PLAYING"), states("http://host/a.mp3"));
        assertEquals(7, service.getItem("http://host/a.mp3").status);
        assertEquals(CacheState.PLAYING, service.getItem("http://host/a.mp3").state);
    }

    @Test
    public void updaterRecordsDownloadInTheFileThatAskedForIt() throws Exception {
        service.setCurrentFile("first_cache.dat");
        String key = url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", key);
        await(() -> !received("FileDownloader.broadcast.PROGRESS").isEmpty());
        // Switching files in the middle of the download saves the first file, which sends SAVED.
        service.setCurrentFile("second_cache.dat");
        await(() -> !received("AudioCache.broadcast.SAVED").isEmpty());
        release.countDown();
        await(() -> !received("AudioCache.broadcast.DOWNLOADED").isEmpty());

        AudioCacheMap first = new AudioCacheMap();
        first.load(app, "first_cache.dat", new CancelSignal());
        assertEquals(CacheState.DOWNLOADED, first.getState(key));
        assertTrue(first.isDownloaded(key));
        assertTrue(new File(first.getPath(key)).exists());
        // The download is recorded only in the first file, not in the service's current map.
        assertFalse(service.containsKey(key));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void cachedTrackIsNotDownloadedAgain() throws Exception {
        String key = download("/track.mp3");
        send("DOWNLOAD", "FROM_URI", key);
        // Checked right after send: a cached key starts no download service.
        assertNull(shadowOf(app).peekNextStartedService());
        await(() -> !received("AudioCache.broadcast.ALREADY_IN_CACHE").isEmpty());

        // Answering ALREADY_IN_CACHE leaves the item in READY.
        assertEquals(CacheState.READY, service.getItem(key).state);
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void emptyAndUnknownKeysDoNothing() throws Exception {
        assertFalse(service.download(""));
        assertFalse(service.delete("http://host/unknown.mp3"));
        service.cancelDownload("http://host/unknown.mp3");
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(received.isEmpty());
        assertFalse(downloadNotificationShown());
        // An unknown key still yields an item, in state NONE.
        assertEquals(CacheState.NONE, service.getItem("http://host/unknown.mp3").state);
    }

    @Test
    public void requestsWithoutExtrasAreAnsweredWithAnError() throws Exception {
        // onHandleIntent is called directly with no extras; each service answers with exactly one
        // ERROR broadcast.
        Robolectric.buildService(AudioCacheUpdater.class).create().get()
                .onHandleIntent(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED"));
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received("AudioCacheUpdater.broadcast.ERROR").size());
        assertEquals(1, received("FileDownloader.broadcast.ERROR").size());
    }

    @Test
    public void mapPastItsCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A capacity of two. The listener records each removal as its from value, its to value and
        // its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (from, to, success) -> deleted.add(from + " " + to + " " + success));
        for (String key : new String[] {"a", "b", "c"}) {
            File file = new File(app.getCacheDir(), key);
            assertTrue(file.createNewFile());
            map.setPath(key, file.getPath());
            map.setDownloaded(key, true);
            // Touching "a" after every insert keeps it the most recently used, so when "c" makes
            // three entries, "b" is the least recent.
            map.getItem("a");
        }
        // The removal reaches the listener later, so the test waits for it.
        await(() -> !deleted.isEmpty());

        // Expects the key, the file path under the cache directory, and true.
        assertEquals(List.of("b " + new File(app.getCacheDir(), "b") + " true"), deleted);
        assertFalse(map.containsKey("b"));
        assertTrue(map.containsKey("a") && map.containsKey("c"));
    }
}
