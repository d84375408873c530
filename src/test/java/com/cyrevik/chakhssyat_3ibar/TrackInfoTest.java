/*
 * Checks the track info dialog that the soundboard screen opens from a row's context menu. For an
 * asset row it shows tags from the asset's metadata; for a live stream it shows a status text
 * fetched from a local HTTP server, which is kept across recreation and not fetched again after a
 * failed request. pick stands in for a long-press, addLiveRow appends a stream row to the screen's
 * playlist, serve starts a server that counts its requests, and shown reads a dialog field, giving
 * null when that field is hidden.
 */
package com.cyrevik.chakhssyat_3ibar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.cyrevik.chakhssyat_3ibar.start.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackInfoTest {
    /**
     * JUnit makes a new instance for each test, so host, server and the request count start fresh
     * each time; server stays null in tests that never call serve, hence the check in tearDown.
     */
    private final Host host = new Host();
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    @After
    public void tearDown() {
        host.finish();
        if (server != null)
            server.stop(0);
    }

    /** Opens the row menu of a row and picks its entry of the given group, as a long-press would. */
    static void pick(Audio24943 screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        // Only the first entry in the group is selected.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu entry " + group);
    }

    /** Adds a live-stream row to the screen's list and returns its position. */
    static int addLiveRow(Audio24943 screen, String uri) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        playlist.items.add(new AudioItem(uri, "Radio", "A live stream.", AudioItem.Type.LIVE_STREAM));
        // The new row's position is the old size: after the three asset rows it is 3.
        return playlist.size() - 1;
    }

    private String serve(String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Only /7.html gets the body, and only when one was given; every other path, the
            // /stream URI included, gets 404 with length -1, which means no body.
            boolean found = body != null && exchange.getRequestURI().getPath().equals("/7.html");
            byte[] bytes = found ? body.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetRowShowsItsTagsAndHidesMissingOnes() throws Exception {
        Audio24943 screen = host.start();
        long offset = host.app.getAssets().openFd("Audio24943/playlist_242086_62321_24943/tone_1.wav").getStartOffset();
        // Robolectric names a descriptor source by the descriptor's identity; name it by its offset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        // The key matches what the transform gives for the same asset, so the tags registered here
        // reach the screen's retriever.
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

        pick(screen, 0, 6);
        host.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Low tone", shown(dialog, R.id.title_text));
        assertEquals("The Testers", shown(dialog, R.id.artist_text));
        assertEquals("Tones", shown(dialog, R.id.album_text));
        // No year was registered and the row is not a stream, so both fields are hidden.
        assertEquals(null, shown(dialog, R.id.year_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
        assertEquals("A short low beep.", shown(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsServerSongAndListeners() throws Exception {
        // The fields, traced through the assertions below: 5 listeners, 1 online, 9 peak, 100 max,
        // 4 unique, 128 kbps, and the rest, commas included, is the song.
        String uri = serve("<html><body>5,1,9,100,4,128,Song, with a comma</body></html>");
        Audio24943 screen = host.start();

        pick(screen, addLiveRow(screen, uri), 6);
        host.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Expected lines are joined with the system line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Song, with a comma", shown(dialog, R.id.title_text));
        assertEquals("Server is online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 9" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
        assertEquals(null, shown(dialog, R.id.artist_text));

        host.screen.recreate();
        host.idle();
        // Robolectric keeps managed dialogs in its own shadow and restores none: show the track
        // info dialog (id 2) again as the system's restore would.
        host.screen.get().showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog && restored.isShowing());
        // The restored dialog is a new one but must show the same title and server texts as the
        // first.
        assertEquals(shown(dialog, R.id.title_text), shown(restored, R.id.title_text));
        assertEquals(shown(dialog, R.id.shoutcast_text), shown(restored, R.id.shoutcast_text));
        assertEquals("A live stream.", shown(restored, R.id.description_text));
    }

    @Test
    public void serverWithoutStatsPageIsNotAskedAgain() throws Exception {
        String uri = serve(null);
        Audio24943 screen = host.start();
        int row = addLiveRow(screen, uri);

        pick(screen, row, 6);
        host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Radio", shown(dialog, R.id.title_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
        assertEquals("A live stream.", shown(dialog, R.id.description_text));
        // The single request was the failed one, and lastBadHtml holds the stream URI it belonged
        // to.
        assertEquals(1, requests.get());
        assertEquals(uri, screen.lastBadHtml);

        dialog.dismiss();
        pick(screen, row, 6);
        host.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
        // Opening the dialog again sends no request: the count stays 1.
        assertEquals(1, requests.get());
    }
}
