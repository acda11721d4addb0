package com.zenlevia.newmusicshaze;

import java.util.Locale;

/**
 * Formats a play position for the time display.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 75000 as "1:15".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
