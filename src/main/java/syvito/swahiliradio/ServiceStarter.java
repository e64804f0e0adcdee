/*
 * Runnable that keeps an activity and an intent until it is run, then starts that intent from that
 * activity.
 */
package syvito.swahiliradio;

import android.app.Activity;
import android.content.Intent;

/**
 * What follows an interstitial ad: starts the screen the intent names.
 */
public class ServiceStarter implements Runnable
{
    private final Activity activity;
    private final Intent intent;

    public ServiceStarter(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        activity.startActivity(intent);
    }
}
