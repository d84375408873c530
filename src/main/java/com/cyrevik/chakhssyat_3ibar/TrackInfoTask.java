/*
 * A base for background tag reads. Subclasses supply doInBackground, and the shared readTags
 * helper turns a MediaMetadataRetriever with a set data source into a TrackMetadata. Progress is
 * Void, so only the result reaches the main thread.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background read of a track's details for the track info dialog. The screen keeps the running
 * one so it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the tags from a retriever whose data source is set, then releases it.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        try {
            TrackMetadata track = new TrackMetadata();
            // extractMetadata returns null for a tag the file lacks, and that null is stored as
            // is.
            track.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            track.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            track.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return track;
        } finally {
            // The release sits in finally so the retriever is freed even when a read throws. A
            // failing release is only printed, so it never replaces the returned tags or the
            // read's own exception.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
