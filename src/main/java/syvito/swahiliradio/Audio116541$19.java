/*
 * Runs when track info cannot be fetched: it closes dialog 3 and shows a long toast saying so.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio116541$19 implements Runnable {
    final Audio116541 owner;

    Audio116541$19(Audio116541 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
