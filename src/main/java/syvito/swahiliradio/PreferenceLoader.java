/*
 * Static helper that writes the defaults of the podcast and OneSignal preference screens into the
 * app's default shared preferences.
 */
package syvito.swahiliradio;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Sets up a preference screen: stores the default value of each of its preferences that has none
 * yet, so the screen shows and the app reads the same values.
 */
public final class PreferenceLoader
{
    private PreferenceLoader()
    {
    }

    public static void setUp(PreferenceFragmentCompat fragment)
    {
        // Values already stored are left as they are; only missing keys get their XML default.
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.one_signal_preferences, false);
    }
}
