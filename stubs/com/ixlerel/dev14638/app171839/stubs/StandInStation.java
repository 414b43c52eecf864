/*
 * Runs a local HTTP server whose three handlers share the listener counts under the object's lock;
 * each stream request adds a listener on entry and removes it in finally, and the status page
 * reads the counts.
 */
package com.ixlerel.dev14638.app171839.stubs;

import android.content.Context;
import android.net.Uri;

import com.ixlerel.dev14638.app171839.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the internet radio station that the live-stream tracks of the content play: a
 * small HTTP server on this machine, at the address of the app's station_playlist_url setting.
 * It serves the station playlist (listen.pls) that names its stream, the stream itself (a tone,
 * sent in real time for at most a minute) and the SHOUTcast-style status page 7.html that lists
 * the current listeners, the station status, peak listeners, maximum listeners, unique listeners,
 * bitrate and stream title.
 */
public final class StandInStation {
    public static final String STREAM_TITLE = "Stand-in Radio - Test Tone";
    static final int MAX_LISTENERS = 32;
    static final int SAMPLE_RATE = 8000;
    static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;
    private static final int STREAM_SECONDS = 60;

    private final HttpServer server;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private StandInStation(HttpServer server) {
        this.server = server;
    }

    /** Starts the station at the port of the app's station_playlist_url. */
    public static StandInStation start(Context context) throws IOException {
        Uri playlist = Uri.parse(context.getString(R.string.station_playlist_url));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", playlist.getPort()), 8);
        final StandInStation station = new StandInStation(server);
        server.createContext("/listen.pls", station::servePlaylist);
        server.createContext("/stream", station::serveStream);
        server.createContext("/7.html", station::serveStatus);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return station;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void servePlaylist(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String text = "[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/stream\nTitle1="
                + STREAM_TITLE + "\nLength1=-1\nVersion=2\n";
        send(exchange, "audio/x-scpls", text);
    }

    private synchronized void serveStatus(HttpExchange exchange) throws IOException {
        // The second field, the station status, is fixed at 1 in this stub, whereas a SHOUTcast
        // server reports whether a source is connected.
        String status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + BITRATE_KBPS + "," + STREAM_TITLE;
        send(exchange, "text/html", "<html><body>" + status + "</body></html>");
    }

    private synchronized void listen(String address, int change) {
        currentListeners += change;
        peakListeners = Math.max(peakListeners, currentListeners);
        listenerAddresses.add(address);
    }

    /** A WAV stream of a 440 Hz tone, 16-bit mono. */
    private void serveStream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        listen(address, 1);
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
            exchange.sendResponseHeaders(200, 0);
            // The stream ends after sixty seconds of WAV tone, unlike a live station, whose stream
            // runs until the listener disconnects.
            int dataBytes = SAMPLE_RATE * 2 * STREAM_SECONDS;
            byte[] second = new byte[SAMPLE_RATE * 2];
            for (int i = 0; i < SAMPLE_RATE; i++) {
                short sample = (short) (Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 8000);
                second[2 * i] = (byte) sample;
                second[2 * i + 1] = (byte) (sample >> 8);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wavHeader(dataBytes));
                for (int s = 0; s < STREAM_SECONDS; s++) {
                    out.write(second);
                    out.flush();
                    Thread.sleep(1000);
                }
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            }
        } finally {
            listen(address, -1);
        }
    }

    private static byte[] wavHeader(int dataBytes) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return header.array();
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
