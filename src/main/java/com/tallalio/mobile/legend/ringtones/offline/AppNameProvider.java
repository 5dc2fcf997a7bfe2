/*
 * Static helpers that name the app's string resource and turn a resource id into text.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;

/**
 * The app's name, for texts that fall back to it.
 */
public final class AppNameProvider {
    private AppNameProvider() {
    }

    /** The string resource of the app's name. */
    public static int getAppNameRes(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int appNameRes) {
        // Throws Resources.NotFoundException for an id that has no string.
        return context.getString(appNameRes);
    }
}
