/*
 * Turns a playback position in whole seconds into a clock-style string for the radio controls'
 * time label.
 */
package com.caltavex.player;

import java.util.Locale;

/**
 * Formats a playback position for the time label of the radio controls.
 */
final class TimeFormat {

    /**
     * @param seconds a position in whole seconds, as AudioService reports it
     * @return m:ss under an hour and h:mm:ss from an hour on: 0 gives "0:00", 75 gives "1:15"
     * and 3725 gives "1:02:05"
     */
    static String format(int seconds) {
        int hours = seconds / 3600;
        // Minutes wrap at 60, so with hours present 3725 gives 2 here rather than 62.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps the digits in ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
