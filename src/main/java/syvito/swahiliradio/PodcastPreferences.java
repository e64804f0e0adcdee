/*
 * Settings screen that shows PodcastPreferencesFragment inside its own layout. It installs the
 * layout's Toolbar as the action bar, with an up arrow that closes the screen, and passes start
 * and stop events to the app's Analytics and AdManager helpers. Its static getPlayMode reads the
 * saved default play mode, which is the same key the fragment's list preference edits.
 */
package syvito.swahiliradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Returns STREAM when no value is saved. The stored string goes through valueOf, so the list
     * preference's values must be exact PlayerType names, or this throws.
     */
    public static PlayerType getPlayMode(Context context) {
        PlayerType type = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String typeName = prefs.getString("DEFAULT_PLAY_MODE",
                    PlayerType.STREAM.name());
            type = PlayerType.valueOf(typeName);
        }
        return type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the layout.
        setContentView(R.layout.podcast_preferences_layout);
        // Load the preferences.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        // Find the toolbar view inside the activity layout
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        if (toolbar != null) {
            // Only a Toolbar found in the layout becomes the action bar; otherwise
            // getSupportActionBar below may return null, and the setup is skipped.
            setSupportActionBar(toolbar);
        }
        // Get a support ActionBar corresponding to this toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            // The up arrow reports android.R.id.home, which onOptionsItemSelected handles by
            // closing this screen.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // finish returns to whichever activity started this one, instead of navigating to a
            // declared parent.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reported on every start, so returning to this screen counts again.
        Analytics.trackScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Called after super.onStop, each time the screen leaves view.
        AdManager.onActivityStopped(this);
    }
}
