/*
 * Runnable that closes dialog 3 and tells the user that track info could not be fetched.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio502154$19 implements Runnable {
    final /* synthetic */ Audio502154 this$0;

    Audio502154$19(Audio502154 audio502154) {
        this.this$0 = audio502154;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
