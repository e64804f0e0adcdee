/*
 * Fills the owner's track info fields once details for an audio item arrive, then removes dialog 3
 * and shows dialog 2. Title and description come from the item. Artist, album and year come from
 * the details, or become empty strings when the details are null.
 */
package syvito.swahiliradio;

final class ShowTrackInfoCallback implements InfoCallback {
    private final AudioItem item;
    private final Podcast10096 owner;

    ShowTrackInfoCallback(Podcast10096 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackDetails != null) {
            this.owner.trackInfoArtist = trackDetails.artist;
            this.owner.trackInfoAlbum = trackDetails.album;
            this.owner.trackInfoYear = trackDetails.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The fields are set first so that populateTrackInfo and refreshTrackInfoViews read the
        // new values.
        this.owner.populateTrackInfo();
        this.owner.trackInfoShowing = true;
        this.owner.refreshTrackInfoViews();
        this.owner.showDialog(2);
    }
}
