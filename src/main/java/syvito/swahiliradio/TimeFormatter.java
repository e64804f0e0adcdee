/*
 * Turns times into clock strings and byte counts into progress values and localised size texts.
 */
package syvito.swahiliradio;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playing times as "m:ss", or "h:mm:ss" from an hour up, and download sizes.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** Milliseconds, as "1:05". */
    public static String format(int millis)
    {
        // Integer division drops the part of a second: 65999 ms becomes 65 s, which is "1:05".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds)
    {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        // 3725 s gives "1:02:05", and 65 s gives "1:05". Minutes are zero-padded only when hours
        // are shown. Locale.US keeps the digits ASCII.
        return (hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs) : String.format(Locale.US, "%d:%02d", minutes, secs));
    }

    /** A byte count in kilobytes, so a download's size fits a progress bar. */
    public static int toProgressValue(long bytes)
    {
        // The remainder is dropped: 1536 bytes gives 1.
        return (int)(bytes / 1024);
    }

    /** The format, such as "Downloading %1$s", with the size so far. */
    public static String formatDownloadSize(Context context, long bytes, String format)
    {
        // formatShortFileSize writes the size in the context's locale with a unit, such as "1.5
        // MB".
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** The format, such as "Downloading %1$s of %2$s", with the size so far and the total. */
    public static String formatDownloadProgress(Context context, long bytes, long totalBytes, String format)
    {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
    }
}
