/*
 * Runs the three track-info tasks against local servers and Robolectric's metadata retriever. The
 * remote status task is pointed at a StandInStation or at an HttpServer on a free port. The asset
 * and local tag tasks read metadata registered on ShadowMediaMetadataRetriever. Both callbacks
 * append to the one events list, so each test asserts on how many deliveries came and in what
 * order. An error arrives as a "url code" string and may be followed by an empty result. run
 * blocks on the task and then idles the main looper, because results are posted to the main thread
 * and would not reach the list before the asserts otherwise.
 */
package com.ixlerel.dev14638.app171839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.ixlerel.dev14638.app171839.stubs.StandInStation;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The track-info lookups: a station's status page, and a track's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every callback delivery in arrival order: DownloadResult objects, "url code" strings,
     * or TrackInfo values, which may be null.
     */
    private final List<Object> events = new ArrayList<>();

    private final RemoteTrackInfoTask.DownloadCallback downloadCallback = new RemoteTrackInfoTask.DownloadCallback() {
        @Override
        public void onResult(DownloadResult result) {
            events.add(result);
        }

        @Override
        public void onError(String url, int code) {
            // Errors become one string, for example the stream URI followed by " -1".
            events.add(url + " " + code);
        }
    };

    private final TrackInfoCallback tagsCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            events.add(info);
        }
    };

    /** Runs the task and delivers its result on the main thread. */
    @SafeVarargs
    private static <P> void run(TrackInfoTask<P> task, P... params) throws Exception {
        // The 20-second limit makes a hung task fail the test instead of blocking it.
        task.execute(params).get(20, TimeUnit.SECONDS);
        // Runs the callback that the task posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void remoteTaskReadsTheStationStatus() throws Exception {
        String streamUri = app.getString(R.string.station_playlist_url);
        StandInStation station = StandInStation.start(app);
        // Resolving the absolute path "/stream" against the playlist URL keeps its scheme, host
        // and port and replaces the path.
        HttpURLConnection listener = (HttpURLConnection) new URL(new URL(streamUri), "/stream").openConnection();
        try (InputStream stream = listener.getInputStream()) {
            // Reading from the stream keeps this listener connected while the status is fetched,
            // which is why every listener count asserted below is 1.
            stream.read(new byte[44]);
            run(new RemoteTrackInfoTask(downloadCallback), streamUri);
        } finally {
            listener.disconnect();
            station.stop();
        }
        // A reachable station produces exactly one delivery: a result and no error.
        assertEquals(1, events.size());
        DownloadResult result = (DownloadResult) events.get(0);
        assertEquals(StandInStation.STREAM_TITLE, result.getDescription());
        assertEquals("current 1, online 1, peak 1, max 32, unique 1, bitrate 128", String.format("current %d, online %d, peak %d, max %d, unique %d, bitrate %d",
                result.currentListeners, result.online, result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
    }

    @Test
    public void remoteTaskReportsAnUnreachableStationThenAnEmptyResult() throws Exception {
        String streamUri = app.getString(R.string.station_playlist_url);
        // No station is running here, so the status cannot be fetched and the task reports code
        // -1.
        run(new RemoteTrackInfoTask(downloadCallback), streamUri);
        assertEquals(2, events.size());
        assertEquals(streamUri + " -1", events.get(0));
        // assertSame shows that DownloadResult.empty() is one shared instance, which follows the
        // error.
        assertSame(DownloadResult.empty(), events.get(1));
    }

    @Test
    public void remoteTaskReportsAPageThatIsNoStatusPage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the stream URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Answers /7.html with status 200 but a body without status data. The task reports this as
        // -3.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String streamUri = "http://localhost:" + server.getAddress().getPort() + "/stream";
        try {
            run(new RemoteTrackInfoTask(downloadCallback), streamUri);
        } finally {
            // Stopping with delay 0 in finally frees the port even if run throws.
            server.stop(0);
        }
        assertEquals(streamUri + " -3", events.get(0));
        assertSame(DownloadResult.empty(), events.get(1));
    }

    @Test
    public void assetTaskDeliversTheTags() throws Exception {
        // The retriever knows an asset by its descriptor; the transform names it by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("audio/morning_bell.ogg");
        // The key is built exactly as the transform builds it, so the metadata added below is what
        // the retriever finds.
        String asset = "asset at " + afd.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Bell");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        run(new AssetInfoTask(tagsCallback), afd);
        TrackInfo info = (TrackInfo) events.get(0);
        assertEquals("Morning Bell / The Bells / Mornings / 2020",
                info.getTitle() + " / " + info.getArtist() + " / " + info.getAlbum() + " / " + info.getYear());
    }

    @Test
    public void localTaskReadsAUrl() throws Exception {
        String url = "http://localhost/track.ogg";
        // A URL data source is keyed by the URL string itself, so no transform is needed.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Track");
        run(new LocalTrackInfoTask(tagsCallback), url);
        assertEquals("Remote Track", ((TrackInfo) events.get(0)).title);
    }

    @Test
    public void localTaskDeliversNullWhenTheRetrieverFails() throws Exception {
        String path = "/sdcard/Music/broken.ogg";
        // A failing retriever reaches the callback as a single null, not as a thrown exception.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("broken"));
        run(new LocalTrackInfoTask(tagsCallback), path);
        assertEquals(1, events.size());
        assertNull(events.get(0));
    }
}
