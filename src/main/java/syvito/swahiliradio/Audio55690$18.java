/*
 * Shows the track-info dialog for one item without looked-up details: it closes dialog 3, calls
 * cancelTuneInTask, fills only the title and description from the item, clears the other fields
 * and shows dialog 2.
 */
package syvito.swahiliradio;

final class Audio55690$18 implements Runnable {
    final AudioItem item;
    final Audio55690 outer;

    Audio55690$18(Audio55690 audio55690, AudioItem audioItem) {
        this.outer = audio55690;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.cancelTuneInTask();
        this.outer.invalidateOptionsMenu();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoDialog();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
