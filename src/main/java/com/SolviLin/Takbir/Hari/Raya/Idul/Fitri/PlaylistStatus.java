/*
 * Stages of loading, expanding and saving a playlist, with an error outcome for each stage and
 * cancelled outcomes for loading and expanding.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * The state a PlaylistManager stores in its shared preferences, by name: renaming a constant makes
 * valueOf throw on a stored value.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
