/*
 * Runs queued file downloads on an IntentService worker thread and reports each stage as an
 * in-process broadcast. onHandleIntent reads the request extras, then downloadFile resolves the
 * destination, holds a Wi-Fi lock and hands the transfer to DownloadUtils with a progress
 * listener. The broadcast helpers send DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each
 * carrying the request's extras. Cancels arrive through onStartCommand on the main thread, which
 * sets volatile flags on the service and on the current notifier for the worker to read.
 * broadcastManager is set in onCreate, which runs before any intent is delivered.
 */
package com.beltenor.roro;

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

public class FileDownloader extends IntentService {
    /**
     * Asks the service to stop the current download instead of starting one; onStartCommand
     * decides whether the cancel applies.
     */
    public static final String ACTION_CANCEL = "com.beltenor.roro.FileDownloader.action.CANCEL";

    /**
     * Broadcast actions, delivered only inside this process through LocalBroadcastManager.
     */
    private static final String BROADCAST_DOWNLOADING = "com.beltenor.roro.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.beltenor.roro.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.beltenor.roro.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.beltenor.roro.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.beltenor.roro.FileDownloader.broadcast.ERROR";

    /**
     * Extra keys used both in requests and in broadcasts, since each broadcast copies the
     * request's extras and then adds its own.
     */
    public static final String EXTRA_FROM_URI = "com.beltenor.roro.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.beltenor.roro.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.beltenor.roro.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.beltenor.roro.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.beltenor.roro.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.beltenor.roro.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.beltenor.roro.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.beltenor.roro.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.beltenor.roro.extra.TOTAL_BYTES";

    /**
     * Describe the request being handled now; onStartCommand reads them on the main thread to
     * decide whether a cancel applies to it.
     */
    private volatile String downloadUri;
    private volatile long downloadTimestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked once downloadFile returns.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the local file, or null when an argument is null or the transfer throws an
     * IOException, in which case ERROR has already been sent. With overwrite off and the target
     * present, it returns the existing file without any network access, so the caller still
     * broadcasts DOWNLOADED. An IllegalArgumentException for an unguessable file name is not
     * caught here.
     */
    private File downloadFile(String uri, String dstFilePath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File localFile = null;
        if ((uri == null) || (dstFilePath == null)) {
            return null;
        }

        File dstFile = new File(dstFilePath);
        // A directory destination gets a file name guessed from the URI: a URI ending in
        // /files/report.pdf is saved as report.pdf inside that directory.
        if (dstFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dstFile = new File(dstFile, fileName);
        }

        if (!overwrite && dstFile.exists()) {
            return dstFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);
                // If acquiring is unsupported, the exception is only printed and the download runs
                // without the lock.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uex) {
                    uex.printStackTrace();
                }
            }

            broadcastDownloading(uri, dstFile.getAbsolutePath(), intent);

            // Each download gets a fresh notifier holding a copy of the request intent. It is
            // stored in the volatile field so the main thread can flag the notifier in use.
            progressNotifier = new DownloadProgressNotifier(uri, new Intent(intent));
            DownloadUtils.downloadFile(uri, dstFile, acceptHeader,
                    unacceptableMimeTypes, progressNotifier);
            localFile = dstFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(uri, ex.getMessage(), intent);
        } finally {
            // The lock is released whether the transfer succeeds, throws an IOException or throws
            // anything else.
            if ((wifiLock != null) && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return localFile;
    }

    volatile DownloadProgressNotifier progressNotifier;

    /**
     * Progress listener handed to DownloadUtils. It broadcasts progress and reports its own
     * volatile cancelled flag, which onStartCommand and onDestroy set from the main thread.
     */
    final class DownloadProgressNotifier implements DownloadUtils.ProgressListener {
        private String uri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent intent;

        DownloadProgressNotifier(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(uri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            // totalBytes stays 0 until this is called, and both PROGRESS broadcasts and
            // getChunkSize use whatever value it holds at the time.
            this.totalBytes = bytes;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }
    }

    /**
     * Each helper builds a fresh intent and copies the request extras when a request is given. It
     * adds its own keys after that, so they replace any request extra of the same name.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
            Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper needs this, and onCreate runs before onStartCommand or
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a running transfer when the service is being torn down.
        cancelled = true;
        if (progressNotifier != null) {
            progressNotifier.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand: it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // downloadTimestamp defaults to 0, and a 0 here lets any cancel timestamp match.
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        downloadTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is replaced unless the request turns
        // this off.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Both values are required; the ERROR broadcast sent here may carry a null URI.
        if ((downloadUri == null) || (toPath == null)) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(downloadUri, toPath, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);
        // A cancel takes precedence: even when downloadFile returned a file, only CANCELLED is
        // sent.
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
            return;
        }
        // Null here means the transfer failed and downloadFile has already sent ERROR.
        if (downloadedFile != null) {
            broadcastDownloaded(downloadUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String uriToCancel = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side matches. Otherwise the cancel must be at least
                // as new as the download: a download stamped 1000 is cancelled by 1000 or 1200 but
                // not by 900.
                boolean timestampMatched = (timestamp == 0) || (downloadTimestamp == 0) ||
                        (timestamp >= downloadTimestamp);
                // A null URI cancels whatever is running and an empty one cancels nothing. Any
                // other URI must equal the current download's URI.
                if ((uriToCancel == null) || ((uriToCancel.length() > 0) &&
                        uriToCancel.equals(downloadUri) &&
                        timestampMatched)) {
                    // This runs on the main thread while the download runs on the worker thread,
                    // which is why these fields are volatile. The worker broadcasts CANCELLED once
                    // the transfer has stopped.
                    cancelled = true;
                    if (progressNotifier != null) {
                        progressNotifier.cancelled = true;
                    }
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is then queued for the worker thread by the
        // IntentService base.
        return super.onStartCommand(intent, flags, startId);
    }
}
