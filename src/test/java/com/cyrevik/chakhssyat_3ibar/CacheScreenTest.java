/*
 * Drives the soundboard screen through Host against a local server that answers every path with
 * the same sound. setUp hands the screen a two-track playlist, a web URL in row 0 and an asset in
 * row 1. Each test builds a row's long-press menu directly, picks an entry by group id and idles
 * the host. Assertions then read the shared AudioCacheService and SoundboardService instances that
 * Host created. tearDown resets the static auto-download flag and the current playlist so that no
 * test leaks into the next.
 */
package com.cyrevik.chakhssyat_3ibar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.cyrevik.chakhssyat_3ibar.start.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The screen's download entries, the cache sync task and autoplay of a download (issue 5, jobs 7 and 8). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CacheScreenTest {

    private static final byte[] SOUND = new byte[5000];

    private HttpServer server;
    private Host host;
    private Audio24943 screen;
    private AudioCacheService cache;
    private String uri;

    @Before
    public void setUp() throws Exception {
        SOUND[3] = 7;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The exact length is announced, and then the whole array is written.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        // Set before host.start() so the state is already in place when the screen first runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 500 ms length and no preparation delay, so the player
        // accepts any file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        host = new Host();
        screen = host.start();
        // The same instance the screen binds, since Host keeps one per service class.
        cache = host.service(AudioCacheService.class);

        // A web track and an asset track, handed over as the playlist manager hands a loaded list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
        expander.path = "Audio24943/playlist_242086_62321_24943";
        expander.activityClassName = Audio24943.class.getName();
        // Row 0 is the web URL and row 1 the asset, the positions the tests pick by.
        expander.setTracks(new String[] {uri, "tone_1.wav"}, new String[] {"Web", "Low tone"},
                new String[] {"", ""}, new String[] {"audio", "audio"});
        Audio24943_PlaylistManager.setCurrentPlaylist(expander.build());
        // Sent only after setCurrentPlaylist so that the list is in place when the screen reacts.
        // idle() then delivers the broadcast.
        screen.sendBroadcast(new Intent(Audio24943_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.idle();
    }

    @After
    public void tearDown() {
        // A static flag, reset here so that a test which turns it on cannot leave it on for later
        // tests.
        AutoDownloadSettings.enabled = false;
        host.finish();
        server.stop(0);
        // Cleared after finish() so the static playlist does not outlive this test.
        Audio24943_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The groups of a row's long-press menu. */
    private List<Integer> menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Built directly rather than through a real long press. Only group ids are kept, since the
        // tests identify entries by them.
        screen.onCreateItemContextMenu(menu, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** Picks the row menu entry of a group and lets the app settle. */
    private void pick(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        MenuItem item = null;
        // If several entries share the group, the last one wins. The assert fails when none does
        // or when onContextItemSelected declines the entry.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                item = menu.getItem(i);
        assertTrue("no menu entry " + group, item != null && screen.onContextItemSelected(item));
        host.idle();
    }

    private File download() {
        // pick() idles the host, which must carry the download all the way to DOWNLOADED.
        pick(0, 12);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));
        return new File(cache.getPath(uri));
    }

    @Test
    public void onlyTheWebRowOffersDownloads() {
        // Groups as these tests use them are 11 for download and play, 12 for download, 18 for
        // queue and 19 for delete. An uncached web row offers the first three.
        List<Integer> web = menu(0);
        assertTrue(web.contains(11) && web.contains(12) && web.contains(18));
        assertFalse(web.contains(13) || web.contains(19));
        List<Integer> asset = menu(1);
        assertFalse(asset.contains(11) || asset.contains(12) || asset.contains(18) || asset.contains(19));
    }

    @Test
    public void downloadWritesTheFileIntoTheCache() throws Exception {
        File file = download();
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        List<Integer> groups = menu(0);
        // Once the track is cached, the row swaps its download entries for delete.
        assertTrue(groups.contains(19));
        assertFalse(groups.contains(12) || groups.contains(18));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        pick(0, 11);
        SoundboardService player = host.service(SoundboardService.class);
        File file = new File(cache.getPath(uri));
        assertTrue(cache.isCached(uri) && file.exists());
        // Picking 11 must both finish the download and start playback from the local file rather
        // than stream the URL.
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(uri, player.getCurrentItem().uri);
        // Compared through Robolectric's DataSource, built from the cached file's path.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player.player).getDataSource());
    }

    @Test
    public void deleteRemovesTheFile() {
        File file = download();
        pick(0, 19);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // After the delete, the download entry 12 is offered again.
        assertTrue(menu(0).contains(12));
    }

    @Test
    public void syncOnResumeClearsCachedWhenTheFileIsGone() {
        File file = download();
        // Pausing and resuming runs the screen's resume-time sync. With the file present, the
        // cached flag stays set.
        host.screen.pause().resume();
        host.idle();
        assertTrue(cache.isCached(uri));

        // The file is removed behind the cache's back, so the next resume's sync has to notice
        // that it is missing.
        assertTrue(file.delete());
        host.screen.pause().resume();
        host.idle();
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void syncStartsAQueuedDownloadWithAutoDownloadOn() {
        pick(0, 18);
        // Group 18 only queues the track, and the menu then stops offering the queue entry.
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(uri));
        assertFalse(menu(0).contains(18));
        host.screen.pause().resume();
        host.idle();
        // With auto-download off, a resume sync leaves the queued item as it is.
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(uri));

        // With the static flag on, the next sync starts the queued download, and idle() carries it
        // through to DOWNLOADED.
        AutoDownloadSettings.enabled = true;
        host.screen.pause().resume();
        host.idle();
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
        assertTrue(new File(cache.getPath(uri)).exists());
    }
}
