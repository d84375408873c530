/*
 * Exercises the ringtone and share entries of a row's context menu through TrackInfoTest's pick
 * and addLiveRow helpers, with external storage reported as mounted. The write-settings grant is
 * put into app ops before the screen starts. Outcomes are read from the system default ringtone
 * URI and the MediaStore row it points to, and from toasts, alert dialogs and started activities.
 */
package com.cyrevik.chakhssyat_3ibar;

import static com.cyrevik.chakhssyat_3ibar.TrackInfoTest.addLiveRow;
import static com.cyrevik.chakhssyat_3ibar.TrackInfoTest.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.cyrevik.chakhssyat_3ibar.start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RingtoneTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own Host.
     */
    private final Host host = new Host();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.finish();
    }

    /** The "modify system settings" grant, which Settings.System.canWrite reads from app ops. */
    private void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ALLOWED lets the ringtone be set directly, while MODE_ERRORED makes the screen ask
        // for the grant first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private Uri defaultRingtone() {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // The stream is closed even when reading fails.
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    @Test
    public void ringtoneBecomesAMediaStoreCopyOfTheTrack() throws Exception {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        Audio24943 screen = host.start();

        // Row 0 is the "Low tone" track, whose asset the copy must match.
        pick(screen, 0, 1);
        host.idle();

        Uri ringtone = defaultRingtone();
        Cursor row = host.app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
        assertTrue(row.moveToFirst());
        // RELATIVE_PATH may end with a slash, so it is trimmed before the comparison.
        assertEquals(Environment.DIRECTORY_RINGTONES, row.getString(0).replaceAll("/$", ""));
        assertEquals("Low tone", row.getString(1));
        assertEquals(1, row.getInt(2));
        row.close();
        byte[] copy = readAll(host.app.getContentResolver().openInputStream(ringtone));
        // The MediaStore copy must be byte-for-byte equal to the asset tone_1.wav.
        assertArrayEquals(readAll(host.app.getAssets().open("Audio24943/playlist_242086_62321_24943/tone_1.wav")), copy);
        assertEquals("com.cyrevik.chakhssyat_3ibar.SetRingtoneService.RINGTONE_SET",
                shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void cancellingTheWriteSettingsRequestLeavesNothingPending() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio24943 screen = host.start();

        pick(screen, 0, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage().toString());
        // The negative button turns the request down.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();

        // A grant arriving afterwards sets nothing.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // A later successful result with request code 50 must not set anything, which shows the
        // cancelled request was dropped.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.idle();
        assertNull(defaultRingtone());
    }

    @Test
    public void noPhoneServiceMeansNoRingtoneEntry() {
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone service, the menu still has entries, but none of them is in group 1.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audio24943 screen = host.start();

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, 0);
        assertTrue(menu.size() > 0);
        for (int i = 0; i < menu.size(); i++)
            assertTrue(menu.getItem(i).getGroupId() != 1);
    }

    @Test
    public void liveStreamIsRefused() {
        Audio24943 screen = host.start();

        // addLiveRow returns the new row's position, which is passed on to pick.
        pick(screen, addLiveRow(screen, "http://localhost/live"), 1);
        host.idle();

        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(defaultRingtone());
    }

    @Test
    public void shareOnARowSendsItsTitle() {
        Audio24943 screen = host.start();

        // Row 2 is "High tone", and its title must appear in the share text.
        pick(screen, 2, 4);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "High tone"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
