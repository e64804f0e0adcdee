/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable {
    final Audio55685 owner;

    TrackInfoErrorTask(Audio55685 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
