package com.tallalio.mobile.legend.ringtones.offline;

/**
 * Stand-in for the ad service's one-time setup. It loads and shows no ads.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void initialize() {
    }
}
