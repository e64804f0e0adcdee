/*
 * Static helpers that read colours and resource ids from a context's theme, wrap a context in
 * another theme, and compare the screen's current width with its smallest width to decide column
 * layouts.
 */
package syvito.swahiliradio;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Static helpers that read the current theme and screen configuration.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The colour a theme attribute gives, 0 when it gives none. */
    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed. A nonzero resourceId means the value
        // comes from a resource such as a colour state list, and getColor then returns that
        // resource's default colour. Otherwise data holds the literal colour.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        if (value.resourceId != 0) return context.getResources().getColor(value.resourceId, context.getTheme());
        return value.data;
    }

    /** The resource a theme attribute points at, 0 when none. */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return (context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0);
    }

    /** The context styled by a theme, such as the toolbar's. */
    public static Context resolveTheme(Context context, int themeResId)
    {
        // Returns a wrapper and leaves the given context's own theme unchanged.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The main text colour of a themed context. */
    public static int getPrimaryColor(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** Its secondary text colour, or the primary one when it has none. */
    public static int getSecondaryColor(Context themed, int primaryColor)
    {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        // Zero stands for "none", so a secondary colour that is fully transparent black also falls
        // back to the primary colour.
        return (color != 0 ? color : primaryColor);
    }

    /**
     * Columns adapt only when the screen is wider than its narrowest (portrait) width.
     */
    public static boolean shouldAdaptColumns(Context context)
    {
        Configuration config = context.getResources().getConfiguration();
        // Example: a phone whose smallest width is 360 dp gives false in portrait (360) and true
        // in landscape (for example 640).
        return config.screenWidthDp > config.smallestScreenWidthDp;
    }

    /**
     * The narrowest screen width in pixels: the width the base column count was chosen for.
     */
    public static int getReferenceWidth(Context context)
    {
        Configuration config = context.getResources().getConfiguration();
        // Example: 360 dp at density 3.0 gives 1080 px. Math.round handles fractional densities.
        return Math.round(config.smallestScreenWidthDp * context.getResources().getDisplayMetrics().density);
    }
}
