/*
 * Has a single method, so a lambda can serve as the callback.
 */
package com.cyrevik.chakhssyat_3ibar;

/**
 * Called on the main thread with the tags read, or null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata track);
}
