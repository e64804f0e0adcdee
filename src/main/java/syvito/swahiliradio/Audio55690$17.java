/*
 * Takes track details for one audio item, closes dialog 3 and calls cancelTuneInTask. It fills the
 * outer track-info fields, with title and description from the item and artist, album and year
 * from the details, or empty when the details are null. It clears the shoutcast field, refreshes
 * the dialog and menu, and shows dialog 2.
 */
package syvito.swahiliradio;

final class Audio55690$17 implements InfoCallback {
    final AudioItem item;
    final Audio55690 outer;

    Audio55690$17(Audio55690 audio55690, AudioItem audioItem) {
        this.outer = audio55690;
        this.item = audioItem;
    }

    @Override // syvito.swahiliradio.InfoCallback
    public final void onTrackDetails(TrackDetails trackDetails) {
        this.outer.removeDialog(3);
        this.outer.cancelTuneInTask();
        this.outer.trackInfoTitle = this.item.title;
        if (trackDetails != null) {
            this.outer.trackInfoArtist = trackDetails.artist;
            this.outer.trackInfoAlbum = trackDetails.album;
            this.outer.trackInfoYear = trackDetails.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoDialog();
        this.outer.showingTrackInfo = true;
        this.outer.invalidateOptionsMenu();
        this.outer.showDialog(2);
    }
}
