/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast (duration 1 is
 * LENGTH_LONG).
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio55682$19 implements Runnable {
    final Audio55682 owner;


    Audio55682$19(Audio55682 audio) {
        owner = audio;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
