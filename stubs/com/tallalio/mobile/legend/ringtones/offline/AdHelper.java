package com.tallalio.mobile.legend.ringtones.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's screen helper. It loads and shows no ads; the container (which
 * may be null) stays empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }
}
