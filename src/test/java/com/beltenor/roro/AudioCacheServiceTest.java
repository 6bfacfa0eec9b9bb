/*
 * Robolectric tests of the audio cache service, driven through its intents, its public methods and
 * its bound CacheController. They check item statuses, files on disk and the local broadcasts the
 * service sends. Each test starts from a service that has loaded FILE, with both cache names
 * unregistered and the listed broadcasts recorded. Served URLs answer with generated bytes of a
 * given length.
 */
package com.beltenor.roro;

import static com.beltenor.roro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.beltenor.roro.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "com.beltenor.roro.AudioCache.broadcast.";
    private static final String ACTION = "com.beltenor.roro.AudioCache.action.";
    private static final String EXTRA = "com.beltenor.roro.extra.";
    private static final String FILE = "current_cache";
    private static final String OTHER = "other_cache";
    private Server server;
    private List<Intent> broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        resetBroadcasts();
        // Clears registrations from an earlier test, so this service loads FILE afresh.
        AudioCacheService.registerCache(FILE, null);
        AudioCacheService.registerCache(OTHER, null);
        server = new Server();
        // Only these actions are recorded; sent picks among them by suffix.
        broadcasts = record(CACHE + "STATUS_CHANGE", CACHE + "ALREADY_IN_CACHE", CACHE + "DOWNLOADED",
                CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", CACHE + "ERROR");
        service = newService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
    }

    /**
     * A started service that has loaded FILE, as MainActivity has it.
     */
    private AudioCacheService newService() throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // runStartedServices then runs the work loadCache has queued, so FILE is loaded before the
        // test body starts.
        controller.get().loadCache(FILE, false);
        runStartedServices();
        return controller.get();
    }

    private List<Intent> sent(String broadcast) {
        return broadcasts.stream().filter(intent -> intent.getAction().equals(CACHE + broadcast))
                .collect(Collectors.toList());
    }

    /**
     * Each URL answers with that many generated audio/mpeg bytes, and bytes of the same length is
     * what the file checks compare against.
     */
    private String serve(String name, int length) {
        return server.serve("/" + name, "audio/mpeg", bytes(length), null);
    }

    private static Intent command(String action, String fromUri) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", fromUri);
    }

    /**
     * The autoplay intent is a broadcast with a test action, so autoplayed can find it among the
     * app's sent broadcasts.
     */
    private static PendingIntent autoplay() {
        return PendingIntent.getBroadcast(app(), 0, new Intent("com.beltenor.roro.test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean autoplayed() {
        return shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.beltenor.roro.test.PLAY".equals(intent.getAction()));
    }

    @Test
    public void downloadsIntoTheCacheAndSavesItWhenTheLastDownloadEnds() throws Exception {
        String one = serve("one.mp3", 1000);
        String two = serve("two.mp3", 2000);
        List<Notification> shown = new ArrayList<>();
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        IntentFilter progress = new IntentFilter("com.beltenor.roro.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);

        // The first download arrives as an intent with autoplay and the second through download(),
        // which queues it behind the first; the service stays in the foreground until the last one
        // ends.
        service.onStartCommand(command("DOWNLOAD", one).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay()), 0, 1);
        assertTrue(service.download(two));
        assertEquals(Status.QUEUED, service.getItem(two).status);
        assertFalse(shadowOf(service).isForegroundStopped());
        runStartedServices();

        for (String url : new String[] {one, two}) {
            assertEquals(Status.DOWNLOADED, service.getItem(url).status);
            assertTrue(service.isCached(url));
            assertArrayEquals(bytes(url.equals(one) ? 1000 : 2000),
                    Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        }
        // Both items are queued before either runs, and the downloads then run one at a time in
        // order.
        assertEquals(List.of("QUEUED", "QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"),
                sent("STATUS_CHANGE").stream().map(intent -> intent.getStringExtra(EXTRA + "STATUS"))
                        .collect(Collectors.toList()));
        assertEquals(2, sent("DOWNLOADED").size());
        // The first progress notification's maximum is the first file's 1000 bytes, taken from the
        // content length.
        assertEquals(1000, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(autoplayed());
        // The cache is saved once, after the last download ends, not after each download.
        assertEquals(1, sent("SAVED").size());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Cached with its file present: no download, no foreground.
        assertTrue(service.download(one));
        idle();
        // The cached item is left READY and answered with a single ALREADY_IN_CACHE broadcast.
        assertEquals(Status.READY, service.getItem(one).status);
        assertEquals(1, sent("ALREADY_IN_CACHE").size());
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE fetches the file again.
        server.serve("/one.mp3", "audio/mpeg", bytes(1500), null);
        // The server now answers with 1500 bytes, so a file of that size shows the download ran
        // again despite the cached copy.
        service.onStartCommand(command("DOWNLOAD", one).putExtra(EXTRA + "OVERWRITE", true), 0, 2);
        runStartedServices();
        assertArrayEquals(bytes(1500), Files.readAllBytes(new File(service.getFilePath(one)).toPath()));
    }

    @Test
    public void refusesDownloadsThatCannotStartAndMarksFailedOnes() throws Exception {
        String one = serve("one.mp3", 10);
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, download refuses at once and the service never enters the
        // foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(one));
        assertNull(shadowOf(service).getLastForegroundNotification());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertFalse(service.download(""));

        assertTrue(service.download(one));
        // A second request for a URL already queued returns true but starts no second service.
        assertTrue(service.download(one));
        assertNotNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(app()).getNextStartedService());

        String missing = server.url("/missing.mp3");
        service.download(missing);
        runStartedServices();
        // A 404 ends as ERROR, and the last ERROR broadcast names the URL and carries a message
        // containing the status code.
        assertEquals(Status.ERROR, service.getItem(missing).status);
        Intent error = sent("ERROR").get(sent("ERROR").size() - 1);
        assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        CountDownLatch hold = new CountDownLatch(1);
        // The latch lets the cancel arrive while the item is still DOWNLOADING; counting it down
        // lets the downloader finish, and the item then turns CANCELLED.
        String held = server.serve("/held.mp3", "audio/mpeg", bytes(HELD_BYTES + 10), hold);
        service.download(held);
        // The downloader is driven by hand rather than by runStartedServices, so the test can send
        // it ACTION_CANCEL mid-transfer.
        ServiceController<FileDownloader> downloader = start(FileDownloader.class,
                shadowOf(app()).getNextStartedService());
        await(() -> service.getItem(held).status == Status.DOWNLOADING);
        downloader.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 2);
        hold.countDown();
        finish(downloader);
        await(() -> service.getItem(held).status == Status.CANCELLED);
    }

    @Test
    public void deletesADownloadedFileInTheBackground() throws Exception {
        String one = serve("one.mp3", 10);
        String two = serve("two.mp3", 20);
        service.download(one);
        service.download(two);
        runStartedServices();
        File file = new File(service.getFilePath(one));

        // The DELETE intent works in the background, hence the wait for DELETED; afterwards the
        // item reads as uncached and READY.
        service.onStartCommand(command("DELETE", one), 0, 1);
        await(() -> sent("DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(service.isCached(one));
        assertEquals(Status.READY, service.getItem(one).status);

        // delete() still succeeds for a tracked item whose file is already gone, and fails for a
        // URL that was never tracked.
        assertTrue(new File(service.getFilePath(two)).delete());
        assertTrue(service.delete(two));
        assertFalse(service.isCached(two));
        assertEquals(Status.READY, service.getItem(two).status);
        assertFalse(service.delete(server.url("/untracked.mp3")));
    }

    @Test
    public void savesTheCacheAndLoadsItBackInANewService() throws Exception {
        // The setup's load of FILE, before any such file exists, gave exactly one ERROR broadcast.
        assertEquals(1, sent("ERROR").size());
        String one = serve("one.mp3", 10);
        service.download(one);
        runStartedServices();
        // A priority change alone does not count as a change, so ONLY_IF_CHANGED starts no save,
        // while a plain SAVE_CACHE does.
        service.setItemPriority(one, 7);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app()).getNextStartedService());
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 2);
        runStartedServices();
        assertEquals(2, sent("SAVED").size());
        String path = service.getFilePath(one);

        controller.destroy();
        // Unregistering FILE makes the new service read it from disk instead of reusing the old
        // map.
        AudioCacheService.registerCache(FILE, null);
        AudioCacheService loaded = newService();
        assertEquals(FILE, sent("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(loaded.isCached(one));
        assertEquals(path, loaded.getFilePath(one));
        assertEquals(Status.DOWNLOADED, loaded.getItem(one).status);
        // Priority 7 exists only in the second save, so reading it back shows that save reached
        // the file.
        assertEquals(7, loaded.getItem(one).priority);

        // A LOAD_CACHE intent with no filename extra also ends in LOADED.
        loaded.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 1);
        runStartedServices();
        assertEquals(2, sent("LOADED").size());
    }

    @Test
    public void mergesAnOldCacheFileAndDeletesIt() throws Exception {
        String one = serve("one.mp3", 10);
        service.download(one);
        runStartedServices();
        // After the switch to OTHER, the item two is added to OTHER's cache, not to FILE's.
        service.loadCache(OTHER, false);
        runStartedServices();
        service.setItemStatus("two", Status.READY);

        // A loader for FILE with MERGE_AND_DELETE is expected to merge FILE's entries into the
        // current cache, delete the file, unregister FILE and record it as not found in the
        // service's preferences.
        finish(start(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MERGE_AND_DELETE", true)));
        await(() -> !app().getFileStreamPath(FILE).exists());
        assertTrue(service.isCached(one));
        assertTrue(service.isTracked("two"));
        // The current cache is still the map registered under OTHER, so the merge went into it
        // rather than replacing it.
        assertSame(service.currentCache, AudioCacheService.getCache(OTHER));
        assertNull(AudioCacheService.getCache(FILE));
        assertTrue(app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + FILE, false));
        assertEquals(FILE, sent("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void recordsADownloadForAnotherCacheFileInThatFile() throws Exception {
        String one = serve("one.mp3", 10);
        service.onStartCommand(command("DOWNLOAD", one).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay()), 0, 1);
        // The downloader's intent is taken before the switch to OTHER, so it still names FILE.
        Intent download = shadowOf(app()).getNextStartedService();
        service.loadCache(OTHER, false);
        runStartedServices();
        // getDownloadPath depends only on the URL, so OTHER's map gives the same path that FILE's
        // would.
        String path = service.currentCache.getDownloadPath(one);

        finish(start(FileDownloader.class, download));
        runStartedServices();
        // A fresh map reads the saved file directly; its size of 4 only has to fit the one entry.
        AudioCacheMap saved = new AudioCacheMap(4, null);
        saved.load(app(), FILE);
        assertTrue(saved.isCached(one));
        assertEquals(path, saved.getFilePath(one));
        // OTHER, the current cache, never gets the entry, yet the DOWNLOADED broadcast and
        // autoplay still happen.
        assertFalse(service.isTracked(one));
        assertEquals(path, sent("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(autoplayed());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundControllerKeepsItemsAndDeletesThoseItPushesOut() throws Exception {
        // onBind returns a ServiceBinder, and its service is used here only through the
        // CacheController interface.
        CacheController cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String one = serve("one.mp3", 10);
        cache.startDownload(one, false, false, null);
        runStartedServices();
        File file = new File(cache.getCacheDirectory(), "one.mp3");
        assertEquals(file.getPath(), cache.getFilePath(one));
        assertEquals("one.mp3", cache.getFileName(one));

        // Setting the status and priority of an unknown URL creates its item, and the status
        // broadcast names it.
        cache.setItemPriorityStatus("two", 3, Status.QUEUED);
        cache.setItemFlag("two", true);
        idle();
        assertTrue(cache.isCached("two"));
        assertEquals(3, cache.getItem("two").priority);
        Intent change = sent("STATUS_CHANGE").get(sent("STATUS_CHANGE").size() - 1);
        assertEquals("two", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));

        // one, two and these 1022 items make 1024 entries, which the cache still holds. The next
        // new item pushes out the least recently used, one, deleting its file with a DELETED
        // broadcast. isTracked uses containsKey, which does not refresh recency.
        for (int i = 0; i < 1022; ++i) {
            cache.setItemStatus("item" + i, Status.READY);
        }
        assertTrue(cache.isTracked(one));
        cache.setItemStatus("last", Status.READY);
        idle();
        assertFalse(cache.isTracked(one));
        assertTrue(cache.isTracked("two"));
        assertFalse(file.exists());
        assertEquals(one, sent("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
