/*
 * Pairs a track's URL with the local file it was cached under; both fields are set once in the
 * constructor.
 */
package com.nordadex.murotaljuz30;

/**
 * A track brought into the audio cache: its URL and its local file.
 */
final class FetchResult {
    final String url;
    final String path;

    FetchResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
