/*
 * Fills the Audio502154 track-info fields for one item from TrackDetails and shows dialog 2, after
 * removing dialog 3 and clearing earlier track-info state.
 */
package syvito.swahiliradio;

final class Audio502154$17 implements InfoCallback {
    final /* synthetic */ Audio502154 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio502154$17(Audio502154 audio502154, AudioItem audioItem) {
        this.this$0 = audio502154;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        this.this$0.removeDialog(3);
        Audio502154.clearTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null details still open the dialog, with the item's title and description and blank
        // artist, album and year.
        if (details != null) {
            this.this$0.trackInfoArtist = details.artist;
            this.this$0.trackInfoAlbum = details.album;
            this.this$0.trackInfoYear = details.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio502154.refreshTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Runs after the fields are set and refreshed, just before the dialog is shown.
        Audio502154.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
