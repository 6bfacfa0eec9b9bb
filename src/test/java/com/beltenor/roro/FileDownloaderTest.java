/*
 * Runs the FileDownloader service under Robolectric against a local test server, then checks the
 * files it writes and the order of the broadcasts it sends. Each test builds a request with
 * request() and runs it through download() or through a ServiceController it keeps. It then reads
 * the recorded broadcasts as short names through actions(). The broadcasts list is shared by the
 * helpers, and download() clears it before each run, so a test that needs an earlier run's
 * broadcasts must copy them first. Cancels go straight to onStartCommand on the running
 * controller, so they reach the instance whose transfer is still open.
 */
package com.beltenor.roro;

import static com.beltenor.roro.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Common prefix of every FileDownloader broadcast action; actions() strips it so assertions
     * compare names such as "PROGRESS".
     */
    private static final String BROADCAST = "com.beltenor.roro.FileDownloader.broadcast.";
    private Server server;
    private List<Intent> broadcasts;
    private File dir;

    @Before
    public void setUp() throws Exception {
        resetBroadcasts();
        server = new Server();
        // The returned list fills with the five FileDownloader broadcasts as they arrive, and the
        // tests read, clear and await it directly.
        broadcasts = record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
        dir = app().getFilesDir();
    }

    @After
    public void tearDown() {
        // Closes the server after every test so the next setUp starts its own.
        server.close();
    }

    /**
     * A null file still puts the path extra, as null, so the error test can send a request without
     * a target; the TAG extra lets tests check that the caller's extras come back on each
     * broadcast.
     */
    private static Intent request(String uri, File to) {
        return new Intent(app(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to == null ? null : to.getPath())
                .putExtra("com.beltenor.roro.extra.TAG", "caller");
    }

    /**
     * For example, "com.beltenor.roro.FileDownloader.broadcast.PROGRESS" becomes "PROGRESS".
     */
    private List<String> actions() {
        return broadcasts.stream().map(intent -> intent.getAction().substring(BROADCAST.length()))
                .collect(Collectors.toList());
    }

    /**
     * Runs one request and answers its last broadcast.
     */
    private Intent download(Intent request) throws Exception {
        // Clearing first means both the returned broadcast and actions() cover only this request.
        broadcasts.clear();
        finish(start(FileDownloader.class, request));
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Sends the cancel to the service instance that is already running, with start id 2, so it
     * arrives while that instance's download is in progress; it matches on URI and timestamp.
     */
    private static void cancel(ServiceController<FileDownloader> controller, String uri, long timestamp) {
        controller.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp), 0, 2);
    }

    @Test
    public void downloadsFilesByteForByteWithTheCallersExtras() throws Exception {
        byte[] small = bytes(1000);
        byte[] large = bytes(3 * 1024 * 1024);
        File smallFile = new File(dir, "small.bin");
        download(request(server.serve("/small.bin", "audio/mpeg", small, null), smallFile));
        List<Intent> smallBroadcasts = new ArrayList<>(broadcasts);
        // Here the target is the directory: the file must be named after the URL's last path
        // segment, large.mp3, and its absolute path must come back in EXTRA_TO_PATH.
        Intent downloaded = download(request(server.serve("/music/large.mp3", "audio/mpeg", large, null), dir));

        File largeFile = new File(dir, "large.mp3");
        assertArrayEquals(small, Files.readAllBytes(smallFile.toPath()));
        assertArrayEquals(large, Files.readAllBytes(largeFile.toPath()));
        assertEquals(largeFile.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // Only the large download is listed, because download() cleared the small one's
        // broadcasts, which were copied above.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        // Index 2 is the second PROGRESS; there progress and total both equal the full 3 * 1024 *
        // 1024 = 3,145,728 bytes.
        Intent progress = broadcasts.get(2);
        assertEquals(large.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(large.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // The 1000-byte download sent three broadcasts, and each must carry the caller's TAG extra
        // back.
        assertEquals(3, smallBroadcasts.size());
        for (Intent intent : smallBroadcasts) {
            assertEquals("caller", intent.getStringExtra("com.beltenor.roro.extra.TAG"));
        }
    }

    @Test
    public void reportsErrorsAndLeavesNoPartialFile() throws Exception {
        File file = new File(dir, "track.mp3");
        String url = server.serve("/track.mp3", "audio/mpeg", bytes(100), null);
        // Three bad requests, with no URI, no target path, or neither; each must fail with the
        // same message.
        for (Intent missing : Arrays.asList(request(null, file), request(url, null),
                new Intent(app(), FileDownloader.class))) {
            Intent error = download(missing);
            assertEquals(BROADCAST + "ERROR", error.getAction());
            assertEquals("Invalid parameters.", error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        }
        // A path the server was never told to serve; the error text must include the HTTP status
        // 404.
        Intent notFound = download(request(server.url("/gone.mp3"), file));
        assertEquals(BROADCAST + "ERROR", notFound.getAction());
        assertTrue(notFound.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

        // The content type carries a charset parameter, yet listing plain "text/html" as
        // unacceptable must still reject it, and no file may be left behind.
        String page = server.serve("/page.mp3", "text/html; charset=utf-8", bytes(100), null);
        Intent html = download(request(page, file).putStringArrayListExtra(
                FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))));
        assertTrue(html.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(file.exists());

        // A three-byte file already exists and overwrite is off: the result must be DOWNLOADED,
        // the old bytes kept and no request made, as the unchanged request count shows.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        int requests = server.requests.get();
        Intent kept = download(request(url, file).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        assertEquals(BROADCAST + "DOWNLOADED", kept.getAction());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertEquals(requests, server.requests.get());
    }

    @Test
    public void cancelStopsOnlyTheMatchingDownloadAtItsNextChunk() throws Exception {
        File file = new File(dir, "held.mp3");
        // The hold latch is released only after the cancels are sent, so they reach the service
        // while this download is still running.
        byte[] data = bytes(HELD_BYTES + 1000);
        CountDownLatch hold = new CountDownLatch(1);
        String url = server.serve("/held.mp3", "audio/mpeg", data, hold);
        // Timestamp 1000 is what a cancel must match, together with the URI.
        ServiceController<FileDownloader> downloader = start(FileDownloader.class,
                request(url, file).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L));
        await(() -> actions().contains("PROGRESS"));
        // None of these match: another URI, the right URI with the older timestamp 900, and an
        // empty URI with 0; the download must complete with all bytes.
        cancel(downloader, server.url("/other.mp3"), 2000);
        cancel(downloader, url, 900);
        cancel(downloader, "", 0);
        hold.countDown();
        finish(downloader);
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        broadcasts.clear();
        // Second round: a fresh latch, the same path served again, then a cancel with this URI and
        // timestamp 1000 exactly.
        hold = new CountDownLatch(1);
        server.serve("/held.mp3", "audio/mpeg", data, hold);
        downloader = start(FileDownloader.class, request(url, file).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L));
        await(() -> actions().contains("PROGRESS"));
        cancel(downloader, url, 1000);
        hold.countDown();
        finish(downloader);
        // CANCELLED is awaited rather than read at once; only one PROGRESS may precede it, and the
        // partial file must be gone.
        await(() -> actions().contains("CANCELLED"));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED"), actions());
        assertFalse(file.exists());
    }
}
