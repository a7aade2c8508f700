/*
 * Contract for a keyed audio cache: query cached state and file paths, start downloads, and report
 * status changes.
 */
package com.nordadex.murotaljuz30;

public interface AudioCacheInterface {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean isCached(String key);

    String getFilePath(String key);

    boolean downloadItem(String fromUri);
}
