package com.nordadex.murotaljuz30;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1630987487_5f4b28066d$19 implements Runnable {
    final Audioplayer_1630987487_5f4b28066d activity;

    Audioplayer_1630987487_5f4b28066d$19(Audioplayer_1630987487_5f4b28066d audioplayer_1630987487_5f4b28066d) {
        this.activity = audioplayer_1630987487_5f4b28066d;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
