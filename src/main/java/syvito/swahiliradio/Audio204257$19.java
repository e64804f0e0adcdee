/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio204257$19 implements Runnable {
    
    final Audio204257 this$0;

    Audio204257$19(Audio204257 _this) {
        this.this$0 = _this;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
