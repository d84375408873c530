/*
 * Turns a millisecond position into clock text.
 */
package com.cyrevik.chakhssyat_3ibar;

import java.util.Locale;

/**
 * Formats a playback position.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatTime(int millis) {
        // Integer division drops partial seconds. For example, 3725500 ms gives 3725 s, hours 1,
        // minutes 62 % 60 = 2 and seconds 5, which is "1:02:05". 65000 ms gives "1:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
