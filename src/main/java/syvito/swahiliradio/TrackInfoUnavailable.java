package syvito.swahiliradio;

import android.widget.Toast;

/**
 * Tells the user that no track information could be obtained
 */
final class TrackInfoUnavailable implements Runnable {
    TrackInfoUnavailable(Audio502166 myActivity) {
        activity = myActivity;
    }

    final private Audio502166 activity;

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the long toast is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
