/*
 * Immutable track record: the player screen shows title and fetches by url, and AudioService
 * matches url to find the next track.
 */
package com.nordadex.murotaljuz30;

/**
 * One track of a playlist.
 */
public class AudioItem {
    final String title;
    final String url;
    final String description;
    final String type;

    AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
