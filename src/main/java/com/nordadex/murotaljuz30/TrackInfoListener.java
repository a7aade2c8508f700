/*
 * Callback that receives the tags read for a track.
 */
package com.nordadex.murotaljuz30;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
