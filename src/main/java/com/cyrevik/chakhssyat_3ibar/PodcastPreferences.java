/*
 * Reads the player type stored under PLAYER_TYPE in the default shared preferences, falling back
 * to STREAM.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string is not a PlayerType name.
        return PlayerType.valueOf(name);
    }
}
