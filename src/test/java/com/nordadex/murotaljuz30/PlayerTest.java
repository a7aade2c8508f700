/*
 * Runs the launcher activity end to end against a loopback server that holds only two small track
 * files. setUp clears the static current playlist and AudioService's loaded playlist, gives every
 * MediaPlayer source a 1000 ms length and binds the cache service through Host. Each test builds
 * the activity, lets Host run the services it starts, lays out the track list so its rows exist,
 * and then taps or long-presses rows and awaits the result. Together the tests cover a first start
 * and a restart, playback from the cache followed by the next track, a failed fetch, and the track
 * info dialog.
 */
package com.nordadex.murotaljuz30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The launcher activity as Robolectric builds it from the manifest, with the host's part done. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * JUnit makes a new instance per test, so each test gets a new Host and with it a fresh
     * LocalBroadcastManager.
     */
    private final Host host = new Host();
    /**
     * Only the first two tracks' paths are served; every other request gets 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Both are static, so they are cleared to make each test start as a new process would.
        Audioplayer_1630987487_5f4b28066d_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        files.put("/juz30/078.mp3", "an-naba".getBytes());
        files.put("/juz30/079.mp3", "an-naziat".getBytes());
        server = Host.serve(Uri.parse(host.app.getString(R.string.playlist_folder)).getPort(), files);
        // MediaInfo(1000, 0) gives every data source a 1000 ms length and no preparation delay, so
        // a track ends 1000 ms of looper time after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Bound before any activity exists, so the activity's bind reaches this instance, which
        // the tests then ask about cached files.
        cache = host.cacheService();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once so the next test can bind the same port.
        server.stop(0);
    }

    private ActivityController<Audioplayer_1630987487_5f4b28066d> start() {
        // setup() takes the activity through create, start, resume and visible; host.run then
        // delivers the services it started and the broadcasts they send back.
        ActivityController<Audioplayer_1630987487_5f4b28066d> controller =
                Robolectric.buildActivity(Audioplayer_1630987487_5f4b28066d.class).setup();
        host.run();
        return controller;
    }

    private static RecyclerView tracks(Audioplayer_1630987487_5f4b28066d activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // RecyclerView creates no row views until it is measured and laid out, and only rows that
        // fit in the 1000 by 2000 pixel frame exist to be tapped.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row view is taken to be a TextView, and only rows laid out in the frame are
            // read, not every adapter item.
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    @Test
    public void startShowsTheTracksExpandedOnceThenLoaded() {
        // The expected rows are the resource titles in order, both after the first start and after
        // the restart.
        List<String> titles = List.of(host.app.getResources().getStringArray(R.array.track_titles));
        ActivityController<Audioplayer_1630987487_5f4b28066d> first = start();
        assertEquals(titles, rows(tracks(first.get())));
        // The first start saved its playlist to this file, which the restart below then reads.
        assertTrue(host.app.getFileStreamPath(Audioplayer_1630987487_5f4b28066d.PLAYLIST_FILE).exists());
        first.destroy();

        // A new process: no current playlist; the saved one is loaded.
        Audioplayer_1630987487_5f4b28066d_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(titles, rows(tracks(start().get())));
        // FRESH is the stored status after the saved file was loaded.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1630987487_5f4b28066d_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aTapPlaysTheCachedFileAndGoesOnWithTheNextTrack() throws Exception {
        // A first start and destroy leave a saved playlist, and clearing the static playlist makes
        // the second start load it, as after a restart.
        start().destroy();
        Audioplayer_1630987487_5f4b28066d_PlaylistManager.setCurrentPlaylist(null);
        RecyclerView list = tracks(start().get());
        String url = Audioplayer_1630987487_5f4b28066d_PlaylistManager.getCurrentPlaylist().tracks.get(0).url;

        // Tapping the first row must lead to the track being cached and played; await runs the
        // host until AudioService has a player.
        list.getChildAt(0).performClick();
        host.await(() -> host.player() != null);

        assertTrue(cache.isCached(url));
        // The player's source is the cached file path, not the remote url.
        assertEquals(DataSource.toDataSource(cache.getFilePath(url)), shadowOf(host.player()).getDataSource());
        assertTrue(host.player().isPlaying());
        // 1500 ms of looper time passes the 1000 ms length set in setUp, so the first track
        // completes; the next track's source is expected to be its remote url.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        String next = Audioplayer_1630987487_5f4b28066d_PlaylistManager.getCurrentPlaylist().tracks.get(1).url;
        assertEquals(DataSource.toDataSource(next), shadowOf(host.player()).getDataSource());
    }

    @Test
    public void aFailedFetchShowsItsMessage() throws Exception {
        Audioplayer_1630987487_5f4b28066d activity = start().get();
        // The fifth row is tapped because its file is not served, so the fetch gets a 404 whose
        // message must reach both lastErrorMessage and a toast.
        tracks(activity).getChildAt(4).performClick();
        host.await(() -> activity.lastErrorMessage != null);

        assertTrue(activity.lastErrorMessage.contains("404"));
        assertEquals(activity.lastErrorMessage, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {
        Audioplayer_1630987487_5f4b28066d activity = start().get();
        RecyclerView list = tracks(activity);
        List<AudioItem> items = Audioplayer_1630987487_5f4b28066d_PlaylistManager.getCurrentPlaylist().tracks;
        // Both tracks are fetched into the cache first, because the metadata below is keyed by the
        // cached file paths.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        host.await(() -> cache.isCached(items.get(0).url) && cache.isCached(items.get(1).url));
        String path = cache.getFilePath(items.get(0).url);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Recitation");
        // Reading the second track's cached file is made to throw, to reach the failure path at
        // the end.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getFilePath(items.get(1).url)),
                new IllegalArgumentException("unreadable"));

        // A cached track: its tags.
        list.getChildAt(0).performLongClick();
        // A progress dialog shows first; await then runs the host until the activity sets
        // infoLoaded.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await(() -> activity.infoLoaded);
        // Tags that were not registered appear as empty strings in the track_info text; only
        // artist and genre are set for this file.
        assertEquals(activity.getString(R.string.track_info, "Reciter", "", "Recitation", "", items.get(0).url), message());
        assertEquals(items.get(0).title, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        // A track that is not cached: title and url only.
        list.getChildAt(2).performLongClick();
        host.await(() -> activity.infoLoaded);
        // Every tag is empty for a track that was never fetched, leaving only the url in the text.
        assertEquals(activity.getString(R.string.track_info, "", "", "", "", items.get(2).url), message());

        // Reading fails: the toast.
        list.getChildAt(1).performLongClick();
        // This case awaits the toast instead of infoLoaded, since a failed read ends with the
        // unable_to_get_track_info message.
        host.await(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String message() {
        // Takes the most recent dialog shown and casts it to AlertDialog, so it must be called
        // after the info dialog has replaced the progress dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }
}
