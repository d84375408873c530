/*
 * Runs the soundboard screen under Robolectric with resources whose first track file is a web
 * address, so the screen hands its playlist to the playlist manager service instead of building it
 * itself. Host is told to create WebManager wherever the manager would start, and WebManager
 * appends every started action and every broadcast, with the status stored at that moment, to one
 * static log. Each test compares that log with an expected sequence of steps. setUp clears the
 * static current playlist and the log, because both outlive a single test.
 */
package com.cyrevik.chakhssyat_3ibar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyrevik.chakhssyat_3ibar.start.Host;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The screen's expandable playlist: a web address among the track files (issue 4, job 9). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExpandablePlaylistTest {

    /**
     * Put in place of the first track file; tests check that it arrives as the URI of item 0 in
     * the shown playlist.
     */
    static final String URL = "http://localhost/stream.mp3";

    /** The app's resources (the same implementation and class loader) with the first track file a web address. */
    static Resources web(Resources base) {
        // Built on the base's class loader and given the base's implementation, so every lookup
        // except the overridden one returns the app's own values.
        Resources resources = new Resources(base.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                // Cloning means the replacement below changes only the array handed back by this
                // call.
                String[] array = super.getStringArray(id).clone();
                // Only the track-file array changes; titles, descriptions and types keep their
                // resource values.
                if (id == R.array.Audio24943_track_files)
                    array[0] = URL;
                return array;
            }
        };
        resources.setImpl(base.getImpl());
        return resources;
    }

    public static class WebScreen extends Audio24943 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // Wrapped once and cached, so every later call returns the same Resources object.
            if (resources == null)
                resources = web(super.getResources());
            return resources;
        }
    }

    /** The manager on the same resources; logs the actions started and the broadcasts with the status then. */
    public static class WebManager extends Audio24943_PlaylistManager {
        /**
         * Static so that tests can read it without a handle on the service instance that Host
         * creates; setUp clears it.
         */
        static final List<String> log = new CopyOnWriteArrayList<>();
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null)
                resources = web(super.getResources());
            return resources;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Logs only the part after the last dot, e.g. an action ending in ".LOAD" logs "LOAD".
            log.add(last(intent.getAction()));
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void sendBroadcast(Intent intent) {
            // The status is read at send time, giving entries such as "PLAYLIST_SAVED SAVED".
            log.add(last(intent.getAction()) + " " + readStatus(this));
            super.sendBroadcast(intent);
        }

        private static String last(String action) {
            // lastIndexOf gives -1 when there is no dot, so substring(0) keeps the whole action.
            return action.substring(action.lastIndexOf('.') + 1);
        }
    }

    private Host host;

    @Before
    public void setUp() {
        // The current playlist is static; without this, a playlist left by an earlier test would
        // change what LOAD and EXPAND report.
        Audio24943_PlaylistManager.setCurrentPlaylist(null);
        WebManager.log.clear();
    }

    @After
    public void tearDown() {
        // Null after the asset test, which finishes its host itself.
        if (host != null)
            host.finish();
    }

    private Audio24943 start(Class<? extends Audio24943> screenClass) {
        // The substitution must come before start, so that the first start of the manager already
        // creates a WebManager.
        host = new Host();
        host.substitute(Audio24943_PlaylistManager.class, WebManager.class);
        return host.start(screenClass);
    }

    /**
     * Checks that three rows are laid out and that the second row's title (the text before " | ")
     * is "Middle tone", then returns the adapter's playlist.
     */
    private static Playlist shown(Audio24943 screen) {
        android.support.v7.widget.RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Middle tone", Host.text(list.getChildAt(1)).split(" \\| ")[0]);
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    @Test
    public void firstStartExpandsShowsAndSavesThePlaylist() {
        // No saved file yet, so LOAD reports NOT_FOUND; the screen then requests EXPAND, and the
        // expansion is followed by a save.
        Audio24943 screen = start(WebScreen.class);

        assertEquals(Arrays.asList("LOAD", "PLAYLIST_NOT_LOADED NOT_FOUND", "EXPAND",
                "PLAYLIST_EXPANDED EXPANDED", "PLAYLIST_SAVED SAVED"), WebManager.log);
        assertEquals(URL, shown(screen).getItemUri(0));
        assertTrue(screen.getFileStreamPath("Audio24943_playlist.json").exists());
    }

    @Test
    public void aStartWithinTheDayLoadsTheSavedPlaylist() {
        start(WebScreen.class);
        // Finishing the host and clearing the static playlist and the log imitates a fresh start,
        // while the saved file stays behind.
        host.finish();
        Audio24943_PlaylistManager.setCurrentPlaylist(null);
        WebManager.log.clear();

        Audio24943 screen = start(WebScreen.class);

        // The loaded playlist is saved again at once.
        assertEquals(Arrays.asList("LOAD", "PLAYLIST_LOADED FRESH", "SAVE", "PLAYLIST_SAVED SAVED"),
                WebManager.log);
        assertEquals(URL, shown(screen).getItemUri(0));
    }

    @Test
    public void refreshShowsProgressExpandsAgainAndHidesIt() {
        // Every source gets a 500 ms duration, so the tapped track can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Audio24943 screen = start(WebScreen.class);
        ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.idle();
        WebManager.log.clear();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

        screen.onOptionsItemSelected(refresh);
        // Checked before idling: the progress bar is shown while the queued expansion has not yet
        // run.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.idle();

        assertEquals(Arrays.asList("EXPAND", "PLAYLIST_EXPANDED EXPANDED", "PLAYLIST_SAVED SAVED"),
                WebManager.log);
        assertNull(refresh.getActionView());
        assertEquals(URL, shown(screen).getItemUri(0));
        // The new playlist keeps the playing track.
        assertEquals(2, host.service(SoundboardService.class).getPlaylist().getCurrentIndex());
    }

    @Test
    public void anExpansionWithNoCurrentPlaylistEndsInAnErrorThatHidesTheProgress() {
        Audio24943 screen = start(WebScreen.class);
        WebManager.log.clear();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

        screen.onOptionsItemSelected(refresh);
        // Cleared after the refresh request but before idle runs the queued EXPAND, so the manager
        // finds no current playlist.
        Audio24943_PlaylistManager.setCurrentPlaylist(null);
        host.idle();

        // No save follows the error, and the progress bar is still removed.
        assertEquals(Arrays.asList("EXPAND", "ERROR ERROR_EXPANDING"), WebManager.log);
        assertNull(refresh.getActionView());
    }

    @Test
    public void stopSavesThePlaylistAndRestartLoadsIt() {
        start(WebScreen.class);
        WebManager.log.clear();

        // Stopping the screen triggers a save.
        host.screen.pause().stop();
        host.idle();
        assertEquals(Arrays.asList("SAVE", "PLAYLIST_SAVED SAVED"), WebManager.log);

        host.screen.restart().resume();
        host.idle();
        // subList(2, 4) skips the two entries logged by the earlier stop.
        assertEquals(Arrays.asList("LOAD", "PLAYLIST_LOADED FRESH"), WebManager.log.subList(2, 4));
    }

    @Test
    public void assetTracksAreBuiltOnTheScreenWithoutTheManager() {
        // Plain asset file names, so the screen builds its playlist itself, shows no refresh item,
        // and never starts the manager.
        Audio24943 screen = start(Audio24943.class);

        assertEquals("tone_1.wav", shown(screen).getItemUri(0));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        host.finish();
        // Nulled so that tearDown does not finish the host a second time.
        host = null;
        assertEquals(Arrays.asList(), WebManager.log);
    }
}
