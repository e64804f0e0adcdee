/*
 * Shows the owner's track-info dialog with only the item's title and description, blanking the
 * artist, album, year and shoutcast fields.
 */
package syvito.swahiliradio;

final class Audio116620$18 implements Runnable {
  final Audio116620 owner;
  final AudioItem item;

  Audio116620$18(Audio116620 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    // Views are refreshed right after the reset and before the fields are filled, unlike the
    // details callback, which refreshes after populating.
    owner.refreshTrackInfoViews();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.populateTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
