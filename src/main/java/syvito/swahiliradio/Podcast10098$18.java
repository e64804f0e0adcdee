/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Podcast10098$18 implements Runnable {
  final Podcast10098 podcast;
  
  Podcast10098$18(Podcast10098 paramPodcast10098)
  {
    podcast = paramPodcast10098;
  }
  
  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
