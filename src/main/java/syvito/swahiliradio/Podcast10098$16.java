/*
 * Fills the podcast's track-info fields for one audio item once details arrive, then shows the
 * info dialog. Title and description always come from the item, artist, album and year come from
 * the details, and the shoutcast field is cleared.
 */
package syvito.swahiliradio;

final class Podcast10098$16 implements InfoCallback {
  final Podcast10098 podcast;
  final AudioItem item;
  
  Podcast10098$16(Podcast10098 paramPodcast10098, AudioItem paramAudioItem)
  {
    podcast = paramPodcast10098;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails paramTrackDetails)
  {
    podcast.removeDialog(3);
    podcast.resetTrackInfo();
    podcast.trackInfoTitle = item.title;
    // Null details leave artist, album and year as empty strings rather than null.
    if (paramTrackDetails != null)
    {
      podcast.trackInfoArtist = paramTrackDetails.artist;
      podcast.trackInfoAlbum = paramTrackDetails.album;
      podcast.trackInfoYear = paramTrackDetails.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    // Views are refreshed only after all fields are set, and dialog 2 is shown last.
    podcast.populateTrackInfo();
    podcast.showingTrackInfo = true;
    podcast.refreshTrackInfoViews();
    podcast.showDialog(2);
  }
}
