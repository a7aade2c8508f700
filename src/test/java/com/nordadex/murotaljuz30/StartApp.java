/*
 * Runs the app once under Robolectric and prints what happens instead of asserting it. Every file
 * named in track_files is served with a small text body on the playlist folder's port, every
 * source reports a 60000 ms length, and the cache service is bound before the launcher activity
 * starts. The run prints the title and rows, taps the first track and reports whether AudioService
 * plays its cached file, and long-presses the track with an artist tag registered to print the
 * info dialog. It then advances the looper past the track's end and prints the url AudioService
 * moved on to.
 */
package com.nordadex.murotaljuz30;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app here: the launcher activity in Robolectric, with Host doing Android's part. The
 * track folder is served from this machine; the device plays any file and reads fixed tags.
 * Prints the screen, then taps the first track, long-presses it and lets it end.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Map<String, byte[]> files = new HashMap<>();
        for (String file : host.app.getResources().getStringArray(R.array.track_files)) {
            // Each body is distinct text, so each cached file differs from the others.
            files.put("/juz30/" + file, ("recitation " + file).getBytes());
        }
        HttpServer server = Host.serve(Uri.parse(host.app.getString(R.string.playlist_folder)).getPort(), files);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheService cache = host.cacheService();

        Audioplayer_1630987487_5f4b28066d activity = Robolectric.setupActivity(Audioplayer_1630987487_5f4b28066d.class);
        // Delivers the services the activity started and their broadcasts before the list is read.
        host.run();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // Laying the list out creates the row views that are printed and tapped.
        list.layout(0, 0, 1000, 2000);
        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("   " + ((TextView) list.getChildAt(i)).getText());
        }

        list.getChildAt(0).performClick();
        String url = Audioplayer_1630987487_5f4b28066d_PlaylistManager.getCurrentPlaylist().tracks.get(0).url;
        host.await(() -> host.player() != null);
        // The player's source is compared with the cached path, and the result is printed instead
        // of failing.
        boolean thatFile = shadowOf(host.player()).getDataSource().equals(DataSource.toDataSource(cache.getFilePath(url)));
        System.out.println("== tap: " + url + " cached at " + cache.getFilePath(url) + "; AudioService playing "
                + (thatFile ? "that file: " : "another file: ") + host.player().isPlaying());

        // The artist tag is keyed by the cached path, so it appears in the dialog only if the
        // player's file is that cached file.
        ShadowMediaMetadataRetriever.addMetadata(cache.getFilePath(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        list.getChildAt(0).performLongClick();
        host.await(() -> activity.infoLoaded);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("== long press: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());

        String next = Audioplayer_1630987487_5f4b28066d_PlaylistManager.getCurrentPlaylist().tracks.get(1).url;
        // 61 s of looper time passes the 60000 ms length set above, so the first track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        System.out.println("== the track ends: AudioService goes on with "
                + (shadowOf(host.player()).getDataSource().equals(DataSource.toDataSource(next)) ? next : "nothing"));
        server.stop(0);
    }
}
