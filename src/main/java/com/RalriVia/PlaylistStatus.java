package com.RalriVia;

/**
 * Steps of the playlist manager's work, stored by name in shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant leaves stored names that no longer match.
     */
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
