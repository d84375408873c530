/*
 * Builds the playlist manager with Robolectric and calls onHandleIntent directly, so every action
 * runs to completion on the test thread before anything is asserted. Results are read from the
 * last broadcast, from the status readStatus returns, from the saved file and from the static
 * current playlist. screenPlaylist yields an empty playlist with the folder, repeat mode and owner
 * the screen uses, and every intent names the same file in the app's files directory. The last
 * tests exercise PlaylistExpander, PlaylistFile and Playlist's next and previous directly.
 */
package com.cyrevik.chakhssyat_3ibar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

/** The playlist manager's load, expand, save and cancel, and the playlist's own rules (issue 4, job 9). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistManagerTest {

    /**
     * Passed as EXTRA_FILENAME and checked through getFileStreamPath and openFileOutput, so every
     * test works on one file.
     */
    private static final String FILE = "Audio24943_playlist.json";
    /**
     * Becomes the playlist's audio folder and the id carried by the EXPANDED broadcast.
     */
    private static final String FOLDER = "Audio24943/playlist_242086_62321_24943";

    private Application app;
    private Audio24943_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared before the service is created, so no playlist from an earlier test is left over.
        Audio24943_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio24943_PlaylistManager.class).create().get();
    }

    /** The playlist Audio24943.refreshPlaylistFromResources hands to the manager. */
    private Playlist screenPlaylist() {
        // No expand call is made, so the built playlist has no items; the tests add their own or
        // let the manager fill it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = FOLDER;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.activityClassName = Audio24943.class.getName();
        return expander.build();
    }

    private static Intent intent(String action) {
        return new Intent(action).putExtra(Audio24943_PlaylistManager.EXTRA_FILENAME, FILE);
    }

    /**
     * Names the four resource arrays the manager reads tracks from, and asks for a save
     * afterwards, which adds the SAVED broadcast.
     */
    private static Intent expandIntent() {
        return intent(Audio24943_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio24943_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio24943_track_files)
                .putExtra(Audio24943_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio24943_track_titles)
                .putExtra(Audio24943_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio24943_track_descriptions)
                .putExtra(Audio24943_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio24943_track_types)
                .putExtra(Audio24943_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * maxAge is in milliseconds; a file older than that is reported STALE instead of being loaded.
     */
    private static Intent loadIntent(long maxAge) {
        return intent(Audio24943_PlaylistManager.ACTION_LOAD)
                .putExtra(Audio24943_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * The status must agree in both places: in the broadcast extra and in what readStatus returns.
     */
    private void assertBroadcast(String action, PlaylistStatus status) {
        Intent last = lastBroadcast();
        assertEquals(action, last.getAction());
        assertEquals(status.name(), last.getStringExtra(Audio24943_PlaylistManager.EXTRA_STATUS));
        assertEquals(status, Audio24943_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandBuildsTracksFromResourcesKeepsThePlaylistAndSavesIt() {
        Playlist current = screenPlaylist();
        Audio24943_PlaylistManager.setCurrentPlaylist(current);
        manager.onHandleIntent(expandIntent());

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The broadcasts come in order: index 0 is EXPANDED, carrying the folder as its id, and
        // index 1 is SAVED.
        assertEquals(Audio24943_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, sent.get(0).getAction());
        assertEquals(FOLDER, sent.get(0).getStringExtra(Audio24943_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(Audio24943_PlaylistManager.BROADCAST_PLAYLIST_SAVED, sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio24943_PlaylistManager.readStatus(app));
        assertFalse(Audio24943_PlaylistManager.isBusy(app));
        assertTrue(app.getFileStreamPath(FILE).exists());

        Playlist expanded = Audio24943_PlaylistManager.getCurrentPlaylist();
        // It is still the same playlist, but now holds one track for each file in the resource
        // array, in the same order.
        assertTrue(expanded.isSamePlaylist(current));
        assertEquals(FOLDER, expanded.audioFolder);
        assertEquals(Audio24943.class.getName(), expanded.ownerClassName);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
        String[] files = app.getResources().getStringArray(R.array.Audio24943_track_files);
        String[] uris = new String[expanded.size()];
        for (int i = 0; i < uris.length; i++)
            uris[i] = expanded.getItemUri(i);
        assertArrayEquals(files, uris);
    }

    @Test
    public void savedPlaylistLoadsWithinItsMaxAge() {
        Playlist saved = screenPlaylist();
        // Two items, one of them a live stream, with index 1 current, so the save and load below
        // must keep the item types and the current index.
        saved.items.add(new AudioItem("http://localhost/a.mp3", "A", "first", AudioItem.Type.AUDIO));
        saved.items.add(new AudioItem("radio", "R", "live", AudioItem.Type.LIVE_STREAM));
        saved.setCurrentIndex(1);
        Audio24943_PlaylistManager.setCurrentPlaylist(saved);
        manager.onHandleIntent(intent(Audio24943_PlaylistManager.ACTION_SAVE));
        // Cleared so that the playlist can only come back from the file.
        Audio24943_PlaylistManager.setCurrentPlaylist(null);

        manager.onHandleIntent(loadIntent(60000));

        assertEquals(Audio24943_PlaylistManager.BROADCAST_PLAYLIST_LOADED, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio24943_PlaylistManager.readStatus(app));
        Playlist loaded = Audio24943_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.items, loaded.items);
        assertTrue(loaded.getItem(1).type.isLiveStream());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Audio24943.class.getName(), loaded.ownerClassName);
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        Audio24943_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        manager.onHandleIntent(intent(Audio24943_PlaylistManager.ACTION_SAVE));
        // A 20 ms wait against a 5 ms maximum age guarantees that the file is older than allowed.
        Thread.sleep(20);
        manager.onHandleIntent(loadIntent(5));
        assertBroadcast(Audio24943_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);
    }

    @Test
    public void missingFileIsNotFound() {
        manager.onHandleIntent(loadIntent(60000));
        assertBroadcast(Audio24943_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void expandWithoutCurrentPlaylistIsAnError() {
        manager.onHandleIntent(expandIntent());
        assertBroadcast(Audio24943_PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING);
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsQueuedLoadAndExpansion() {
        Audio24943_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        // The cancel comes through onStartCommand, and both requests handled after it end as
        // cancelled.
        manager.onStartCommand(new Intent(Audio24943_PlaylistManager.ACTION_CANCEL), 0, 1);

        manager.onHandleIntent(loadIntent(60000));
        assertBroadcast(Audio24943_PlaylistManager.BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING);
        Playlist current = Audio24943_PlaylistManager.getCurrentPlaylist();
        manager.onHandleIntent(expandIntent());
        // Every broadcast is scanned, because the cancel status need not be in the last one; none
        // of them may be EXPANDED.
        boolean reported = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(Audio24943_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(sent.getAction()));
            reported |= PlaylistStatus.CANCELLED_EXPANDING.name()
                    .equals(sent.getStringExtra(Audio24943_PlaylistManager.EXTRA_STATUS));
        }
        assertTrue(reported);
        // Identity check: the cancelled expansion leaves the very same playlist object in place.
        assertTrue(current == Audio24943_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelledExpanderStaysCancelledAndBuildsNoTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // Cancelled before expand runs: expand returns normally, the expander stays cancelled, and
        // the build has no tracks.
        expander.cancel();
        String[] one = {"a.mp3"};
        expander.expand(one, one, one, new String[] {"audio"});
        assertTrue(expander.isCancelled());
        assertEquals(0, expander.build().size());
    }

    @Test
    public void badFileFailsWithoutThrowingAndMissingFileThrows() throws Exception {
        // Content that is not a playlist makes read set the state to FAILED instead of throwing; a
        // file that does not exist makes it throw FileNotFoundException.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, FILE);
        assertEquals(Playlist.PlaylistFile.FileState.FAILED, file.state);
        try {
            new Playlist.PlaylistFile().read(app, "absent.json");
            throw new AssertionError("read an absent file");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = screenPlaylist();
        for (String uri : new String[] {"a", "b", "c"})
            p.items.add(new AudioItem(uri, uri, "", AudioItem.Type.AUDIO));
        // Three items, with no current index set yet.
        assertEquals(0, p.next(Playlist.Trigger.END_OF_TRACK)); // no current index: the first track

        // With ONE_TRACK, END_OF_TRACK repeats 0, MANUAL moves on to 1, previous goes back from 1
        // to 0, and previous from 0 wraps to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, p.next(Playlist.Trigger.END_OF_TRACK));
        assertEquals(1, p.next(Playlist.Trigger.MANUAL));
        assertEquals(0, p.previous());
        assertEquals(2, p.previous());

        // With OFF, END_OF_TRACK from 2 returns -1 and leaves the current index at 2, while MANUAL
        // still wraps round to 0.
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(-1, p.next(Playlist.Trigger.END_OF_TRACK));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, p.next(Playlist.Trigger.MANUAL));

        p.setCurrentIndex(2);
        // With ALL_TRACKS, END_OF_TRACK from the last index 2 wraps round to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(Playlist.Trigger.END_OF_TRACK));
    }
}
