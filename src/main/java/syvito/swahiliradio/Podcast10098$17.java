/*
 * Shows the track-info dialog for one audio item using only its title and description, with
 * artist, album, year and shoutcast set to empty strings.
 */
package syvito.swahiliradio;

final class Podcast10098$17 implements Runnable {
  final Podcast10098 podcast;
  final AudioItem item;
  
  Podcast10098$17(Podcast10098 paramPodcast10098, AudioItem paramAudioItem)
  {
    podcast = paramPodcast10098;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    podcast.resetTrackInfo();
    // Views are refreshed right after the reset, before the new values are set; the details
    // callback refreshes after filling them.
    podcast.refreshTrackInfoViews();
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.populateTrackInfo();
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
