/*
 * Turns a millisecond count into the clock text shown beside playback.
 */
package com.privator.five_lights;

import java.util.Locale;

/**
 * Formats playback times for the screens' time labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * @return "m:ss" below one hour, "h:mm:ss" from one hour on.
     */
    public static String format(int millis) {
        // Sub-second parts are dropped. For example, 3725000 ms gives 1 hour, 62 % 60 = 2 minutes
        // and 5 seconds, so "1:02:05"; 59999 ms gives "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
