/*
 * Drives AudioCacheService under Robolectric: each test sends actions through startCommand or
 * calls the bound API, then runStartedServices runs the queued worker intents on the test thread
 * and idles the main looper so local broadcasts reach the receiver. A loopback HttpServer serves
 * 20000 zero bytes as audio/mpeg, as text/html under /page, and with status 404 under /missing.
 * Results are read from the recorded broadcasts, newest first, and from the service's queries.
 */
package com.elreza.catwallpaper1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The test plays Android's part: it creates and binds AudioCacheService and runs each service
 * that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.elreza.catwallpaper1.AudioCache.action.";
    private static final String BROADCAST = "com.elreza.catwallpaper1.AudioCache.broadcast.";
    /**
     * Same prefix as AudioCacheWorker.EXTRA, so extras the workers copy from requests are read
     * here.
     */
    private static final String EXTRA = "com.elreza.catwallpaper1.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    private String base;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Only the service's broadcast prefix is registered, so the workers' own per-class
        // broadcasts are not recorded.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly; the binder hands back the same instance the controller
        // drives.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();

        // Port 0 lets the system choose a free port, read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[20000];
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length 20000 is what the downloaded file's size is checked against.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Runs every service started so far, as Android would, and delivers their broadcasts. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent started;
        // Services started while earlier ones run join the queue and are run by this same loop.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // The worker class is taken from the intent's component, so each start names its class
            // explicitly.
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
            // create, handleIntent and destroy mirror one IntentService run; destroy sets
            // cancelled only after the work is done.
            Robolectric.buildIntentService(type, started).create().handleIntent().destroy();
            // Delivers the worker's result broadcasts so the service can react before the next
            // intent is taken.
            ShadowLooper.idleMainLooper();
        }
    }

    private Intent last(String action) {
        ShadowLooper.idleMainLooper();
        // Newest first, so after repeated actions the latest match wins; null when none matches.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(BROADCAST + action)) return broadcasts.get(i);
        }
        return null;
    }

    /** FileDeleteTask reports from a background thread, so its result may come a little later. */
    private Intent await(String action) throws InterruptedException {
        // Up to 500 polls of 10 ms, about five seconds, before giving up.
        for (int i = 0; i < 500 && last(action) == null; i++) Thread.sleep(10);
        return last(action);
    }

    private void start(String action, String extra, String value) throws Exception {
        controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
        runStartedServices();
    }

    /**
     * The full URI is also the key the service caches it under.
     */
    private String download(String name) throws Exception {
        start("DOWNLOAD", "FROM_URI", base + name);
        return base + name;
    }

    @Test
    public void downloadFetchesIntoCacheThenAnswersAlreadyInCache() throws Exception {
        String uri = download("purr.mp3");
        Intent downloaded = last("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // Matches the server's 20000-byte body, so the whole body was written.
        assertEquals(20000, file.length());
        assertTrue(service.isCached(uri));
        assertEquals(file.getPath(), service.getFilePath(uri));
        assertEquals("purr.mp3", service.getFileName(uri));
        assertEquals(file.getParent(), service.getCacheDirectory());
        assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

        // The same URI again is answered from the cache instead of being fetched.
        download("purr.mp3");
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse("nothing queued, so not in foreground", shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void htmlOrHttpErrorLeavesNoFile() throws Exception {
        // page.mp3 is served as text/html and missing.mp3 as 404; both must end in ERROR.
        for (String name : new String[]{"page.mp3", "missing.mp3"}) {
            // Cleared each round so last sees only this URI's broadcasts.
            broadcasts.clear();
            String uri = download(name);
            assertNotNull(last("ERROR"));
            assertNull(last("DOWNLOADED"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void stoppingDownloaderCancelsAndLeavesNoFile() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        // Holds the response open after 1000 bytes until the latch opens or five seconds pass, so
        // the download can be stopped mid-stream.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                stopped.await(5, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException ignored) {
            }
        });
        String uri = base + "slow.mp3";
        // Only queues the worker intent; the test runs it by hand below.
        service.startDownload(uri);
        Intent request = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        // Runs on its own thread so destroy can set cancelled while the download waits.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();
        // Whether the worker is still connecting or already waiting, its next chunk check sees
        // cancelled and the partial file is removed.
        downloader.destroy();
        stopped.countDown();
        worker.join();
        // Delivers the CANCELLED result so the service updates the entry.
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void bindingQueriesAndStatusChanges() {
        String uri = base + "meow.mp3";
        // An unknown URI has no entry and an empty file name.
        assertFalse(service.hasItem(uri));
        assertEquals("", service.getFileName(uri));
        service.setStatus(uri, CacheItem.Status.QUEUED);
        ShadowLooper.idleMainLooper();
        Intent change = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "STATUS_CHANGE", change.getAction());
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));

        service.updateProgress(uri, 40, CacheItem.Status.DOWNLOADING);
        assertEquals(40, service.getItem(uri).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(uri).status);
        service.setAvailable(uri, true);
        // Any setter creates an entry, so hasItem holds without a download.
        assertTrue(service.hasItem(uri));
        assertFalse("no file path yet", service.isCached(uri));
    }

    @Test
    public void deleteRemovesFileOrReportsWhyNot() throws Exception {
        String uri = download("purr.mp3");
        String path = service.getFilePath(uri);
        // Deletion goes through FileDeleteTask, whose result arrives from another thread, hence
        // await.
        start("DELETE", "FROM_URI", uri);
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // The entry stays after deletion but is back to READY.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

        // A folder that is not empty cannot be deleted as a file.
        File folder = new File(app.getFilesDir(), "folder");
        // The folder gets a child, so File.delete fails on it.
        assertTrue(new File(folder, "inside").mkdirs());
        // Writes the current cache map directly to plant a path no download would produce.
        service.currentCache.setPath("folder", folder.getPath());
        service.setAvailable("folder", true);
        // True means the delete was started, even though it will fail.
        assertTrue(service.deleteCached("folder"));
        assertEquals("Unable to delete file " + folder.getPath(), await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // A delete still running when the service is destroyed finishes and reports.
        String other = download("meow.mp3");
        broadcasts.clear();
        assertTrue(service.deleteCached(other));
        // Destroying the service before the background delete reports must not lose the result.
        controller.destroy();
        assertEquals(other, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void pastCapacityLeastRecentlyUsedFileIsDeleted() throws Exception {
        String uri = download("purr.mp3");
        String path = service.getFilePath(uri);
        // Adding default-cache-size new URIs puts the map one past capacity; purr.mp3, used least
        // recently, is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setStatus(base + i, CacheItem.Status.QUEUED);
        }
        assertEquals(uri, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(uri));
        // Only one entry over capacity is dropped, so the first new URI survives.
        assertTrue(service.hasItem(base + 0));
    }

    @Test
    public void saveCacheWritesFileAndSkipsWhenUnchanged() throws Exception {
        String uri = base + "meow.mp3";
        service.setStatus(uri, CacheItem.Status.QUEUED);
        start("SAVE_CACHE", "FILENAME", "saved");
        assertEquals("saved", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("saved").toPath()), "UTF-8").contains("meow.mp3"));

        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        // Nothing changed since the save, so the service starts no saver.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchCacheLoadsSavedEntriesAndMissingFileIsError() throws Exception {
        String uri = base + "meow.mp3";
        service.setStatus(uri, CacheItem.Status.QUEUED);
        start("SAVE_CACHE", "FILENAME", "loaded");
        // Makes the next switch read the saved file rather than reuse the map the save registered.
        AudioCacheService.putCache("loaded", null); // as in a new process
        // Switching away leaves the current cache without the entry.
        service.switchCache("other", false);
        runStartedServices();
        assertFalse(service.hasItem(uri));

        broadcasts.clear();
        // Switching back runs an AudioCacheLoader that reads the saved file and registers its map.
        service.switchCache("loaded", false);
        runStartedServices();
        assertEquals("loaded", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);

        broadcasts.clear();
        // An empty FILENAME reloads the current cache, reported under its own name.
        start("LOAD_CACHE", "FILENAME", "");
        assertEquals("loaded", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasItem(uri));

        broadcasts.clear();
        service.switchCache("missing", false);
        runStartedServices();
        // The loader's FILE_NOT_FOUND result reaches the test as the service's ERROR broadcast.
        assertNotNull(last("ERROR"));
        assertNull(last("LOADED"));
    }

    @Test
    public void downloadForCacheNoLongerCurrentGoesIntoItsFile() throws Exception {
        service.switchCache("first", false);
        runStartedServices();
        String uri = base + "purr.mp3";
        // Queued while first is current but not run before the switch.
        service.startDownload(uri);
        service.switchCache("second", false);
        // The download completes after second became current, so its entry lands in first's file,
        // not the current cache.
        runStartedServices();

        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasItem(uri));
        String first = new String(Files.readAllBytes(app.getFileStreamPath("first").toPath()), "UTF-8");
        assertTrue(first.contains("purr.mp3") && first.contains("DOWNLOADED"));
    }
}
