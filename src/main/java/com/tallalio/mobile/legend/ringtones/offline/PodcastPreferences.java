/*
 * Reads the player's stream type from the default shared preferences under the stream_type key,
 * falling back to STREAM.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player preferences of the playlist screens.
 */
public final class PodcastPreferences {
    private static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    /** The stored stream type, STREAM when none or an unknown one is stored. */
    public static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
        // Names are matched by hand rather than with StreamType.valueOf, so an unknown stored name
        // falls through to STREAM instead of throwing IllegalArgumentException.
        for (StreamType type : StreamType.values())
            if (type.name().equals(name))
                return type;
        return StreamType.STREAM;
    }
}
