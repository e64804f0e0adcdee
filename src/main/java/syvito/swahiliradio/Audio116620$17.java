/*
 * When track details arrive, removes one owner dialog, resets the track-info fields and fills them
 * from the item's title and description and from the details' artist, album and year (empty
 * strings if details is null), then refreshes the views and shows the track-info dialog.
 */
package syvito.swahiliradio;

final class Audio116620$17 implements InfoCallback {
  final Audio116620 owner;
  final AudioItem item;

  Audio116620$17(Audio116620 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details) {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;
    if (details != null) {
      owner.trackInfoArtist = details.artist;
      owner.trackInfoAlbum = details.album;
      owner.trackInfoYear = details.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.populateTrackInfo();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfoViews();
    owner.showDialog(2);
  }
}
