/*
 * Handles the result of a remote track-info load for one audio item: success shows the info, error
 * codes -3 and -1 keep the error text in lastBadHtml, and other codes are ignored.
 */
package syvito.swahiliradio;

final class Podcast10098$15 implements RemoteInfoTask.LoadCallback {
  final Podcast10098 podcast;
  final AudioItem item;
  
  Podcast10098$15(Podcast10098 paramPodcast10098, AudioItem paramAudioItem)
  {
    podcast = paramPodcast10098;
    item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
    {
      podcast.lastBadHtml = paramString;
    }
  }
  
  @Override
  public final void onLoaded(TrackInfo paramTrackInfo)
  {
    podcast.showTrackInfo(item, paramTrackInfo);
  }
}
