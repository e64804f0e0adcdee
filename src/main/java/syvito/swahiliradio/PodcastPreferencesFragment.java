/*
 * Preference screen built from two XML resources, with PreferenceLoader.setUp applied, that keeps
 * each list preference's summary showing its chosen entry. It listens for shared-preference
 * changes only between onResume and onPause. On each resume it refreshes the play-mode summary, so
 * a value changed while the screen was paused still shows.
 */
package syvito.swahiliradio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Found in onCreatePreferences, which runs before onResume reads it; it needs the
     * DEFAULT_PLAY_MODE key in the loaded XML.
     */
    private ListPreference playModePreference;

    public PodcastPreferencesFragment() {
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.podcast_prefs);
        // Load OneSignal preferences split out into a separate xml file.
        addPreferencesFromResource(R.xml.one_signal_preferences);
        PreferenceLoader.setUp(this);
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored value must match one of the list's entry values, because getEntry returns
        // null otherwise.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Registration here is paired with unregistration in onPause, so changes made while
            // paused are picked up only by the summary refresh above.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen, and instanceof is false for
        // null, so those changes are ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            // Update the changed list preference's display with its current entry.
            pref.setSummary(((ListPreference) pref).getEntry());
        }
    }
}
