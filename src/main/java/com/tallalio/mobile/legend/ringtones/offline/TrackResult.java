/*
 * An immutable set of stream figures, with one shared EMPTY instance standing for no data.
 */
package com.tallalio.mobile.legend.ringtones.offline;

/**
 * A live stream's figures as its server's status page gives them: whether the stream is online,
 * the current, unique, peak and most allowed listeners, the bitrate and the song now playing.
 */
final class TrackResult {

    /**
     * EMPTY reads as a down stream (online 0) with no listeners and an empty title, which keeps
     * getSongTitle non-null.
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** The stream's status: 0 when it is down, any other value when it is up. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * Arguments come in the order current, online, peak, max, unique, bitrate, title, not the
     * field order, so every call must follow this list.
     */
    TrackResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared instance that means "no stream data"; callers compare it by identity. */
    static TrackResult empty() {
        return EMPTY;
    }

    /** The song now playing; empty, never null, when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
