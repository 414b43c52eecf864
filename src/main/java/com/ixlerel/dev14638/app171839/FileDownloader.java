/*
 * Runs download requests one at a time on the IntentService worker thread, reporting each through
 * local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that repeat the request's
 * extras. onStartCommand runs on the main thread and handles CANCEL intents at once. A cancel that
 * matches the running download sets the cancelled flags, which the progress listener hands back to
 * Downloads.download from onProgress. Any other cancel is stored in queuedCancels and checked when
 * onHandleIntent reaches that request. fromUri, timestamp and cancelled are volatile because both
 * threads read and write them, and onCreate must set broadcastManager before any broadcast is
 * sent.
 */
package com.ixlerel.dev14638.app171839;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} that downloads a file and reports its state
 * through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Source URI and TIMESTAMP extra of the request onHandleIntent is running; onStartCommand
     * compares incoming cancels against these two values.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and reset at the start of each request; after
     * downloadFile returns, it decides between CANCELLED and DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Cancel times of queued downloads by FROM_URI: onStartCommand records a cancel that does not
     * match the running download, and onHandleIntent skips the queued request it names.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * Listener of the current download, replaced for each download and kept so a cancel or
     * onDestroy can flag it.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file, or null when from or to is null or the download threw
     * IOException, in which case ERROR has already been broadcast. When to is a directory, the
     * file name is guessed from the URL: to=/sdcard/dl with a URL ending in report.pdf gives
     * /sdcard/dl/report.pdf.
     */
    private File downloadFile(
            String from, String to, String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent origin) {
        File destFile = null;
        if (from != null && to != null) {
            File f = new File(to);
            if (f.isDirectory()) {
                String filename = URLUtil.guessFileName(from, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                f = new File(f, filename);
            }
            // With overwrite false, an existing file is returned as is, with no network access and
            // no DOWNLOADING broadcast.
            if (overwrite || !f.exists()) {
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so a single release frees the lock however many
                        // times acquire ran.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged, and the download goes on without
                            // the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    final String destPath = f.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (origin != null) {
                        intent.putExtras(origin.getExtras());
                    }
                    intent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", from);
                    intent.putExtra("com.ixlerel.dev14638.app171839.extra.TO_PATH", destPath);
                    broadcastManager.sendBroadcast(intent);
                    // A new listener for each download; it gets a copy of the origin intent so
                    // PROGRESS broadcasts carry its extras.
                    progressListener = new DownloadProgressListener(from, new Intent(origin));
                    Downloads.download(from, f, acceptHeader, unacceptableMimeTypes, progressListener);
                    // Reached only when download returns without throwing; onHandleIntent still
                    // checks cancelled before treating the file as downloaded.
                    destFile = f;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(from, e.getMessage(), origin);
                } finally {
                    // Runs whether the download succeeded or threw, so the lock is always released
                    // once the download attempt ends.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                destFile = f; // return File if it was already downloaded
            }
        }

        return destFile;
    }

    private void broadcastCancelled(String from, Intent origin) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origin != null) {
            intent.putExtras(origin.getExtras());
        }
        intent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", from);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String from, String errorMsg, Intent origin) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origin != null) {
            // Copies every extra of origin first, so the FROM_URI and ERROR_MESSAGE values set
            // next replace any keys with the same names.
            intent.putExtras(origin);
        }
        intent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", from);
        intent.putExtra("com.ixlerel.dev14638.app171839.extra.ERROR_MESSAGE", errorMsg);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so the download in progress sees the
        // cancel at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still pass through the queue after onStartCommand has acted on them, so
        // they are dropped here.
        if ("com.ixlerel.dev14638.app171839.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return; // cancellation is handled in onStartCommand
        }
        // Reset for each request so that a cancel aimed at an earlier download does not carry
        // over.
        cancelled = false;
        fromUri = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev14638.app171839.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev14638.app171839.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev14638.app171839.extra.OVERWRITE", true);

        // Removing the entry consumes the queued cancel, so it affects only one request. The
        // cancel applies unless both times are nonzero and the cancel is older: a cancel at 100
        // against a request timestamp of 200 is ignored and the file downloads, while a cancel at
        // 300, or a zero on either side, cancels it.
        Long cancelTime = (fromUri != null) ? queuedCancels.remove(fromUri) : null;
        if (cancelTime != null && !(cancelTime != 0 && timestamp != 0 && cancelTime < timestamp)) {
            broadcastCancelled(fromUri, intent); // cancelled while it waited in the queue
        } else if (fromUri != null && toPath != null) {
            final File destFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before destFile, so a stopped download reports CANCELLED rather than
            // DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (destFile != null) {
                final String destPath = destFile.getAbsolutePath();
                Intent i = new Intent();
                i.setAction("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    i.putExtras(intent.getExtras());
                }
                i.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", fromUri);
                i.putExtra("com.ixlerel.dev14638.app171839.extra.TO_PATH", destPath);
                broadcastManager.sendBroadcast(i);
            }
        } else {
            // Reached when FROM_URI or TO_PATH is missing; fromUri may be null in this broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev14638.app171839.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ixlerel.dev14638.app171839.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                boolean matched = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
                // A null FROM_URI cancels whatever is running; a non-empty one must equal the
                // running URI and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matched)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The running download reports CANCELLED once, when it has stopped; the queued
                    // downloads behind it still run.
                } else if (fromUri.length() > 0) {
                    queuedCancels.put(fromUri, timestamp);
                }
            }
        }
        // CANCEL intents are passed on too, so they reach onHandleIntent, which returns early for
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback given to Downloads.download: it stores the total size, broadcasts PROGRESS and
     * returns the cancel flag on each progress step.
     */
    final class DownloadProgressListener implements Downloads.DownloadCallback {
        private long totalBytes;
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // Returns true once cancelled; from then on no more PROGRESS broadcasts are sent.
            return cancelled;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev14638.app171839.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.ixlerel.dev14638.app171839.extra.FROM_URI", fromUri);
            intent.putExtra("com.ixlerel.dev14638.app171839.extra.PROGRESS_BYTES", progressBytes);
            intent.putExtra("com.ixlerel.dev14638.app171839.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but at least 2097152 bytes: a 100,000,000-byte
            // total gives 5,000,000, while a 10,000,000-byte total, or 0 before setTotalBytes is
            // called, gives 2097152.
            return Math.max((int) (totalBytes * 0.05d), 2097152);
        }
    }
}
