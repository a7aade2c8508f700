package com.nordadex.murotaljuz30;

/**
 * Fills the activity's info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1630987487_5f4b28066d$17 implements TrackInfoListener {
    final Audioplayer_1630987487_5f4b28066d activity;
    final AudioItem item;

    Audioplayer_1630987487_5f4b28066d$17(Audioplayer_1630987487_5f4b28066d audioplayer_1630987487_5f4b28066d, AudioItem audioItem) {
        this.activity = audioplayer_1630987487_5f4b28066d;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1630987487_5f4b28066d.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // Null track info leaves artist, album and genre as empty strings, never null.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audioplayer_1630987487_5f4b28066d.access$5100(this.activity);
        // infoLoaded is set before dialog 2 is shown, so the dialog finds every field filled.
        this.activity.infoLoaded = true;
        Audioplayer_1630987487_5f4b28066d.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
