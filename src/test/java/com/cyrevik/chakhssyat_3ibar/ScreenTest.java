/*
 * Runs the soundboard activity Audio24943 under Robolectric and checks its track list, options
 * menu, repeat setting, status line after recreation, service unbinding and scrolling to the
 * playing row. It then checks the helpers the screen rests on: InterstitialHelperBase through the
 * local Helper, the manifest's Glide module and MaxTextureSizeLinearLayout. Host starts a fresh
 * screen before each test and finishes it after. host.idle() follows every broadcast, click or
 * recreation, so their effects are in place before anything is asserted.
 */
package com.cyrevik.chakhssyat_3ibar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.cyrevik.chakhssyat_3ibar.start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The soundboard screen as the launcher opens it, and the small parts it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * screen keeps the first instance; after recreate() the tests read the new one through
     * host.screen.get().
     */
    private Host host;
    private Audio24943 screen;

    @Before
    public void setUp() {
        host = new Host();
        screen = host.start();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    @Test
    public void theScreenListsTheTracksOfTheResourceArrays() {
        assertEquals("Soundboard", screen.getTitle().toString());
        ViewGroup list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio24943_track_titles);
        // Exactly 3 rows are shown, and row i must begin with entry i of Audio24943_track_titles,
        // so the rows keep the array's order.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertTrue(Host.text(list.getChildAt(i)).startsWith(titles[i]));
        assertNotNull(screen.findViewById(R.id.indicator_repeat));
    }

    @Test
    public void theOptionsMenuHasNoRefreshForAPlaylistOfAssets() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.goto_current_track));
        assertNotNull(menu.findItem(R.id.stop));
        Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        assertNotNull(repeat.findItem(R.id.repeat_mode_off));
        assertNotNull(repeat.findItem(R.id.repeat_mode_single));
        assertNotNull(repeat.findItem(R.id.repeat_mode_all));
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void theCheckedRepeatModeFollowsTheSetting() {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so the screen marks the menu from the mode just chosen, as it would
        // before the menu is next shown.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void theStatusLineSurvivesRecreation() {
        Intent error = new Intent("com.cyrevik.chakhssyat_3ibar.broadcast.ERROR");
        error.putExtra("com.cyrevik.chakhssyat_3ibar.extra.ERROR_MESSAGE", "No sound");
        screen.sendBroadcast(error);
        host.idle();

        host.screen.recreate();
        host.idle();

        TextView status = host.screen.get().findViewById(R.id.track_title);
        assertEquals("No sound", status.getText().toString());
    }

    @Test
    public void stoppingBeforeTheServicesConnectStillUnbindsThem() {
        // stop() comes before any idle, so the second screen is stopped before its service
        // connections can report in; afterwards the bound count must be back to this value.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        Robolectric.buildActivity(Audio24943.class).create().start().stop();
        host.idle();
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() {
        // Every source gets a 500 ms duration and no preparation delay, so the shadow player can
        // prepare whichever track is clicked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.idle();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(2, ((ListView) screen.findViewById(R.id.recycler)).getSelectedItemPosition());
    }

    /** The README's example, and the other states of an interstitial helper. */
    @Test
    public void anInterstitialHelperRunsItsActionAsItsStateSays() {
        // All three helpers add to one list, so indices 0, 1 and 2 show the order in which their
        // actions ran.
        List<String> runs = new ArrayList<>();
        Helper afterShow = new Helper(AdState.AFTER_SHOW, false);
        assertFalse(afterShow.show(screen, () -> runs.add("after")));
        assertEquals(List.of("after"), runs);

        Helper onDismiss = new Helper(AdState.ON_DISMISS, true);
        assertTrue(onDismiss.show(screen, () -> runs.add("dismissed")));
        // Showing defers an ON_DISMISS action: the size stays 1 until handleDismissed adds it at
        // index 1.
        assertEquals(1, runs.size());
        onDismiss.handleDismissed();
        assertEquals("dismissed", runs.get(1));

        Helper onFailure = new Helper(AdState.ON_FAILURE, true);
        onFailure.show(screen, () -> runs.add("failed"));
        onFailure.handleDismissed();
        // For ON_FAILURE a dismissal runs nothing; only handleLoadFailure adds "failed" at index
        // 2.
        assertEquals(2, runs.size());
        onFailure.handleLoadFailure();
        assertEquals("failed", runs.get(2));
    }

    @Test
    public void theStateReceiverKeepsTheItemOfTheNextPause() {
        // pendingItemUpdate and currentItem are static fields of InterstitialHelperBase, so the
        // test sets the flag itself.
        InterstitialHelperBase.registerStateReceiver(screen);
        InterstitialHelperBase.pendingItemUpdate = true;
        // Trace: Playing a.wav leaves the flag set; Paused b.wav records b.wav and clears the
        // flag; Paused c.wav then finds it clear and changes nothing.
        sendState("Playing", "a.wav");
        sendState("Paused", "b.wav");
        sendState("Paused", "c.wav");
        InterstitialHelperBase.unregisterStateReceiver(screen);
        assertEquals("b.wav", InterstitialHelperBase.currentItem.uri);
        assertFalse(InterstitialHelperBase.pendingItemUpdate);
    }

    /**
     * Idles after each broadcast so the receiver handles one state before the next one arrives.
     */
    private void sendState(String state, String uri) {
        Intent intent = new Intent("com.cyrevik.chakhssyat_3ibar.broadcast.STATE_CHANGED");
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.STATE", state);
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.CURRENT_ITEM", new AudioItem(uri, uri, "", AudioItem.Type.AUDIO));
        screen.sendBroadcast(intent);
        host.idle();
    }

    @Test
    public void glideDecodesInFullColour() throws Exception {
        // Exactly one GlideModule must be declared in the manifest; the builder keeps its decode
        // format in a private field, which is read by reflection.
        List<GlideModule> modules = new ManifestParser(screen).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(screen);
        modules.get(0).applyOptions(screen, builder);
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }

    @Test
    public void theRootLayoutRecordsTheLimitsOfAHardwareCanvas() {
        // The canvas reports hardware acceleration and unequal limits, 4096 wide and 2048 high, so
        // a swap of width and height would fail.
        MaxTextureSizeLinearLayout root = new MaxTextureSizeLinearLayout(screen, null);
        root.draw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        assertTrue(root.willNotDraw());
    }

    /**
     * Fixes the state that InterstitialHelperBase is given and answers isReady, canShow and
     * canLoad with the same flag; load() does nothing.
     */
    private static class Helper extends InterstitialHelperBase {
        private final int state;
        private final boolean shows;

        Helper(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        protected boolean isReady(Activity activity) {
            return shows;
        }

        protected boolean canShow(Activity activity) {
            return shows;
        }

        protected boolean canLoad() {
            return shows;
        }

        protected void load() {
        }

        protected int getState() {
            return state;
        }
    }
}
