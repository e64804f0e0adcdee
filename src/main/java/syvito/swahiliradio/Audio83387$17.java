/*
 * On receiving track details, clears the old track info and fills title and description from the
 * item and artist, album and year from the details, or empty strings when details are null.
 */
package syvito.swahiliradio;

final class Audio83387$17
  implements InfoCallback
{
  final Audio83387 audio;
  final AudioItem item;

  Audio83387$17(Audio83387 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails info)
  {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.trackTitle = item.title;
    if (info != null)
    {
      audio.trackArtist = info.artist;
      audio.trackAlbum = info.album;
      audio.trackYear = info.year;
    }
    else
    {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    // Fields are filled before populating and refreshing, then dialog 3 is already gone and dialog
    // 2 is shown.
    audio.populateTrackInfo();
    audio.showingTrackInfo = true;
    audio.refreshTrackInfoViews();
    audio.showDialog(2);
  }
}
