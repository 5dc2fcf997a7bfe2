/*
 * Extends MediaPlayer with one flag that gates seeking: supportsCommand answers true for SEEK_TO
 * only while seekable is set.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.media.MediaPlayer;

/**
 * The MediaPlayer AudioService plays through, with the commands the current source supports.
 */

public class PlayerControl extends MediaPlayer {
    public enum PlayerCommand { SEEK_TO }

    /** Set once the source is prepared and has a known length; live streams have none. */
    boolean seekable = false;

    public boolean supportsCommand (PlayerCommand command) {
        return command == PlayerCommand.SEEK_TO && seekable;
    } // supportsCommand (command)

}	// PlayerControl
