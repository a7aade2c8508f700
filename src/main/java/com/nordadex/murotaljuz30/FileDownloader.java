/*
 * An IntentService that downloads one URL per queued intent into a file or directory and reports
 * each stage as a local broadcast. onHandleIntent reads the extras on the worker thread,
 * downloadFile holds a Wi-Fi lock while DownloadHelper fetches the data, and a DownloadCallback
 * turns progress reports into PROGRESS broadcasts. CANCEL intents are acted on in onStartCommand
 * on the main thread, which compares them with the running job's sourceUri and timestamp and
 * raises the cancelled flags that the callback and onHandleIntent check. Broadcasts carry the
 * starting intent's extras so receivers can tell jobs apart.
 */
package com.nordadex.murotaljuz30;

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
     * Raised by a matching CANCEL or by onDestroy and never cleared in this class; volatile
     * because the main thread writes it while the worker thread reads it.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the job now running, written by onHandleIntent on the worker thread and
     * read by onStartCommand to match CANCEL requests; a timestamp of 0 means none was given.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    DownloadCallback downloadCallback;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when fromUri or toPath is null, or when an IOException occurred (an ERROR
     * broadcast is sent then). Otherwise returns the target file. With overwrite false, an
     * existing file is returned without downloading. A directory in toPath gets a file name
     * guessed from the URL.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            // A URL ending in /001.mp3 gives the name 001.mp3 inside the directory; the exception
            // below is not caught by onHandleIntent.
            if (file.isDirectory()) {
                String guessFileName = URLUtil.guessFileName(fromUri, null, null);
                if (guessFileName == null) {
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, guessFileName);
            }
            // Returning an existing file here still leads onHandleIntent to broadcast DOWNLOADED
            // for it.
            if (overwrite || !file.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
                        "AppBuilder-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block frees
                        // it however often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e1) {
                            e1.printStackTrace();
                        }
                    }
                    String absolutePath = file.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.nordadex.murotaljuz30.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The starting intent's extras go in first, so the FROM_URI and TO_PATH
                        // put after them override any values it carried.
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra("com.nordadex.murotaljuz30.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.nordadex.murotaljuz30.extra.TO_PATH",
                            absolutePath);
                    this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    // The callback gets a copy of the starting intent so its PROGRESS broadcasts
                    // carry the same extras.
                    this.downloadCallback = new DownloadCallback(fromUri, new Intent(intent));
                    DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.downloadCallback);
                    return file;
                } catch (IOException e) {
                    e.printStackTrace();
                    // After the ERROR broadcast, null falls through to the caller, so
                    // onHandleIntent sends no DOWNLOADED broadcast.
                    this.broadcastError(fromUri, e.getMessage(), intent);
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return file;
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nordadex.murotaljuz30.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra("com.nordadex.murotaljuz30.extra.FROM_URI", fromUri);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nordadex.murotaljuz30.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra("com.nordadex.murotaljuz30.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.nordadex.murotaljuz30.extra.ERROR_MESSAGE", errorMessage);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // Marking both flags makes the next onProgress call return true and makes onHandleIntent
        // report CANCELLED rather than DOWNLOADED.
        this.cancelled = true;
        if (this.downloadCallback != null) {
            this.downloadCallback.cancelled = true;
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        // IntentService still queues CANCEL intents for the worker thread, so they are skipped
        // here.
        if ("com.nordadex.murotaljuz30.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // handled in onStartCommand
            return;
        }
        this.sourceUri = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.nordadex.murotaljuz30.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.nordadex.murotaljuz30.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.nordadex.murotaljuz30.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.nordadex.murotaljuz30.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an intent without the extra downloads again.
        boolean overwrite = intent.getBooleanExtra("com.nordadex.murotaljuz30.extra.OVERWRITE", true);
        if (this.sourceUri == null || toPath == null) {
            this.broadcastError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = this.downloadFile(this.sourceUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);
        // Cancellation is checked before the result, so a cancelled job sends CANCELLED and no
        // DOWNLOADED even when a file was returned.
        if (this.cancelled) {
            this.broadcastCancelled(this.sourceUri, intent);
        } else if (file != null) {
            String absolutePath = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.nordadex.murotaljuz30.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.nordadex.murotaljuz30.extra.FROM_URI", this.sourceUri);
            broadcastIntent.putExtra("com.nordadex.murotaljuz30.extra.TO_PATH", absolutePath);
            this.localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean matches = true;
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals("com.nordadex.murotaljuz30.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.nordadex.murotaljuz30.extra.TIMESTAMP", 0L);
                // A CANCEL matches in time when either timestamp is 0 or it is not older than the
                // running job; e.g. a job started with timestamp 1000 is cancelled by a request
                // with 1000 or 1200 but not by one with 900.
                if (timestamp == 0L || this.timestamp == 0L
                        || timestamp >= this.timestamp) {
                    matches = true;
                } else {
                    matches = false;
                }
                // A CANCEL without FROM_URI stops whatever is running; otherwise its URI must be
                // non-empty, equal the running sourceUri and match in time, or the request is
                // ignored.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri)
                        && matches)) {
                    this.cancelled = true;
                    if (this.downloadCallback != null) {
                        this.downloadCallback.cancelled = true;
                    }
                    this.broadcastCancelled(this.sourceUri, intent);
                    this.stopSelf();
                }
            }
        }
        // The CANCEL intent is still passed on, so IntentService queues it like any other and
        // onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives progress from DownloadHelper for one download and turns it into PROGRESS broadcasts
     * until cancelled is set.
     */
    final class DownloadCallback implements DownloadHelper.ProgressListener {
        boolean cancelled;
        private Intent extras;
        private String fromUri;
        private long totalBytes;

        DownloadCallback(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.extras = intent;
        }

        // Report progress every 5% of the total size, but at least every 2 MB.
        @Override
        public final int getProgressStepBytes() {
            // E.g. 100 MB (104857600 bytes) gives steps of 5242880 bytes, while 10 MB gives
            // 524288, raised to the floor of 2097152; before setTotalBytes is called totalBytes is
            // 0, so the step is 2 MB.
            return Math.max((int) (this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!this.cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.nordadex.murotaljuz30.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.extras != null) {
                    broadcastIntent.putExtras(this.extras.getExtras());
                }
                broadcastIntent.putExtra("com.nordadex.murotaljuz30.extra.FROM_URI", this.fromUri);
                broadcastIntent.putExtra("com.nordadex.murotaljuz30.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.nordadex.murotaljuz30.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            // Returns the cancelled flag, so the caller learns of a cancel at the next progress
            // report; no broadcast is sent once cancelled.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
