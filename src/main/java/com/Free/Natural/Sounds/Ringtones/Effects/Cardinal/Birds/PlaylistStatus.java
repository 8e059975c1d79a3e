/*
 * Grouped by phase: loading with its outcomes, then expanding, then saving; UNKNOWN comes before
 * any of them.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

// What the playlist manager last did with a playlist; stored and broadcast by name.
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
