/*
 * A flat list of playlist-manager states; loading, expanding and saving each have an in-progress
 * constant with error or cancelled variants beside it.
 */
package com.tallalio.mobile.legend.ringtones.offline;

/**
 * Where a playlist manager stands with its playlist. The managers store name() in their
 * preferences and read it back with valueOf, so the constant names must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
