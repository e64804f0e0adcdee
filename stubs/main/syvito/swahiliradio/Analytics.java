package syvito.swahiliradio;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the app's analytics service, which is not rebuilt here: it keeps the events and
 * screen views it is given, in order, and sends nothing.
 */
public final class Analytics
{
    /** "category/action/label" for events, "screen/name" for screen views. */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private Analytics()
    {
    }

    public static void logEvent(String category, String action, String label)
    {
        events.add(category + "/" + action + "/" + label);
    }

    public static void trackScreen(Activity activity, String name)
    {
        events.add("screen/" + name);
    }
}
