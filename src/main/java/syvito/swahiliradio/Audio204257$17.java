/*
 * Fills the enclosing Audio204257's track fields from one AudioItem and its TrackDetails, then
 * calls showDialog(2); title and description always come from the item, and artist, album and year
 * come from the details.
 */
package syvito.swahiliradio;

final class Audio204257$17 implements InfoCallback {
    
    final Audio204257 this$0;
    final AudioItem val$item;
    
    Audio204257$17(Audio204257 _this,AudioItem paramItem) {
        this.this$0 = _this;
        this.val$item = paramItem;
    }
    
    @Override
    public final void onTrackDetails(TrackDetails paramTrackDetails) {
        this.this$0.removeDialog(3);
        this.this$0.removeTrackInfoDialog();
        this.this$0.trackTitle = this.val$item.title;

        // A null result still shows the dialog, with empty artist, album and year rather than
        // values left from an earlier track.
        if(paramTrackDetails != null) {
            this.this$0.trackArtist = paramTrackDetails.artist;
            this.this$0.trackAlbum = paramTrackDetails.album;
            this.this$0.trackYear = paramTrackDetails.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }

        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // Runs after all fields are set, so the dialog shows them from the top.
        this.this$0.formatTrackDescription();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearStationInfo();
        this.this$0.showDialog(2);
    }
}
