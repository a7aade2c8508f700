/*
 * Mutable entry of an AudioCacheMap that defaults to no file, READY, zero progress and not
 * downloaded.
 */
package com.nordadex.murotaljuz30;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache folder and its download state.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    Status status = Status.READY;
    int progress;
    boolean downloaded;

    /**
     * A new object on each call, so changing it never alters another caller's default.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
