/*
 * Runnable that shows dialog 2 for one item with only its title and description. Artist, album,
 * year and shoutcast are left empty, after dialog 3 is removed and earlier track-info state is
 * cleared.
 */
package syvito.swahiliradio;

final class Audio502154$18 implements Runnable {
    final /* synthetic */ Audio502154 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio502154$18(Audio502154 audio502154, AudioItem audioItem) {
        this.this$0 = audio502154;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio502154.clearTrackInfoState(this.this$0);
        // Here the dialog is prepared before the fields are assigned, unlike Audio502154$17, which
        // prepares it after refreshTrackInfoFields.
        Audio502154.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio502154.refreshTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
