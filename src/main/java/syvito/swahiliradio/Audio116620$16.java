package syvito.swahiliradio;

final class Audio116620$16 implements RemoteInfoTask.LoadCallback {
  final Audio116620 owner;
  final AudioItem item;

  Audio116620$16(Audio116620 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /** Keeps the message only for the error levels -3 and -1. */
  @Override
  public final void onError(String aErrorMessage, int aLogErrorLevel) {
    // Only the levels -3 and -1 update lastBadHtml; other levels leave the previous message
    // in place.
    if ( aLogErrorLevel == (-3) || aLogErrorLevel == (-1) ) {
      owner.lastBadHtml = aErrorMessage;
    }
  }

  @Override
  public final void onLoaded(TrackInfo aTrackInfo) {
    // Hands the fetched track details to the owner together with the item they were requested for.
    owner.showTrackInfo(item, aTrackInfo);
  }
}
