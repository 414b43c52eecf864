package com.ixlerel.dev14638.app171839;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads over HTTP into a file.
 */
public final class Downloads {
    public interface DownloadCallback {
        void setTotalBytes(long totalBytes);

        /** Told the bytes read so far after each read; returns true to stop the download. */
        boolean onProgress(long bytes);

        int getBufferSize();
    }

    /**
     * Returns normally when the file is complete or the callback stopped the download; a stopped
     * or failed download leaves no file. Throws an IOException with a message for an HTTP error
     * or an unacceptable content type.
     */
    public static void download(String from, File to, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            if ((type != null) && (unacceptableMimeTypes != null) &&
                    unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + from);
            }
            callback.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            boolean complete = false;
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long bytes = 0;
                boolean stopped = false;
                int count;
                while ((!stopped) && ((count = in.read(buffer)) > 0)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    stopped = callback.onProgress(bytes);
                }
                complete = !stopped;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
