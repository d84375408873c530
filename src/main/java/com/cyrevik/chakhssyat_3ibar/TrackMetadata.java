/*
 * A plain mutable holder that readTags fills field by field.
 */
package com.cyrevik.chakhssyat_3ibar;

/**
 * Tags of a sound file; a missing tag is null.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
