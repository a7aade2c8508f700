/*
 * UNKNOWN first, then the states of loading, expanding and saving, each with its in-progress,
 * result and error values.
 */
package com.nordadex.murotaljuz30;

/**
 * The playlist managers' stored status; stored by name, so a name must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
