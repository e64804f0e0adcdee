/*
 * Shows the track info dialog for one AudioItem with only its title and description, setting
 * artist, album, year and shoutcast to empty strings.
 */
package syvito.swahiliradio;

final class Audio204257$18 implements Runnable {
    
    final Audio204257 this$0;
    final AudioItem val$item;
    
    Audio204257$18(Audio204257 _this,AudioItem paramItem) {
        this.this$0 = _this;
        this.val$item = paramItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.removeTrackInfoDialog();
        this.this$0.clearStationInfo();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // Called after every field is set and before showingTrackInfo and showDialog(2), so the
        // formatted description matches these values.
        this.this$0.formatTrackDescription();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
