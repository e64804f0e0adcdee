/*
 * Runnable that shows track info for the captured item with only its title and description,
 * closing dialog 3 and opening dialog 2.
 */
package syvito.swahiliradio;

final class Audio116618$18 implements Runnable {
    final Audio116618 outer;
    final AudioItem item;

    Audio116618$18(Audio116618 audio116618, AudioItem item) {
        this.outer = audio116618;
        this.item = item;
    }
    @Override
    public final void run() {
    	outer.removeDialog(3);
    	outer.resetTrackInfo();
    	// Views are refreshed here straight after the reset, before the new field values are set.
    	outer.refreshTrackInfoViews();
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.populateTrackInfo();
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
    }
}
