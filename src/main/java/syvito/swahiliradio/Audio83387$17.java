package syvito.swahiliradio;

final class Audio83387$17
  implements TrackInfoCallback
{
  final Audio83387 audio;
  final AudioItem item;

  Audio83387$17(Audio83387 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    audio.removeDialog(3);
    Audio83387.access$5400(audio);
    // The title and description always come from the list item, and only artist, album and year
    // come from the looked-up info.
    audio.trackTitle = item.title;
    if (info != null)
    {
      audio.trackArtist = info.artist;
      audio.trackAlbum = info.album;
      audio.trackYear = info.year;
    }
    else
    {
      // Without info the fields are set to empty strings rather than null, so the previous track's
      // values do not carry over into the dialog.
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    Audio83387.access$5100(audio);
    audio.showingTrackInfo = true;
    Audio83387.access$5600(audio);
    audio.showDialog(2);
  }
}
