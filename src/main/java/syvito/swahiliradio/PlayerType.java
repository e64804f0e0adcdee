/*
 * Renaming a constant breaks the match with names already stored.
 */
package syvito.swahiliradio;

/**
 * How an episode is played: streamed, or downloaded into the cache first and then played. Stored
 * by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType
{
    STREAM,
    DOWNLOAD
}
