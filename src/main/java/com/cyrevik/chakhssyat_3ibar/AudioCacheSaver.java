/*
 * Handles one save at a time on the IntentService's worker thread. It needs both a non-empty
 * FILENAME and a map in AUDIO_CACHE. It opens the file in private mode, which replaces any earlier
 * contents, writes the map, and closes the file. A missing input or an IO failure answers ERROR
 * instead of SAVED.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app's file FILENAME (the format is
 * AudioCacheMap.write) and answers SAVED or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final String SAVED = "com.cyrevik.chakhssyat_3ibar.AudioCacheSaver.broadcast.SAVED";
    static final String ERROR = "com.cyrevik.chakhssyat_3ibar.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.cyrevik.chakhssyat_3ibar.extra.AUDIO_CACHE");
        // Starts as ERROR, so every path that does not finish a write reports it.
        String action = ERROR;
        if (filename != null && filename.length() > 0 && map != null) {
            try {
                final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(filename, Context.MODE_PRIVATE)));
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                // Set only after close returns, because buffered bytes are flushed on close and a
                // failed flush must count as an error.
                action = SAVED;
            } catch (IOException e) {
                // Deleting a half-written file means the loader later finds no file and starts
                // with an empty map.
                deleteFile(filename);
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
