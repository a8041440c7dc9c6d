/*
 * Names the load, expand and save outcomes of a screen's playlist; renaming a constant breaks
 * values stored under its old name.
 */
package com.privator.five_lights;

/**
 * Status of a screen's playlist in its PlaylistManager. Stored by name() in SharedPreferences and
 * in broadcast extras.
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
