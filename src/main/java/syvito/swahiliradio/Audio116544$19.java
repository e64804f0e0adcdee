/*
 * Removes dialog 3 on the captured Audio116544 instance and shows a long toast saying the track
 * info could not be obtained.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio116544$19 implements Runnable {
    final Audio116544 this$0;

    Audio116544$19(Audio116544 recorder) {
        this$0 = recorder;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
