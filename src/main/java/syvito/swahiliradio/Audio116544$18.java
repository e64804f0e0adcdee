package syvito.swahiliradio;

/**
 * Runnable that shows dialog 2 with only the title and description of the item.
 */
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
        Audio116544.access$5400(this$0);
        Audio116544.access$5600(this$0);
        // Fields are reset to empty strings so no data from an earlier track remains.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio116544.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
