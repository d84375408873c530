/*
 * Names the steps of loading, expanding and saving a playlist, with UNKNOWN before any of them;
 * the enum has no behaviour of its own.
 */
package com.cyrevik.chakhssyat_3ibar;

/**
 * The playlist manager's status, kept in its shared preferences and sent in its error broadcasts.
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
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
