/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be retrieved.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio55690$19 implements Runnable {
    final Audio55690 outer;

    Audio55690$19(Audio55690 audio55690) {
        this.outer = audio55690;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
