/*
 * Steps a playlist manager goes through: loading, expanding and saving, each with its in-progress,
 * done, cancelled and error states.
 */
package syvito.swahiliradio;

/**
 * Where a playlist manager stands with its playlist; stored by name in its preferences and sent
 * with its broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    FRESH,
    STALE,
    NOT_FOUND,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
