/*
 * Covers three jobs (load, expand and save), each with running, done, cancelled and error values.
 */
package com.caltavex.player;

/**
 * The playlist manager's status, kept by name in its preferences and sent in its broadcasts.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
