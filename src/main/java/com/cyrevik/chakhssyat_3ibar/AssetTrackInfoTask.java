/*
 * Extends TrackInfoTask. doInBackground points a MediaMetadataRetriever at the slice of the
 * packaged file given by the descriptor, then reads the tags through readTags. onPostExecute hands
 * the result to the callback; the result is null when the retriever throws.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a sound in the app's assets, through its file descriptor, and closes it.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length matter because an asset descriptor points into the packaged
            // file, not at a file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Closed in finally, so the descriptor is released whether the read succeeded or
                // threw.
                afd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata track) {
        callback.onTrackInfo(track);
    }
}
