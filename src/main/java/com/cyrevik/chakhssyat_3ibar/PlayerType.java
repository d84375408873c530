/*
 * Lists the playback modes; STREAM is the only one and is the stored default.
 */
package com.cyrevik.chakhssyat_3ibar;

/**
 * How the app plays its tracks.
 */
public enum PlayerType {
    STREAM
}
