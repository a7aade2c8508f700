/*
 * Plays one local file at a time with a single MediaPlayer. When a track completes, the service
 * looks up the finished track's url in the static playlist and starts the track after it. The
 * playlist is replaced through the static hooks and read once into a local per completion, so a
 * swap during the scan does not affect the loop. play always releases the previous player first.
 * When no next track is found, because the finished track is last or not in the list, the service
 * stops itself.
 */
package com.nordadex.murotaljuz30;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the file handed in TO_PATH (the track FROM_URI) with MediaPlayer; when a track ends, goes
 * on with the next track of the playlist that the playlist managers last loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    /**
     * Volatile because the hooks may set it from a thread other than the one running onCompletion.
     */
    private static volatile Playlist playlist;
    private MediaPlayer player;
    private String playingUrl;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** The expansion replaces the playlist that it was built from. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            play(intent.getStringExtra("com.nordadex.murotaljuz30.extra.FROM_URI"),
                    intent.getStringExtra("com.nordadex.murotaljuz30.extra.TO_PATH"));
        }
        return START_NOT_STICKY;
    }

    private void play(String url, String path) {
        if (player != null) {
            player.release();
        }
        playingUrl = url;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist current = playlist;
        // i + 1 < size stops before the last track, so a match always has a successor; e.g. with 3
        // tracks, only indices 0 and 1 are compared.
        for (int i = 0; current != null && i + 1 < current.tracks.size(); i++) {
            if (current.tracks.get(i).url.equals(playingUrl)) {
                AudioItem next = current.tracks.get(i + 1);
                play(next.url, next.url);
                return;
            }
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
