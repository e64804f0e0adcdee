/*
 * Lets callers read a track's cache state and progress value by its address, and be told through
 * StatusListener when that state changes.
 */
package syvito.swahiliradio;

/**
 * Reports the cache state and the saved play position of a track, by its address.
 */
public interface AudioCacheNotifier
{
    CacheItem.CacheState getItemStatus(String url);

    int getProgress(String url);

    /**
     * Told each time a track's cache state changes.
     */
    interface StatusListener
    {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
