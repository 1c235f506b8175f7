/*
 * Covers the load, expand and save phases of a playlist manager, each with in-progress, outcome
 * and failure names.
 */
package com.bradator.rayvannynyimbompya;

/**
 * State of a playlist manager's last operation. The names are stored in shared preferences and
 * sent in broadcasts, then read back with valueOf.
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
