package com.ixlerel.dev14638.app171839;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of the station that plays a stream from its SHOUTcast-style status page
 * 7.html, whose body is "CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE".
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public interface DownloadCallback {
        void onResult(DownloadResult result);

        /** code is -1 when the status page could not be read, -3 when it is not one. */
        void onError(String url, int code);
    }

    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadCallback callback;
    private String streamUri;

    public RemoteTrackInfoTask(DownloadCallback callback) {
        this.callback = callback;
    }

    /** The DownloadResult, or the error code. */
    @Override
    protected Object doInBackground(String... params) {
        streamUri = params[0];
        String page;
        try {
            page = readStatusPage(new URL(new URL(streamUri), "/7.html"));
        } catch (IOException e) {
            return ERROR_UNREADABLE;
        }
        DownloadResult result = parse(page);
        return result != null ? result : ERROR_NOT_STATUS_PAGE;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof DownloadResult) {
            callback.onResult((DownloadResult) result);
        } else {
            callback.onError(streamUri, (Integer) result);
            // The screen still opens its dialog, without the station's status.
            callback.onResult(DownloadResult.empty());
        }
    }

    private static String readStatusPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // SHOUTcast servers answer a client without a browser's name with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Null when the page is not a status page. */
    private static DownloadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) return null;
        // The song title is last and may hold commas.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) return null;
        DownloadResult result = new DownloadResult(fields[6].trim());
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }
}
