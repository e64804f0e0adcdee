/*
 * Used when no details are available. It removes dialog 3, resets and refreshes the track-info
 * views, fills only the title and description from the captured AudioItem with the other fields
 * blank, and then shows dialog 2.
 */
package syvito.swahiliradio;

final class Audio116544$18 implements Runnable {
    final Audio116544 this$0;
    final AudioItem val$item;

    Audio116544$18(Audio116544 recorder, AudioItem audioitem) {
        this$0 = recorder;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.refreshTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.populateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
