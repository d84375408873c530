/*
 * Exercises AudioCacheService against a local HTTP server. Each test asks the service for a
 * download, delete, save or load. It then runs by hand the IntentService the service started
 * (FileDownloader, AudioCacheLoader or AudioCacheSaver) and polls until the service's state or its
 * broadcasts show the outcome. The server answers paths starting with /missing with 404, .html
 * paths with an HTML content type, /slow paths slowly, and everything else with the SOUND bytes
 * typed as audio. waitFor drains the main looper on every poll so that work posted there runs
 * while the test waits.
 */
package com.cyrevik.chakhssyat_3ibar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The audio cache's jobs against a web track served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheTest {

    /**
     * The extra key the tests put a track URL under when they build start intents by hand.
     */
    private static final String FROM_URI = "com.cyrevik.chakhssyat_3ibar.extra.FROM_URI";
    /**
     * Static and shared by every test. setUp sets index 7 so that the byte-for-byte comparison has
     * a nonzero value to match.
     */
    private static final byte[] SOUND = new byte[20000];

    private HttpServer server;
    private String base;
    /**
     * volatile because server pool threads write it while the test thread reads it. It holds the
     * Accept header of the latest request.
     */
    private volatile String accept;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        SOUND[7] = 42;
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Recorded before any branching, so it reflects the latest request whatever its path.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Length 0 selects chunked transfer, so no size is announced and the slow track can
            // keep streaming for as long as it writes.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow track dribbles for up to 20 s; a cancel ends it long before.
                for (int i = 0; i < (path.startsWith("/slow") ? 400 : 1); i++) {
                    // The slow path writes 400 chunks of 20000 bytes with 50 ms pauses, which is
                    // 8,000,000 bytes over about 20 s. Every other path writes SOUND once.
                    out.write(SOUND);
                    out.flush();
                    if (path.startsWith("/slow")) Thread.sleep(50);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A pool thread per request lets a slow transfer and other requests be served at the same
        // time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // stop(0) does not wait for open exchanges to finish.
        server.stop(0);
    }

    /** Runs the IntentService the app last started, as the system would. */
    private <T extends IntentService> T run(Class<T> type) {
        // Takes the oldest recorded start and checks that it targets the expected class, so a test
        // fails if something else was started first.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds a new instance with that intent and calls startCommand, which for an
        // IntentService queues the intent for its worker thread. Callers then wait for the result
        // through waitFor.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop polls every 20 ms for up to 10 s, roughly 500 checks, before the assertion
        // fails with "timed out".
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Drained before each check so that callbacks posted to the main thread can change the
            // state being waited on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private boolean sent(String action) {
        // A copy: a service's worker thread may be sending meanwhile.
        for (Object intent : shadowOf(app).getBroadcastIntents().toArray()) {
            if (intent != null && action.equals(((Intent) intent).getAction())) return true;
        }
        return false;
    }

    private String download(String url) throws Exception {
        // The true third argument is the flag that downloadWritesTheTrackIntoTheCacheDirectory
        // expects back as AUTOPLAY on the DOWNLOADED broadcast. run() then asserts that
        // FileDownloader was the service started.
        assertTrue(service.downloadAudio(url, false, true));
        run(FileDownloader.class);
        waitFor(() -> service.getStatus(url) == CacheItem.Status.DOWNLOADED);
        // The file the cache assigned to the URL, which callers read to check content or
        // existence.
        return service.getPath(url);
    }

    private String load(AudioCacheService target, String filename) throws Exception {
        target.loadCache(filename);
        run(AudioCacheLoader.class);
        // The load counts as done once loadedFileName equals the requested name.
        waitFor(() -> filename.equals(target.loadedFileName));
        return filename;
    }

    @Test
    public void downloadWritesTheTrackIntoTheCacheDirectory() throws Exception {
        final String url = base + "/track.mp3";
        final File file = new File(download(url));
        assertTrue(service.isCached(url));
        // Compared as strings against getParent(), so both must spell the directory the same way.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertTrue(file.getName().endsWith(".mp3"));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        // Every DOWNLOADED broadcast must carry AUTOPLAY true. This loop passes even when none was
        // sent, which the sent() check below rules out.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (AudioCacheService.DOWNLOADED.equals(intent.getAction())) {
                assertTrue(intent.getBooleanExtra("com.cyrevik.chakhssyat_3ibar.extra.AUTOPLAY", false));
            }
        }
        assertTrue(sent(AudioCacheService.DOWNLOADED));
    }

    @Test
    public void cancelStopsASlowDownloadAndDropsThePartialFile() throws Exception {
        final String url = base + "/slow.mp3";
        assertTrue(service.downloadAudio(url, false, false));
        final FileDownloader downloader = run(FileDownloader.class);
        // Waiting for a non-empty partial file makes the cancel arrive mid-transfer rather than
        // before the first bytes.
        waitFor(() -> service.getStatus(url) == CacheItem.Status.DOWNLOADING
                && new File(service.getPath(url)).length() > 0);
        // Sent to the same downloader instance, with start id 2 following the 1 that run() used.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FROM_URI, url), 0, 2);
        waitFor(() -> service.getStatus(url) == CacheItem.Status.CANCELLED);
        // getPath still names the path, but the partial file must be gone from it.
        assertFalse(new File(service.getPath(url)).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheFileAndClearsCached() throws Exception {
        final String url = base + "/track.mp3";
        final File file = new File(download(url));
        // The test waits below rather than assuming the deletion has finished when deleteAudio
        // returns.
        assertTrue(service.deleteAudio(url));
        waitFor(() -> !service.isCached(url));
        assertFalse(file.exists());
        // After a delete the record stays, with status READY, instead of being removed.
        assertEquals(CacheItem.Status.READY, service.getStatus(url));
        assertTrue(sent(AudioCacheService.DELETED));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsStillReported() throws Exception {
        final String url = base + "/track.mp3";
        final File file = new File(download(url));
        assertTrue(service.deleteAudio(url));
        // Destroyed straight after the request, so a deletion still running outlives the service.
        // The DELETED broadcast must arrive anyway.
        controller.destroy();
        waitFor(() -> sent(AudioCacheService.DELETED));
        assertFalse(file.exists());
    }

    @Test
    public void htmlPageOrMissingTrackEndsInError() throws Exception {
        // Both cases run one after the other on the same service. An HTML content type and a 404
        // must each end in ERROR and leave no file behind.
        for (String name : new String[] {"/page.html", "/missing.mp3"}) {
            final String url = base + name;
            assertTrue(service.downloadAudio(url, false, false));
            run(FileDownloader.class);
            waitFor(() -> service.getStatus(url) == CacheItem.Status.ERROR);
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getPath(url)).exists());
        }
    }

    @Test
    public void withoutNetworkNoDownloadStarts() {
        final ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // A disconnected Wi-Fi network makes the device look offline.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        final String url = base + "/track.mp3";
        // While offline, downloadAudio refuses at once: it returns false, starts no service and
        // adds no record for the URL.
        assertFalse(service.downloadAudio(url, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(url));
    }

    @Test
    public void cacheSavedOnDestroyIsLoadedByTheNextService() throws Exception {
        // Loaded first so the service has a file name. Destroying it below must then start
        // AudioCacheSaver, which run() checks.
        final String filename = load(service, "test_cache.dat");
        final String url = base + "/track.mp3";
        final String path = download(url);
        controller.destroy();
        run(AudioCacheSaver.class);
        waitFor(() -> sent(AudioCacheSaver.SAVED));

        // A second instance reads the saved file back, and the URL must come back cached with the
        // same status and path.
        final AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        load(next, filename);
        assertTrue(next.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, next.getStatus(url));
        assertEquals(path, next.getPath(url));
    }

    @Test
    public void aLoadWaitsForTheSaveUnderWay() throws Exception {
        final String filename = load(service, "test_cache.dat");
        final String url = base + "/track.mp3";
        download(url);
        final CacheItem before = service.getItem(url);
        // Save and load are requested back to back. The load is held in pendingLoadFileName
        // instead of starting while the save is pending.
        service.saveCache(filename);
        service.loadCache(filename);
        assertEquals(filename, service.pendingLoadFileName);
        // The saver must be the next started service, and the loader is run only after SAVED.
        // run() would fail if the loader had been started first.
        run(AudioCacheSaver.class);
        waitFor(() -> sent(AudioCacheService.SAVED));
        run(AudioCacheLoader.class);
        // Waits until the item object for the URL is a different reference from the one captured
        // before the load.
        waitFor(() -> service.getItem(url) != before);
        assertTrue(service.isCached(url));
    }

    @Test
    public void startedIntentsDoWhatTheBoundCallsDo() throws Exception {
        final String url = base + "/track.mp3";
        // Each ACTION_ intent through onStartCommand must act like the matching direct call. With
        // no file name given, the load uses com.cyrevik.chakhssyat_3ibar_cache.dat.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 1);
        run(AudioCacheLoader.class);
        waitFor(() -> "com.cyrevik.chakhssyat_3ibar_cache.dat".equals(service.loadedFileName));

        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(FROM_URI, url), 0, 2);
        run(FileDownloader.class);
        waitFor(() -> service.isCached(url));
        final File file = new File(service.getPath(url));
        assertTrue(file.exists());

        // No helper service is run for the delete; the wait alone sees the cached flag cleared.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(FROM_URI, url), 0, 3);
        waitFor(() -> !service.isCached(url));
        assertFalse(file.exists());

        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 4);
        run(AudioCacheSaver.class);
        waitFor(() -> sent(AudioCacheSaver.SAVED));
        final AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        load(next, "com.cyrevik.chakhssyat_3ibar_cache.dat");
        // The save came after the delete, so the reloaded record is READY and not cached.
        assertEquals(CacheItem.Status.READY, next.getStatus(url));
        assertFalse(next.isCached(url));
    }
}
