/*
 * Holds what the cache knows of one track, and names each state through a string resource so a
 * screen can show it in the device's language; empty() gives a default record.
 */
package syvito.swahiliradio;

import android.content.Context;

/**
 * The cache's record of one track: its state, the file it is kept in, whether that file holds
 * the whole download, and the position to resume playing it at.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready);

        private final int labelResId;

        CacheState(int labelResId)
        {
            this.labelResId = labelResId;
        }

        /**
         * The label is resolved through the given Context on each call, so it follows the current
         * locale.
         */
        public String getLabel(Context context)
        {
            return context.getString(labelResId);
        }
    }

    /**
     * The same instance is returned on every call to empty(): state NONE, no file or temp path,
     * not downloaded, progress 0.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public String fileName;
    public boolean downloaded;
    /** Resume position in milliseconds. */
    public int progress;
    /** Where a download in progress is written. */
    public String tempPath;

    public static CacheItem empty()
    {
        return EMPTY;
    }
}
