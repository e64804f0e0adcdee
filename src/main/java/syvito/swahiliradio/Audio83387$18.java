/*
 * Shows track info for an item without details: views are refreshed right after the reset, then
 * title and description come from the item, other fields are emptied, and dialog 2 replaces dialog
 * 3.
 */
package syvito.swahiliradio;

final class Audio83387$18
  implements Runnable
{
  final Audio83387 audio;
  final AudioItem item;

  Audio83387$18(Audio83387 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.refreshTrackInfoViews();
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.populateTrackInfo();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
