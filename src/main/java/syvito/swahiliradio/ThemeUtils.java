package syvito.swahiliradio;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Static helpers that read the current theme and screen configuration.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * Columns adapt only when the screen is wider than its narrowest (portrait) width.
     */
    public static boolean shouldAdaptColumns(Context context)
    {
        Configuration config = context.getResources().getConfiguration();
        return config.screenWidthDp > config.smallestScreenWidthDp;
    }

    /**
     * The narrowest screen width in pixels: the width the base column count was chosen for.
     */
    public static int getReferenceWidth(Context context)
    {
        Configuration config = context.getResources().getConfiguration();
        return Math.round(config.smallestScreenWidthDp * context.getResources().getDisplayMetrics().density);
    }
}
