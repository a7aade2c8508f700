/*
 * Robolectric tests of FileDownloader, which copies a URL to a path and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. A local server sends 3 MiB of seeded random bytes in
 * two writes and can hold back the second write for /slow paths. It answers 404 for /missing paths
 * and labels .html paths as text/html. The tests check the broadcast sequence and the bytes on
 * disk. They also check that extras come back, that errors and cancels leave no file, and how
 * cancel intents are matched.
 */
package com.nordadex.murotaljuz30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.nordadex.murotaljuz30.";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();
    private final List<Intent> broadcasts = host.record(PREFIX + "FileDownloader.broadcast.DOWNLOADING",
            PREFIX + "FileDownloader.broadcast.PROGRESS", PREFIX + "FileDownloader.broadcast.DOWNLOADED",
            PREFIX + "FileDownloader.broadcast.CANCELLED", PREFIX + "FileDownloader.broadcast.ERROR");
    /**
     * 3 MiB, which is 3,145,728 bytes, is enough to pass the 2 MB progress step.
     */
    private final byte[] audio = new byte[3 * 1024 * 1024];
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Seed 1 makes the bytes the same on every run.
        new Random(1).nextBytes(audio);
        server = Host.serve(0, exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the content type differs for .html paths; the body is the same audio bytes.
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, audio.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first write is half the data plus 1 MiB: 1,572,864 + 1,048,576 =
                    // 2,621,440 bytes. That passes the 2 MB step, so a PROGRESS report can go out
                    // before a /slow response pauses.
                    out.write(audio, 0, audio.length / 2 + 1024 * 1024);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                    // The rest, 1,572,864 - 1,048,576 = 524,288 bytes, completes the
                    // 3,145,728-byte body.
                    out.write(audio, audio.length / 2 + 1024 * 1024, audio.length / 2 - 1024 * 1024);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private Intent download(String path, File to) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", Host.url(server, path));
        intent.putExtra(PREFIX + "extra.TO_PATH", to.getPath());
        // text/html is listed as unacceptable, which is what makes the .html download fail.
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        // AUTOPLAY is expected back unchanged on the DOWNLOADED broadcast.
        intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
        return intent;
    }

    private List<String> actions() {
        return host.names(broadcasts);
    }

    @Test
    public void downloadsBroadcastingProgressAndHandingBackTheExtras() throws Exception {
        // The a/ folder does not exist yet, so the downloader has to create it.
        File file = new File(folder.getRoot(), "a/078.mp3");
        host.deliver(download("/078.mp3", file));

        // A report at the 2 MB step and one at the end.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // Index 3 is DOWNLOADED in the sequence above, and its TO_PATH comes back as an absolute
        // path.
        Intent downloaded = broadcasts.get(3);
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        assertEquals(audio.length, broadcasts.get(1).getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        // The .tmp file used during the download is gone once it completes.
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void aFolderGetsTheFileNameOfTheUrl() throws Exception {
        // The target is a folder, so the file takes the last segment of the URL, 079.mp3, as its
        // name.
        host.deliver(download("/juz30/079.mp3", folder.getRoot()));

        assertTrue(actions().contains("DOWNLOADED"));
        assertArrayEquals(audio, Files.readAllBytes(new File(folder.getRoot(), "079.mp3").toPath()));
    }

    @Test
    public void errorsLeaveNoFile() {
        // Its target is the folder root, and with no FROM_URI it fails before any DOWNLOADING
        // broadcast.
        Intent noUri = download("/078.mp3", folder.getRoot());
        noUri.removeExtra(PREFIX + "extra.FROM_URI");
        host.deliver(noUri);
        host.deliver(new Intent(host.app, FileDownloader.class));
        host.deliver(download("/missing.mp3", new File(folder.getRoot(), "missing.mp3")));
        host.deliver(download("/page.html", new File(folder.getRoot(), "page.html")));

        // The two intents with bad parameters fail at once, at indices 0 and 1. The 404 and the
        // refused text/html downloads each start and then fail, so their ERROR broadcasts are at
        // indices 3 and 5.
        assertEquals(List.of("ERROR", "ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                broadcasts.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(broadcasts.get(3).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(broadcasts.get(5).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        // No file, temporary or final, remains in the folder.
        assertEquals(0, folder.getRoot().list().length);
    }

    @Test
    public void aMatchingCancelStopsTheDownload() throws Exception {
        File file = new File(folder.getRoot(), "080.mp3");
        Intent intent = download("/slow/080.mp3", file);
        // The service is built directly so that onHandleIntent can run on a worker thread while
        // onStartCommand is called from this thread.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // Once PROGRESS is seen, the /slow body is paused after its first 2,621,440 bytes.
        host.await(() -> actions().contains("PROGRESS"));

        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        // The cancel names the same URL as the running download, so it matches.
        cancel.putExtra(PREFIX + "extra.FROM_URI", intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing lets the held response go on, so the worker thread can finish.
        release.countDown();
        worker.join(10000);

        List<String> actions = actions();
        assertTrue(actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED"));
        assertEquals(0, folder.getRoot().list().length);

        // The cancel intent, handled in its turn, is no download.
        broadcasts.clear();
        // Handled as a work item, the cancel action produces no broadcast.
        downloader.onHandleIntent(cancel);
        assertEquals(List.of(), actions());

        // A cancel with no extras stops whatever runs.
        downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL"), 0, 3);
        // A cancel without FROM_URI is not tied to any URL and still yields one CANCELLED
        // broadcast.
        assertEquals(List.of("CANCELLED"), actions());
    }
}
