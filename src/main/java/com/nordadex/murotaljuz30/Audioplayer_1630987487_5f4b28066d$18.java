package com.nordadex.murotaljuz30;

/**
 * Fallback when no track info is available: only title and url come from the item.
 */
final class Audioplayer_1630987487_5f4b28066d$18 implements Runnable {
    final Audioplayer_1630987487_5f4b28066d activity;
    final AudioItem item;

    Audioplayer_1630987487_5f4b28066d$18(Audioplayer_1630987487_5f4b28066d audioplayer_1630987487_5f4b28066d, AudioItem audioItem) {
        this.activity = audioplayer_1630987487_5f4b28066d;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1630987487_5f4b28066d.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audioplayer_1630987487_5f4b28066d.access$5100(this.activity);
        this.activity.infoLoaded = true;
        Audioplayer_1630987487_5f4b28066d.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
