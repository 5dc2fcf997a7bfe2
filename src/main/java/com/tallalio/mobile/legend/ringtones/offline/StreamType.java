/*
 * Has only STREAM, which PodcastPreferences also returns as fallback.
 */
package com.tallalio.mobile.legend.ringtones.offline;

/**
 * How the player takes remote audio; the screens keep the value read from the preferences.
 */
public enum StreamType {
    STREAM
}
