/*
 * Handles one request at a time on the IntentService worker. It opens the track from assets or the
 * network and copies it into the public ringtone, notification or alarm folder. It then registers
 * the copy in MediaStore and makes it the default for that sound type. From Android 10 the media
 * store creates the file and the bytes are written through its content URI; before that, the file
 * is written directly and its path is given to MediaStore as DATA. A null item, a refused insert
 * and any exception all end in the same ERROR broadcast with no detail.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder for its sound type, adds it to the media store and makes
 * it the default ringtone, notification or alarm sound. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.cyrevik.chakhssyat_3ibar.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.cyrevik.chakhssyat_3ibar.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.cyrevik.chakhssyat_3ibar.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.cyrevik.chakhssyat_3ibar.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.cyrevik.chakhssyat_3ibar.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to ringtone, and any value other than notification or alarm also
        // selects the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // ERROR is the default and is replaced only when setSound returns true, so every path out
        // of the try sends exactly one broadcast.
        String action = BROADCAST_ERROR;
        try {
            if (item != null && setSound(item, folder, type))
                action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The file name is the URI's last segment, so "sounds/bell.mp3" gives "bell.mp3", and its
        // extension drives the MIME guess.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // For each of the three known types exactly one flag is true, matching the folder chosen
        // above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The public sound folders are on external storage.
        ContentResolver resolver = getContentResolver();
        Uri soundUri;
        // The source is opened before any file or media row is created, so a track that cannot be
        // reached leaves nothing behind.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file in the folder and hands out
                // its stream; a path of the app's own is refused.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null result means no row was created; returning false then becomes an ERROR
                // broadcast.
                if (soundUri == null)
                    return false;
                // copy closes the output stream, and the finally below closes the input.
                copy(in, resolver.openOutputStream(soundUri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder cannot be made, FileOutputStream throws and the request ends in
                // ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                // An existing file with the same name is overwritten.
                copy(in, new FileOutputStream(file));
                // DATA tells the media store where the finished file is, so here the insert comes
                // after the copy, unlike the branch above.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null)
                    return false;
            }
        } finally {
            in.close();
        }
        // Reached only after the copy and insert succeeded; a SecurityException from changing this
        // system setting is caught in onHandleIntent and reported as ERROR, while the media entry
        // stays.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * An asset track is read from the playlist's asset folder, a web track from its address.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            // A null or empty folder leaves the bare uri as the path; folder "audio" with uri
            // "bell.mp3" opens "audio/bell.mp3".
            if (folder != null && !"".equals(folder))
                path = folder + "/" + path;
            return getAssets().open(path);
        }
        // Any uri that is not an asset is treated as a URL; the 15-second timeouts limit both
        // connecting and each read.
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Throws for an error status, so only the file itself is copied.
        return connection.getInputStream();
    }

    /**
     * Always closes the output and never the input, which stays with the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }
}
