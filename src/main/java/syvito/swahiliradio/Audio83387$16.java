/*
 * Callback for one item's remote track-info request: a successful load shows the result for that
 * item, and an error keeps the returned page text for two codes.
 */
package syvito.swahiliradio;

final class Audio83387$16
  implements RemoteInfoTask.LoadCallback
{
  final Audio83387 audio;
  final AudioItem item;

  Audio83387$16(Audio83387 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned page text.
    if ((errorCode == -3) || (errorCode == -1)) {
      audio.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onLoaded(TrackInfo result)
  {
    audio.showTrackInfo(item, result);
  }
}
