/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio55625$19 implements Runnable {

    final Audio55625 audio;

    Audio55625$19( final Audio55625 audio ) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog( 3 );
        Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
