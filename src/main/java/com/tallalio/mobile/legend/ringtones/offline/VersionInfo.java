/*
 * Asks the package manager for this app's own package info and returns its versionName.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version text, as the manifest gives it.
 */
public final class VersionInfo {
    private VersionInfo() {
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup gives empty text instead of an exception.
            return "";
        }
    }
}
