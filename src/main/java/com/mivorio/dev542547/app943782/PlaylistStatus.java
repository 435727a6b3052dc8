/*
 * Constants are grouped by phase: the loading, expanding and saving outcomes each follow their
 * running state, and UNKNOWN comes before all of them.
 */
package com.mivorio.dev542547.app943782;

/**
 * Where a playlist manager stands with its load, expand and save work. Stored by name() and read
 * back with valueOf, so the constant names must not change.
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
