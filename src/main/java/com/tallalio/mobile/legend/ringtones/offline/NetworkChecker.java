/*
 * Answers two static yes/no checks: whether an active network is connected, and whether external
 * storage is mounted. Both read the current state on every call and keep nothing between calls.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The conditions the audio cache depends on. Callable from any thread.
 */
public class NetworkChecker
{

    /**
     * @return Whether the device has a connected network, so downloads can run.
     */
    public static boolean isAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both end in false.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * @return Whether the shared storage that holds the cache folder is mounted.
     */
    public static boolean isStorageAvailable()
    {
        // Only MEDIA_MOUNTED counts, so read-only or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
