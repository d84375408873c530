/*
 * Handles one request at a time on the IntentService's worker thread. It reads FILENAME from the
 * intent, parses the file with AudioCacheMap.read, and broadcasts the outcome in the default
 * category that receivers filter on. Only a FileNotFoundException yields an empty map. Any other
 * IO failure leads to ERROR, and so does a file name that is absent or empty.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME (written by AudioCacheSaver) and answers LOADED with the map in
 * AUDIO_CACHE, or ERROR, each with FILENAME. A file that does not exist yet loads as a new empty
 * map, which the cache service then fills.
 */
public class AudioCacheLoader extends IntentService {

    static final String LOADED = "com.cyrevik.chakhssyat_3ibar.AudioCacheLoader.broadcast.LOADED";
    static final String ERROR = "com.cyrevik.chakhssyat_3ibar.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME");
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            try {
                // Buffered because read makes many small reads; the finally closes the stream even
                // when parsing throws.
                final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    map = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            } catch (IOException e) {
                // A broken file is an error; map stays null.
            }
        }
        final Intent broadcast = new Intent(map != null ? LOADED : ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME", filename);
        // The map travels as a Parcelable, so a receiver rebuilds it through
        // AudioCacheMap.CREATOR.
        if (map != null) broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcast);
    }
}
