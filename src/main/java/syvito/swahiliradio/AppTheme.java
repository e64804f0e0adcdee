/*
 * Maps screens to positions in the activity_000_classes string array, and maps positions back to a
 * display label looked up through the package manager. The app name is the fallback for unknown
 * positions and undeclared classes.
 */
package syvito.swahiliradio;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Identifies the app's screens by their place in the activity_000_classes list, and names them
 * by their label.
 */
public final class AppTheme
{
    private AppTheme()
    {
    }

    /** The index of the screen in the list of screens, -1 when it is not there. */
    public static int getActivityIndex(Context context)
    {
        return getActivityIndex(context, context.getClass().getName());
    }

    /** The index of the named screen in the list of screens, -1 when it is not there. */
    public static int getActivityIndex(Context context, String className)
    {
        // indexOf compares with equals, so the full class name must match an entry exactly. The
        // array is read from resources on every call.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /** The label of the screen at that index, or the app's name. */
    public static String getAppName(Context context, int index)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Any index outside the array, including the -1 from a failed lookup, goes straight to the
        // app name.
        if (index >= 0 && index < classes.length)
        {
            try
            {
                PackageManager pm = context.getPackageManager();
                // loadLabel gives the activity's own label, or the application's label when the
                // activity declares none.
                return pm.getActivityInfo(new ComponentName(context, classes[index]), 0).loadLabel(pm).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // not a declared screen: fall back to the app's name
            }
        }
        return context.getString(R.string.app_name);
    }
}
