/*
 * Both checks ask only whether external storage is mounted read-write; a read-only mount gives a
 * different state and so false, and network connectivity is not consulted.
 */
package syvito.swahiliradio;

import android.os.Environment;

/**
 * Whether the audio cache may be used: it lives in external storage, so only while that is
 * mounted and writable.
 */
public final class NetworkPolicy
{
    private NetworkPolicy()
    {
    }

    /** The cache can be read and written. */
    public static boolean isCacheAllowed()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A queued download may start: it needs the cache to write to. */
    public static boolean isDownloadAllowed()
    {
        return isCacheAllowed();
    }
}
