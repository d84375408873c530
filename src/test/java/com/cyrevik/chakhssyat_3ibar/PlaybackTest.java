/*
 * Drives playback through the screen's rows, buttons and menu, and reads the outcome from the
 * newest STATE_CHANGED broadcast and from SoundboardService's fields and player. setUp gives every
 * media source a DURATION-long track, so players prepare and playToEnd can move the clock past a
 * track's end. Every interaction helper idles the host afterwards, so work queued by the screen
 * and the service has finished before anything is asserted. The service handle is taken once,
 * after the screen has started and bound it.
 */
package com.cyrevik.chakhssyat_3ibar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrevik.chakhssyat_3ibar.start.Host;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback through the soundboard screen and the SoundboardService it binds. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackTest {

    /**
     * Used both as the media length and as the time playToEnd advances, so that advance reaches
     * the completion exactly.
     */
    private static final int DURATION = 500;

    private Host host;
    private Audio24943 screen;
    private SoundboardService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host = new Host();
        screen = host.start();
        service = host.service(SoundboardService.class);
    }

    @After
    public void tearDown() {
        host.finish();
    }

    /**
     * The child index equals the row position only while every row is laid out; the three rows
     * here all are.
     */
    private void tapRow(int position) {
        ViewGroup list = screen.findViewById(R.id.recycler);
        list.getChildAt(position).performClick();
        host.idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.idle();
    }

    /** Lets the current track play to its end. */
    private void playToEnd() {
        // Moving the main looper's clock by the track length makes the shadow player complete;
        // idle then runs the service's reaction to that completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        host.idle();
    }

    private Intent lastState() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Broadcasts pile up during a test, so the search runs from the newest backwards; if no
        // state broadcast exists it returns null, and state() would then fail.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.cyrevik.chakhssyat_3ibar.broadcast.STATE_CHANGED".equals(sent.get(i).getAction()))
                return sent.get(i);
        }
        return null;
    }

    private String state() {
        return lastState().getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.STATE");
    }

    private String playingTitle() {
        AudioItem item = lastState().getParcelableExtra("com.cyrevik.chakhssyat_3ibar.extra.CURRENT_ITEM");
        return item.title;
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        tapRow(1);

        assertEquals("Playing", state());
        assertEquals("Middle tone", playingTitle());
        assertEquals(1, lastState().getIntExtra("com.cyrevik.chakhssyat_3ibar.extra.PLAYER_TYPE", 0));
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Middle tone", service.getNowPlayingTitle());
        assertTrue(shadowOf(service.player).isReallyPlaying());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        tapRow(2);
        MediaPlayer player = service.player;

        click(R.id.pause);
        assertEquals("Paused", state());
        assertFalse(shadowOf(player).isReallyPlaying());

        click(R.id.play);
        assertEquals("Playing", state());
        assertEquals("High tone", playingTitle());
        // Resuming after a pause reuses the same MediaPlayer instead of creating a new one.
        assertSame(player, service.player);
        assertTrue(shadowOf(player).isReallyPlaying());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        tapRow(0);

        click(R.id.next);
        assertEquals("Middle tone", playingTitle());
        assertEquals("Playing", state());

        click(R.id.prev);
        assertEquals("Low tone", playingTitle());
        assertEquals("Playing", state());
    }

    @Test
    public void stopReleasesThePlayer() {
        tapRow(0);

        click(R.id.stop);

        assertEquals("Stopped", state());
        assertNull(service.player);
        // After a stop there is no player and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // In single-track repeat, the end of the track replays the same title on a new player
        // object.
        menu(R.id.repeat_mode_single);
        tapRow(1);
        MediaPlayer first = service.player;
        playToEnd();
        assertEquals("Middle tone", playingTitle());
        assertEquals("Playing", state());
        assertNotSame(first, service.player);

        menu(R.id.repeat_mode_all);
        // In repeat-all, the end of the last row (2) wraps round to row 0, "Low tone".
        tapRow(2);
        playToEnd();
        assertEquals("Low tone", playingTitle());
        assertEquals("Playing", state());

        // With repeat off, the end of the last track stops playback and leaves the service
        // inactive.
        menu(R.id.repeat_mode_off);
        tapRow(2);
        playToEnd();
        assertEquals("Stopped", state());
        assertFalse(service.isActive());
    }

    @Test
    public void aMissingFileShowsAnErrorInTheStatusLine() {
        // The item in the service's playlist is changed before the tap, so opening that track
        // fails.
        service.getPlaylist().getItem(1).uri = "missing.wav";

        tapRow(1);

        TextView status = screen.findViewById(R.id.track_title);
        assertEquals(screen.getString(R.string.unable_to_play, "Middle tone"), status.getText().toString());
        assertEquals("Stopped", state());
        assertNull(service.player);
    }

    @Test
    public void aWebTrackStreamsUntilTheCacheHoldsItsFile() throws Exception {
        AudioItem item = service.getPlaylist().getItem(0);
        // An http URI makes the service stream from the address itself.
        item.uri = "http://localhost/low.wav";
        tapRow(0);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(item.uri), shadowOf(service.player).getDataSource());

        // A real file in the cache directory, registered with the cache service as the downloaded
        // copy of that URI.
        File file = new File(screen.getCacheDir(), "low.wav");
        assertTrue(file.createNewFile());
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setPath(item.uri, file.getPath());
        cache.setDownloaded(item.uri, true);
        // "Download and play" of a track already in the cache: AUTOPLAY plays the file.
        cache.downloadAudio(item.uri, false, true);
        host.idle();
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.player).getDataSource());
        assertEquals("Playing", state());

        // A later tap finds the file through the cache as well.
        tapRow(1);
        // Tapping row 1 first moves playback away from track 0, so this tap opens track 0 again
        // and has to find its file once more.
        tapRow(0);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.player).getDataSource());
    }

    @Test
    public void theRepeatButtonCyclesItsModesAndTheModeIsKept() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // Three clicks step through ONE_TRACK, ALL_TRACKS and OFF, each with its own toast; the
        // fourth click returns to ONE_TRACK.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        click(R.id.indicator_repeat);

        // A new host starts a new service, so the ONE_TRACK read below must come from storage that
        // outlives the old service.
        host.finish();
        host = new Host();
        screen = host.start();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(SoundboardService.class).getRepeatMode());
    }

    @Test
    public void shareSendsThePlayingTitle() {
        tapRow(1);
        menu(R.id.share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Middle tone"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playbackStopsOnLeavingTheScreenButNotOnRotation() {
        tapRow(0);
        // Rotating and recreating is a configuration change and keeps playback going, whereas
        // userLeaving stops it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.screen.recreate();
        host.idle();
        assertEquals("Playing", state());

        host.screen.userLeaving();
        host.idle();
        assertEquals("Stopped", state());
    }
}
