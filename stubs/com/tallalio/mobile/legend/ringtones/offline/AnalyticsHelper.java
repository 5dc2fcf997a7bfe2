package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;

/**
 * Stand-in for the analytics service's helper: it keeps only the on/off switch, so isEnabled()
 * answers what enable and disable set. Nothing is recorded or sent.
 */
public final class AnalyticsHelper {
    private static boolean enabled;

    private AnalyticsHelper() {
    }

    public static void enable(Context context) {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
