/*
 * Tries each pattern in turn and returns the first date that parses, so the more specific patterns
 * come first. A new SimpleDateFormat is made for each attempt, since that class keeps parse state
 * and isn't thread-safe.
 */
package syvito.swahiliradio;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the publication dates that podcast feeds carry: RFC 822 dates, as RSS gives them, with
 * or without the day name and seconds, and ISO 8601 dates.
 */
public final class DateParser
{
    private static final String[] FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy HH:mm Z",
        "d MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd",
    };

    private DateParser()
    {
    }

    /** The date, or null when the text is in none of the formats. */
    public static Date parse(String text)
    {
        if (text == null) return null;
        for (String format : FORMATS)
        {
            try
            {
                // Locale.US makes day and month names parse in English whatever the device's
                // locale; surrounding spaces are trimmed first.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            }
            catch (ParseException e)
            {
                // try the next format
            }
        }
        return null;
    }
}
