package com.nordadex.murotaljuz30;

/**
 * Forwards a fetch result for one item back to the activity.
 */
final class Audioplayer_1630987487_5f4b28066d$16 implements TrackFetcher.Callback {
    final Audioplayer_1630987487_5f4b28066d activity;
    final AudioItem item;

    Audioplayer_1630987487_5f4b28066d$16(Audioplayer_1630987487_5f4b28066d audioplayer_1630987487_5f4b28066d, AudioItem audioItem) {
        this.activity = audioplayer_1630987487_5f4b28066d;
        this.item = audioItem;
    }

    @Override
    public final void onSuccess(FetchResult result) {
        Audioplayer_1630987487_5f4b28066d.access$3300(this.activity, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep their message; other errors are dropped silently.
        if (code == -3 || code == -1) {
            this.activity.lastErrorMessage = message;
        }
    }
}
