/*
 * Runnable that removes dialog 3 on the owning Audio116618 and shows the unable_to_get_track_info
 * message as a toast.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio116618$19 implements Runnable {
    final Audio116618 outer;

    Audio116618$19(Audio116618 audio116618) {
        this.outer = audio116618;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
