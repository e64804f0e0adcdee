/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class ToastTrackInfoFailure implements Runnable {
    private final Podcast10096 owner;

    ToastTrackInfoFailure(Podcast10096 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
