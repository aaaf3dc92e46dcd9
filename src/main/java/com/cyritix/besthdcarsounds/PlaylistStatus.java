package com.cyritix.besthdcarsounds;

/**
 * What a playlist manager did last. Stored by name in its preferences and sent in its broadcasts,
 * so the names are part of the stored format.
 */
public enum PlaylistStatus {
    /**
     * The stored name of any constant is read back by that name, so renaming one loses the old
     * state.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
