/*
 * One stream's title and listener counters. The title is fixed and never null, while the counters
 * are public and set field by field after construction.
 */
package com.cyrevik.chakhssyat_3ibar;

/**
 * A live-stream server's figures and current song title. empty() is the shared "no figures"
 * instance, recognised by reference.
 */
public class TrackInfo {
    /**
     * Shared by every caller of empty(). Because its counters are public and mutable, a write to
     * them changes what every holder of this instance sees.
     */
    private static final TrackInfo EMPTY = new TrackInfo("");

    private final String title;
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    TrackInfo(String title) {
        this.title = (title != null) ? title : "";
    }

    public String getTitle() {
        return title;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }
}
