package com.cyrevik.chakhssyat_3ibar;

import static com.cyrevik.chakhssyat_3ibar.TrackInfoTest.addLiveRow;
import static com.cyrevik.chakhssyat_3ibar.TrackInfoTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RingtoneTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        host.finish();
    }

    private void allowWriteSettings() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
    }

    private boolean serviceStarted() {
        return shadowOf(host.app).peekNextStartedService() != null;
    }

    @Test
    public void ringtoneBecomesTheDefaultCopyOfTheTrack() throws Exception {
        allowWriteSettings();
        Audio24943 screen = host.start();

        pick(screen, 0, 1);
        host.idle();

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        ContentValues values = inserts.get(0).getContentValues();
        File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), copy.getParentFile());
        assertEquals(host.app.getAssets().openFd("Audio24943/playlist_242086_62321_24943/tone_1.wav").getLength(), copy.length());
        assertEquals("Low tone", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(inserts.get(0).getUri() + "/1", String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE)));
        Intent answer = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
        assertEquals("com.cyrevik.chakhssyat_3ibar.SetRingtoneService.RINGTONE_SET", answer.getAction());
    }

    @Test
    public void cancellingTheWriteSettingsRequestLeavesNothingPending() {
        Audio24943 screen = host.start();

        pick(screen, 0, 1);
        host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();

        // Even a grant arriving afterwards sets nothing.
        allowWriteSettings();
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertFalse(serviceStarted());
        assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void noPhoneServiceMeansNoRingtoneEntry() {
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        allowWriteSettings();
        Audio24943 screen = host.start();

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, 0);
        for (int i = 0; i < menu.size(); i++)
            assertTrue(menu.getItem(i).getGroupId() != 1);
        assertTrue(menu.size() > 0);
    }

    @Test
    public void liveStreamIsRefused() {
        allowWriteSettings();
        Audio24943 screen = host.start();

        pick(screen, addLiveRow(screen, "http://localhost/live"), 1);

        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertFalse(serviceStarted());
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE));
    }
}
