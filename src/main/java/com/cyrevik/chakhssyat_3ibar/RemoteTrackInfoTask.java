/*
 * Opens a web address with MediaMetadataRetriever on a background thread, reads its tags through
 * readTags, and gives the result, or null on failure, to the callback on the UI thread.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a sound file at a web address.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The header map selects the setDataSource overload that takes the string as a network
            // address.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata track) {
        callback.onTrackInfo(track);
    }
}
