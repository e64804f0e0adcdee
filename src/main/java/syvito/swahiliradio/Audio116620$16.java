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
  public final void setErrorMessage(String aErrorMessage, int aLogErrorLevel) {
    // Only the levels -3 and -1 update lastErrorMessage; other levels leave the previous message
    // in place.
    if ( aLogErrorLevel == (-3) || aLogErrorLevel == (-1) ) {
      owner.lastErrorMessage = aErrorMessage;
    }
  }

  @Override
  public final void onTrackDetails(TrackInfo aTrackInfo) {
    // Hands the fetched track details to the owner together with the item they were requested for.
    Audio116620.access$3300(owner, item, aTrackInfo);
  }
}
