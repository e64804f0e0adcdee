package syvito.swahiliradio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad network, which is not rebuilt here: no banner is loaded, so the
 * banner container stays hidden, and an interstitial runs its follow-up at once.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    /** Loads a banner into the container: here none, so the container is hidden. */
    public static void loadAd(Activity activity, LinearLayout container)
    {
        if (container != null) container.setVisibility(View.GONE);
    }

    /** Asks for a fresh banner after the screen restarts: here there is none to refresh. */
    public static void refresh()
    {
    }

    /** Shows an interstitial ad, then runs the follow-up: here it runs at once. */
    public static void showInterstitial(Activity activity, Runnable followUp)
    {
        followUp.run();
    }

    /** Lets the ads of a stopped screen go: here there are none. */
    public static void onActivityStopped(Activity activity)
    {
    }
}
