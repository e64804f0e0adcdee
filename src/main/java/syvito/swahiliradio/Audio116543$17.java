package syvito.swahiliradio;

/**
 * Fills the track info fields from the item and any returned details, then replaces dialog 3 with
 * dialog 2.
 */
final class Audio116543$17 implements InfoCallback {
    final Audio116543 owner;
    final AudioItem item;

    Audio116543$17(Audio116543 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackInfo) {
        owner.removeDialog(3);

        Audio116543.clearTrackInfoState(owner);
        // set the title from the item instance that was passed in.
        owner.trackInfoTitle = item.title;
        // set the track details if any were returned.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else { // or clear any values if necessary.
            // A null result blanks the detail fields so values from an earlier track are not
            // shown.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        // set the description
        owner.trackInfoDescription = item.description;
        // update the dialog box with the new values.
        Audio116543.refreshTrackInfoFields(owner);
        // Set before dialog 2 is shown so the dialog is built in track info mode.
        owner.showingTrackInfo = true;
        Audio116543.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

}
