/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio83387$19
  implements Runnable
{
  final Audio83387 audio;

  Audio83387$19(Audio83387 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
