package syvito.swahiliradio;

import java.util.Locale;

/**
 * Formats playing times as "m:ss", or "h:mm:ss" from an hour up.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** Milliseconds, as "1:05". */
    public static String format(int millis)
    {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds)
    {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        return (hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs) : String.format(Locale.US, "%d:%02d", minutes, secs));
    }
}
