/*
 * Names each step the playlist manager reports for the shared playlist, in groups for loading,
 * expanding and saving, each ending in success, error or cancellation.
 */
package com.mivorio.dev137436.app255810;

/**
 * Where the playlist manager is with the shared playlist.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
