/*
 * Turns milliseconds into whole seconds, then splits them into hours, minutes and seconds.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import java.util.Locale;

/**
 * Formats a playback position or duration in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        // -1 stands for an unknown time, shown as "0:00" like the screens do.
        int seconds = Math.max(millis, 0) / 1000;
        // E.g. 3723000 ms is 3723 s: 1 hour, 62 % 60 = 2 minutes and 3 seconds, giving 1:02:03;
        // 3000 ms gives 0:03.
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
