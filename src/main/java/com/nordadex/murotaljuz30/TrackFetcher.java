/*
 * Gets a local file for an AudioItem, either straight from the cache or by starting a cache
 * download and waiting for its broadcast. On a cache hit whose file still exists, fetch answers at
 * once, before it returns. Otherwise it registers a receiver with LocalBroadcastManager that
 * listens for cache results for this one URL, answers, and then unregisters itself. If the cache
 * refuses to start the download, the receiver is removed and the error is given at once.
 */
package com.nordadex.murotaljuz30;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Brings a track into the audio cache and answers once, on the main thread: success with the
 * local file, or an error with code -1 (the download was refused), -2 (cancelled) or -3 (failed).
 */
final class TrackFetcher {
    interface Callback {
        void onSuccess(FetchResult result);

        void onError(String message, int code);
    }

    private static final String BROADCAST = "com.nordadex.murotaljuz30.AudioCache.broadcast.";
    private static final String EXTRA = "com.nordadex.murotaljuz30.extra.";

    private TrackFetcher() {
    }

    static void fetch(Context context, AudioCacheInterface cache, AudioItem item, final Callback callback) {
        final String url = item.url;
        // Both checks are needed: an entry can say cached while its file is gone, and that case
        // falls through to a new download.
        if (cache.isCached(url) && new File(cache.getFilePath(url)).exists()) {
            callback.onSuccess(new FetchResult(url, cache.getFilePath(url)));
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // ERROR and STATUS_CHANGE name the track in the FILE extra; DOWNLOADED and
                // ALREADY_IN_CACHE name it in FROM_URI.
                boolean byFile = action.endsWith(".ERROR") || action.endsWith(".STATUS_CHANGE");
                // Every fetch's receiver hears every cache broadcast, so broadcasts for other URLs
                // are ignored here.
                if (!url.equals(intent.getStringExtra(EXTRA + (byFile ? "FILE" : "FROM_URI")))) {
                    return;
                }
                if (action.endsWith(".ERROR")) {
                    callback.onError(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -3);
                } else if (!byFile) {
                    // DOWNLOADED and ALREADY_IN_CACHE both mean the file is ready at TO_PATH.
                    callback.onSuccess(new FetchResult(url, intent.getStringExtra(EXTRA + "TO_PATH")));
                } else if (CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                    callback.onError(null, -2);
                } else {
                    // Any other status change, such as QUEUED or DOWNLOADING, leaves the receiver
                    // registered to wait for the outcome.
                    return;
                }
                // Reached only after a callback has run, so each fetch answers at most once
                // through this receiver.
                broadcastManager.unregisterReceiver(this);
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        // An intent filter must list every category an intent carries, so this lets broadcasts
        // that carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before downloadItem is called, so no result of this download is broadcast
        // before the receiver can hear it.
        broadcastManager.registerReceiver(receiver, filter);
        // false means the download was not started. The receiver is removed so it stops hearing
        // cache broadcasts, and then -1 is reported.
        if (!cache.downloadItem(url)) {
            broadcastManager.unregisterReceiver(receiver);
            callback.onError(context.getString(R.string.no_network), -1);
        }
    }
}
