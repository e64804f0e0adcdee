/*
 * Fills the owner's track info fields from the fetched details and the item, then shows dialog 2
 * in place of dialog 3.
 */
package syvito.swahiliradio;

final class Audio55682$17 implements InfoCallback {
    final Audio55682 owner;
    final AudioItem item;


    Audio55682$17(Audio55682 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }


    @Override
    public final void onTrackDetails(TrackDetails details) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // With null details the artist, album and year become empty strings, while the title and
        // description still come from the item.
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast text is cleared even when details are present.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        // Every field is assigned before populateTrackInfo and refreshTrackInfoViews run, so both
        // see the new values.
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
    }
}
