/*
 * Runs the same scenarios against three IntentService playlist managers whose action prefixes,
 * extra prefixes, preference files and static method names differ. A Manager record holds those
 * differences as strings and method references, and the helper methods build each manager's
 * intents and record its broadcasts from them. Each test loops over MANAGERS, delivers intents
 * synchronously through Host, and then checks the recorded broadcast names, their STATUS or
 * PLAYLIST_ID extras, the static current playlist and the status the manager stores in its shared
 * preferences. The scenarios are a save then load, loads that fail, expansion from resource arrays
 * with a save, saving with no playlist, cancellation, and the static status queries.
 */
package com.nordadex.murotaljuz30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The three playlist managers, each through its own intents, broadcasts and stored status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Holds one manager's differences, so every test body stays the same for all three.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        /**
         * Start of the manager's action names: an action is prefix + "action." + name, and a
         * broadcast is prefix + "broadcast." + name.
         */
        final String prefix;
        /**
         * Start of every extra key, used both for the extras put on intents and for those read
         * from broadcasts, for example extra + "FILENAME".
         */
        final String extra;
        /**
         * Name of the SharedPreferences file where the manager keeps its status under the STATUS
         * key; the status-query test writes it directly.
         */
        final String preferences;
        /**
         * Reads the stored status; the third manager calls this readStatus instead of getStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Three predicates in a fixed order, each tested against the stored status: index 0 holds
         * for LOADING or EXPANDING, 1 only for EXPANDING, and 2 for SAVING or EXPANDING, as the
         * last test asserts.
         */
        final List<Predicate<ContextWrapper>> loadingExpandingSaving;
        /**
         * The manager's own load-intent factory; whatever age limit it sets must still admit the
         * two-day-old file in savesAndLoadsAPlaylist.
         */
        final BiFunction<Context, String, Intent> createLoadIntent;

        Manager(Class<? extends IntentService> type, String prefix, String extra, String preferences,
                Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, List<Predicate<ContextWrapper>> loadingExpandingSaving,
                BiFunction<Context, String, Intent> createLoadIntent) {
            this.type = type;
            this.prefix = prefix;
            this.extra = extra;
            this.preferences = preferences;
            this.status = status;
            this.current = current;
            this.setCurrent = setCurrent;
            this.loadingExpandingSaving = loadingExpandingSaving;
            this.createLoadIntent = createLoadIntent;
        }
    }

    /**
     * Each entry pairs a manager class with its own prefix getter, which for the third is
     * getKeyPrefix, and with its own status and busy-state queries.
     */
    private static final List<Manager> MANAGERS = List.of(
            new Manager(Audio373170_PlaylistManager.class, Audio373170_PlaylistManager.getPrefix(),
                    "com.example.murotaljuz30.PlaylistManager.extra.", "com.example.murotaljuz30.Audio373170.PlaylistManager",
                    Audio373170_PlaylistManager::getStatus, Audio373170_PlaylistManager::getCurrentPlaylist,
                    Audio373170_PlaylistManager::setCurrentPlaylist, List.of(Audio373170_PlaylistManager::isLoading,
                    Audio373170_PlaylistManager::isExpanding, Audio373170_PlaylistManager::isBusy),
                    Audio373170_PlaylistManager::createLoadIntent),
            new Manager(Audioplayer_1587192649_5bed28a75c_PlaylistManager.class, Audioplayer_1587192649_5bed28a75c_PlaylistManager.getPrefix(),
                    "com.nordadex.murotaljuz30.PlaylistManager.extra.", "com.nordadex.murotaljuz30.Audioplayer_1587192649_5bed28a75c.PlaylistManager",
                    Audioplayer_1587192649_5bed28a75c_PlaylistManager::getStatus, Audioplayer_1587192649_5bed28a75c_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1587192649_5bed28a75c_PlaylistManager::setCurrentPlaylist, List.of(Audioplayer_1587192649_5bed28a75c_PlaylistManager::isLoading,
                    Audioplayer_1587192649_5bed28a75c_PlaylistManager::isExpanding, Audioplayer_1587192649_5bed28a75c_PlaylistManager::isSaving),
                    Audioplayer_1587192649_5bed28a75c_PlaylistManager::createLoadIntent),
            new Manager(Audioplayer_1630987487_5f4b28066d_PlaylistManager.class, Audioplayer_1630987487_5f4b28066d_PlaylistManager.getKeyPrefix(),
                    "com.example.murotaljuz30.PlaylistManager.extra.", "com.example.murotaljuz30.Audioplayer_1630987487_5f4b28066d.PlaylistManager",
                    Audioplayer_1630987487_5f4b28066d_PlaylistManager::readStatus, Audioplayer_1630987487_5f4b28066d_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1630987487_5f4b28066d_PlaylistManager::setCurrentPlaylist, List.of(Audioplayer_1630987487_5f4b28066d_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1630987487_5f4b28066d_PlaylistManager::isExpanding, Audioplayer_1630987487_5f4b28066d_PlaylistManager::isSavingOrExpanding),
                    Audioplayer_1630987487_5f4b28066d_PlaylistManager::createLoadIntent));

    /**
     * A new Host per test instance, so receivers from earlier tests stay with the old
     * LocalBroadcastManager.
     */
    private final Host host = new Host();

    private List<Intent> record(Manager manager) {
        // Records the five broadcasts a manager can send, all named prefix + "broadcast." + NAME.
        String broadcast = manager.prefix + "broadcast.";
        return host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_SAVED", broadcast + "PLAYLIST_EXPANDED", broadcast + "ERROR");
    }

    private Intent intent(Manager manager, String action, String filename) {
        // An explicit intent to the manager class, which Host.deliver needs; the FILENAME extra is
        // put even when it is null, as for CANCEL.
        return new Intent(manager.prefix + "action." + action, null, host.app, manager.type)
                .putExtra(manager.extra + "FILENAME", filename);
    }

    private static Playlist playlist() {
        // Every field is set and one track is added, so a save and load round trip can compare
        // each value.
        Playlist playlist = new Playlist();
        playlist.playlistId = "juz30";
        playlist.folder = "http://127.0.0.1:8030/juz30";
        playlist.title = "Juz 30";
        playlist.author = "author";
        playlist.description = "description";
        playlist.coverUrl = "cover.png";
        playlist.artist = "artist";
        playlist.category = "category";
        playlist.album = "album";
        playlist.language = "ar";
        playlist.flags = 3;
        playlist.tracks.add(new AudioItem("An-Naba", "http://127.0.0.1:8030/juz30/078.mp3", "Surah 78", "audio"));
        return playlist;
    }

    @Test
    public void savesAndLoadsAPlaylist() {
        for (Manager manager : MANAGERS) {
            List<Intent> broadcasts = record(manager);
            manager.setCurrent.accept(playlist());
            // SAVE writes the current playlist to saved.json in the app's files directory;
            // clearing the current playlist afterwards means a non-null playlist later must have
            // come from the load.
            host.deliver(intent(manager, "SAVE", "saved.json"));
            manager.setCurrent.accept(null);
            File file = host.app.getFileStreamPath("saved.json");
            // Backdates the file by two days: 86400000 ms per day times 2.
            file.setLastModified(System.currentTimeMillis() - 86400000L * 2);
            // With no age limit, a file of any age loads.
            host.deliver(manager.createLoadIntent.apply(host.app, "saved.json"));

            // names() runs the host first so the queued broadcasts arrive; the load's broadcast
            // follows the save's at index 1.
            assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), host.names(broadcasts));
            assertEquals("juz30", broadcasts.get(1).getStringExtra(manager.extra + "PLAYLIST_ID"));
            Playlist loaded = manager.current.get();
            Playlist saved = playlist();
            // All eleven fields are compared as one list, so a mismatch shows the whole set.
            assertEquals(List.of(saved.playlistId, saved.folder, saved.title, saved.author, saved.description,
                    saved.coverUrl, saved.artist, saved.category, saved.album, saved.language, saved.flags),
                    List.of(loaded.playlistId, loaded.folder, loaded.title, loaded.author, loaded.description,
                            loaded.coverUrl, loaded.artist, loaded.category, loaded.album, loaded.language, loaded.flags));
            AudioItem track = loaded.tracks.get(0);
            assertEquals(List.of("An-Naba", saved.tracks.get(0).url, "Surah 78", "audio"),
                    List.of(track.title, track.url, track.description, track.type));
            // A successful load leaves FRESH as the stored status.
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(host.app));
        }
    }

    @Test
    public void loadsNothingFromAStaleMissingBrokenOrUnnamedFile() throws Exception {
        // A file that exists but does not hold a playlist, written once and shared by all three
        // managers.
        Files.write(host.app.getFileStreamPath("broken.json").toPath(), "no playlist".getBytes());
        for (Manager manager : MANAGERS) {
            List<Intent> broadcasts = record(manager);
            manager.setCurrent.accept(playlist());
            host.deliver(intent(manager, "SAVE", "old.json"));
            File file = host.app.getFileStreamPath("old.json");
            // Two seconds old, so with the 1000 ms MAX_AGE_MILLISECS below it is stale: 2000 >
            // 1000.
            file.setLastModified(System.currentTimeMillis() - 2000);
            // run() delivers the SAVE's broadcast, and clear() then drops it, leaving only the
            // failing loads' broadcasts.
            host.run();
            broadcasts.clear();

            // Four failing loads in order: a stale file, a missing file, an unreadable file and an
            // empty file name.
            host.deliver(intent(manager, "LOAD", "old.json").putExtra(manager.extra + "MAX_AGE_MILLISECS", 1000L));
            host.deliver(intent(manager, "LOAD", "missing.json"));
            host.deliver(intent(manager, "LOAD", "broken.json"));
            // Checked between loads: the unreadable file leaves ERROR_LOADING, and the empty name
            // below must leave the same status.
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(host.app));
            host.deliver(intent(manager, "LOAD", ""));

            // The first three loads answer PLAYLIST_NOT_LOADED with the reason in STATUS, while
            // the empty file name sends ERROR, also with ERROR_LOADING.
            assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), host.names(broadcasts));
            assertEquals("STALE", broadcasts.get(0).getStringExtra(manager.extra + "STATUS"));
            assertEquals("NOT_FOUND", broadcasts.get(1).getStringExtra(manager.extra + "STATUS"));
            assertEquals("ERROR_LOADING", broadcasts.get(2).getStringExtra(manager.extra + "STATUS"));
            assertEquals("ERROR_LOADING", broadcasts.get(3).getStringExtra(manager.extra + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(host.app));
        }
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheTrackArraysAndSavesIt() throws Exception {
        // Gives every data source a 1000 ms length, so the players AudioService creates below
        // accept any url.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (Manager manager : MANAGERS) {
            // Clears AudioService's static playlist, so the track it moves on to can only come
            // from this iteration's expansion.
            AudioService.onPlaylistLoaded(null);
            List<Intent> broadcasts = record(manager);
            Playlist base = playlist();
            // Only the tracks are cleared; the id and title must survive expansion, as asserted
            // below.
            base.tracks.clear();
            manager.setCurrent.accept(base);
            // EXPAND builds the tracks from the four resource arrays, and with
            // SAVE_AFTER_EXPANDING it also writes expanded.json, so two broadcasts follow in that
            // order.
            host.deliver(intent(manager, "EXPAND", "expanded.json")
                    .putExtra(manager.extra + "FILES_RES_ID", R.array.track_files)
                    .putExtra(manager.extra + "TITLES_RES_ID", R.array.track_titles)
                    .putExtra(manager.extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                    .putExtra(manager.extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                    .putExtra(manager.extra + "SAVE_AFTER_EXPANDING", true));

            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.names(broadcasts));
            Playlist expanded = manager.current.get();
            assertEquals("juz30", expanded.playlistId);
            assertEquals("Juz 30", expanded.title);
            String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
            assertEquals(titles.length, expanded.tracks.size());
            assertEquals(titles[1], expanded.tracks.get(1).title);
            assertEquals("http://127.0.0.1:8030/juz30/079.mp3", expanded.tracks.get(1).url);
            assertTrue(host.app.getFileStreamPath("expanded.json").exists());
            // After expanding and saving, the stored status is SAVED, not FRESH.
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(host.app));
            // Deleted so the next manager's iteration must write the file itself for the exists
            // check to pass.
            host.app.getFileStreamPath("expanded.json").delete();

            // AudioService goes on with the next track of the expanded playlist.
            String url = expanded.tracks.get(0).url;
            // AudioService is not an IntentService, so deliver passes this to onStartCommand; both
            // extras carry the same remote url, and completion is then triggered by calling
            // onCompletion by hand instead of advancing the looper.
            host.deliver(new Intent(host.app, AudioService.class).putExtra("com.nordadex.murotaljuz30.extra.FROM_URI", url)
                    .putExtra("com.nordadex.murotaljuz30.extra.TO_PATH", url));
            ((AudioService) host.service(AudioService.class)).onCompletion(host.player());
            // After completion the player's source is the second track's url, which only the
            // expanded playlist can supply.
            assertEquals(DataSource.toDataSource(expanded.tracks.get(1).url), shadowOf(host.player()).getDataSource());
        }
    }

    @Test
    public void savingWithoutACurrentPlaylistFails() {
        for (Manager manager : MANAGERS) {
            List<Intent> broadcasts = record(manager);
            // With no current playlist, SAVE must send only ERROR with ERROR_SAVING and write no
            // file.
            manager.setCurrent.accept(null);
            host.deliver(intent(manager, "SAVE", "none.json"));

            assertEquals(List.of("ERROR"), host.names(broadcasts));
            assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(manager.extra + "STATUS"));
            assertFalse(host.app.getFileStreamPath("none.json").exists());
        }
    }

    @Test
    public void aCancelMakesTheRunningLoadReportCancelled() {
        for (Manager manager : MANAGERS) {
            List<Intent> broadcasts = record(manager);
            manager.setCurrent.accept(playlist());
            // Saves a playlist for the load below to find, then runs the host and clears the list
            // to drop the save broadcast.
            host.deliver(intent(manager, "SAVE", "saved.json"));
            manager.setCurrent.accept(null);
            host.run();
            broadcasts.clear();

            // CANCEL reaches onStartCommand of the same manager instance that the LOAD then runs
            // on (see Host.deliver), so the load ends with CANCELLED_LOADING instead of loading.
            host.deliver(intent(manager, "CANCEL", null));
            host.deliver(intent(manager, "LOAD", "saved.json"));

            assertEquals(List.of("ERROR"), host.names(broadcasts));
            assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(manager.extra + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(host.app));
            // Nothing was loaded, so the current playlist stays null.
            assertNull(manager.current.get());
        }
    }

    @Test
    public void theStaticQueriesReadTheStoredStatus() {
        for (Manager manager : MANAGERS) {
            // A new application has no stored status, which reads as UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, manager.status.apply(host.app));
            for (PlaylistStatus status : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
                // Writes the enum name under STATUS straight into the manager's preference file,
                // and commit() writes synchronously so the reads below see it.
                host.app.getSharedPreferences(manager.preferences, 0).edit().putString("STATUS", status.name()).commit();
                boolean expanding = status == PlaylistStatus.EXPANDING;
                assertEquals(status, manager.status.apply(host.app));
                // The expected values form a small table: LOADING makes only index 0 true,
                // EXPANDING makes all three true, and SAVING makes only index 2 true.
                assertEquals(expanding || status == PlaylistStatus.LOADING, manager.loadingExpandingSaving.get(0).test(host.app));
                assertEquals(expanding, manager.loadingExpandingSaving.get(1).test(host.app));
                assertEquals(expanding || status == PlaylistStatus.SAVING, manager.loadingExpandingSaving.get(2).test(host.app));
            }
        }
    }
}
