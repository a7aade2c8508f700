/*
 * Holds three tag strings that are never null, so callers can use them without null checks.
 */
package com.nordadex.murotaljuz30;

/**
 * Tags read from a cached track; an absent tag is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }
}
