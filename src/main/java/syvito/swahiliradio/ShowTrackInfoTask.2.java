package syvito.swahiliradio;

/**
 * Shows the item's own title and description with empty detail fields, without waiting for a
 * lookup.
 */
final class ShowTrackInfoTask implements Runnable {
    private final AudioItem item;
    private final Podcast10096 owner;

    ShowTrackInfoTask(Podcast10096 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Podcast10096.access$4800(this.owner);
        Podcast10096.access$5000(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast10096.access$4500(this.owner);
        this.owner.trackInfoShowing = true;
        this.owner.showDialog(2);
    }
}
