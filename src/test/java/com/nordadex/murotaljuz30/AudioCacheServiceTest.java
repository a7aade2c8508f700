/*
 * Robolectric tests of AudioCacheService against a local HTTP server that serves two small files
 * and a slow endpoint. Each test records the cache's broadcasts through Host and drives the
 * service by direct calls and by delivered intents. The tests then check status sequences, files
 * on disk and broadcast extras. They cover downloading, cancelling, errors and deleting, as well
 * as saving and reloading a cache file and merging an old cache file. They also cover a download
 * recorded for a cache file that is no longer current, and eviction when the map is full.
 */
package com.nordadex.murotaljuz30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.nordadex.murotaljuz30.";
    private static final String CACHE = PREFIX + "AudioCache.broadcast.";
    private final Host host = new Host();
    /**
     * Collects, in order, every broadcast with one of these actions; the helpers below search this
     * list.
     */
    private final List<Intent> broadcasts = host.record(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING",
            CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "SAVED",
            CACHE + "LOADED", CACHE + "ERROR");
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Holds the /slow response halfway through until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        files.put("/078.mp3", "an-naba".getBytes());
        files.put("/079.mp3", "an-naziat".getBytes());
        server = Host.serve(0, files);
        server.createContext("/slow", exchange -> {
            // Announces 3 MiB but first sends 2 MiB + 1 byte (2,097,153 bytes), then waits for
            // release, then sends the last 1 MiB - 1 byte (1,048,575 bytes). The total is exactly
            // 3,145,728 bytes, and the download stays in progress while the handler waits.
            exchange.sendResponseHeaders(200, 3 * 1024 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2 * 1024 * 1024 + 1]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[1024 * 1024 - 1]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        service = host.cacheService();
    }

    @After
    public void tearDown() {
        // Released first, so a handler still waiting on the latch can finish before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        // The nanoTime query makes each URL a new key, so no cache entry from an earlier call or
        // test can match it.
        return Host.url(server, path + "?" + System.nanoTime());
    }

    private List<String> statuses(String key) {
        // host.run() comes first, so broadcasts from queued work are recorded before the list is
        // filtered.
        host.run();
        List<String> statuses = new java.util.ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only STATUS_CHANGE broadcasts for this key, which carry the key in the FILE
            // extra, in the order they were sent.
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private Intent last(String name) {
        List<String> names = host.names(broadcasts);
        // lastIndexOf picks the most recent broadcast of that action; the names list is read at
        // the same index as broadcasts.
        return broadcasts.get(names.lastIndexOf(name));
    }

    private Intent cacheIntent(String action, String extra, String value) {
        // Builds an explicit intent to AudioCacheService with an AudioCache.action.* action and
        // one prefixed extra, the form a client sends.
        return new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value);
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        String first = url("/078.mp3");
        String second = url("/079.mp3");
        // The test later finds this PendingIntent's "autoplay" broadcast, which shows the service
        // sent it.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // One download goes through the method and the other through a DOWNLOAD intent, so both
        // ways in are checked.
        assertTrue(service.download(first, false, true, autoplay));
        host.deliver(cacheIntent("DOWNLOAD", "FROM_URI", second));
        host.run();

        // Each key passes through QUEUED, DOWNLOADING and DOWNLOADED in that order, with no other
        // status.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(first));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(second));
        assertTrue(service.isCached(first));
        assertArrayEquals("an-naba".getBytes(), Files.readAllBytes(new File(service.getFilePath(first)).toPath()));
        assertArrayEquals("an-naziat".getBytes(), Files.readAllBytes(new File(service.getFilePath(second)).toPath()));
        // The temporary file sits beside the final file with .tmp appended, and every file is
        // inside cacheDirectory.
        assertEquals(service.getFilePath(first) + ".tmp", service.getTempPath(first));
        assertEquals(service.cacheDirectory(), new File(service.getFilePath(first)).getParent());
        assertEquals(second, last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for a key that is already cached is still accepted. It is answered with
        // ALREADY_IN_CACHE carrying the existing path.
        assertTrue(service.downloadItem(first));
        assertEquals(service.getFilePath(first), last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void cancelDownloadStopsTheDownloader() throws Exception {
        String slow = url("/slow/080.mp3");
        service.downloadItem(slow);
        // The started FileDownloader intent is taken here so it can be handled on a worker thread,
        // because the slow response blocks until it is released.
        final Intent download = shadowOf(host.app).getNextStartedService();
        host.service(FileDownloader.class);
        Thread worker = new Thread(() -> host.deliver(download));
        worker.start();
        // The cancel is sent only once the download is running, so it stops a transfer that is in
        // progress.
        host.await(() -> service.getItem(slow).status == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(slow);
        host.run();
        // Released after the cancel so the worker's delivery can finish; join limits the wait to
        // 10 s.
        release.countDown();
        worker.join(10000);

        // The item ends CANCELLED and not cached, and no final file is left.
        host.await(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isCached(slow));
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void downloaderErrorsReachTheCacheErrorBroadcast() {
        String missing = url("/missing.mp3");
        // The server has no /missing.mp3, so the download fails with a 404.
        service.downloadItem(missing);
        host.run();

        Intent error = last("ERROR");
        // The ERROR broadcast names the key in FILE, the extra TrackFetcher matches on.
        assertEquals(missing, error.getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
    }

    @Test
    public void deletesACachedItem() throws Exception {
        final String key = url("/078.mp3");
        // Deleting a key the cache does not hold reports false.
        assertFalse(service.deleteItem(key));
        service.downloadItem(key);
        host.run();
        String path = service.getFilePath(key);

        host.deliver(cacheIntent("DELETE", "FROM_URI", key));
        // Deletion finishes later, so the test waits for the DELETED broadcast before checking the
        // file.
        host.await(() -> host.names(broadcasts).contains("DELETED"));

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(key));
        // A deleted item stays in the map with status READY instead of being removed.
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
        assertEquals(path, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void savesTheCacheAndLoadsItIntoAFreshService() throws Exception {
        String key = url("/078.mp3");
        // Naming the current file before the download ties the entry to cache.json for the later
        // save.
        service.setCurrentFile("cache.json");
        service.downloadItem(key);
        host.run();
        host.deliver(cacheIntent("SAVE_CACHE", "FILENAME", "cache.json"));
        assertEquals("cache.json", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(host.app.getFileStreamPath("cache.json").exists());

        // A new process: nothing registered, a fresh service.
        String path = service.getFilePath(key);
        // Registering null under cache.json leaves no map in memory for it, so the new service has
        // to read the file.
        AudioCacheService.registerCache("cache.json", null);
        service.onDestroy();
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.setCurrentFile("cache.json");
        // An item set before the load runs is still present after it, so loading merges into the
        // map rather than replacing it.
        loaded.setItemStatus("held", CacheItem.Status.QUEUED);
        host.run();

        assertEquals("cache.json", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(loaded.isCached(key));
        assertEquals(path, loaded.getFilePath(key));
        assertTrue(loaded.hasItem("held"));

        broadcasts.clear();
        // Loading a file that does not exist yields exactly one broadcast, ERROR.
        loaded.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", "missing.json"), 0, 2);
        assertEquals(List.of("ERROR"), host.names(broadcasts));
    }

    @Test
    public void mergesAndDeletesAnOldCacheFile() throws Exception {
        // An old map holding one downloaded key, "old", is written to old.json by delivering an
        // AudioCacheSaver intent while the map is registered under that name.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        old.setFileName("old", "old.mp3");
        old.setDownloaded("old", true);
        AudioCacheService.registerCache("old.json", old);
        host.deliver(new Intent(host.app, AudioCacheSaver.class).putExtra(PREFIX + "extra.FILENAME", "old.json"));
        // Unregistered afterwards, so mergeAndDelete has to read old.json from disk.
        AudioCacheService.registerCache("old.json", null);
        service.setCurrentFile("current.json");
        host.run();

        service.mergeAndDelete("old.json");
        host.run();

        assertTrue(service.isCached("old"));
        assertEquals("old.json", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        // The old file is deleted later, so the test waits for it to disappear.
        host.await(() -> !host.app.getFileStreamPath("old.json").exists());
        service.mergeAndDelete("old.json");
        // Once old.json is gone, a second merge starts no service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        String key = url("/078.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        service.setCurrentFile("a.json");
        // The download starts under a.json. Switching to b.json before it finishes makes the
        // result belong to a file that is no longer current.
        service.download(key, false, true, autoplay);
        service.setCurrentFile("b.json");
        host.run();

        assertEquals(key, last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        // The key never enters the map for b.json.
        assertFalse(service.hasItem(key));
        AudioCacheMap recorded = new AudioCacheMap(1, null);
        try (FileInputStream in = host.app.openFileInput("a.json")) {
            // Reading a.json from disk shows that the finished download was written into that file
            // instead.
            recorded.readFrom(in);
        }
        assertTrue(recorded.isDownloaded(key));
        assertTrue(new File(recorded.getFilePath(key)).exists());
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aFullMapDropsItsEldestItemAndItsFile() throws Exception {
        String eldest = url("/078.mp3");
        service.downloadItem(eldest);
        host.run();
        String path = service.getFilePath(eldest);
        // Adding cacheSize() new keys after the first gives cacheSize() + 1 entries, one over the
        // limit, so the eldest entry, the downloaded key, is evicted. With a size of 100, the
        // 101st insert evicts it.
        for (int i = 0; i < AudioCacheService.cacheSize(); i++) {
            service.setItemStatus("item" + i, CacheItem.Status.READY);
        }

        assertFalse(service.hasItem(eldest));
        assertTrue(service.hasItem("item0"));
        // Eviction also deletes the evicted item's file and broadcasts DELETED with its path.
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }
}
