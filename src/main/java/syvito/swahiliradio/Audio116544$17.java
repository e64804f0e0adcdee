/*
 * When track details arrive, removes dialog 3, resets the track-info fields and refills them. The
 * title and description come from the captured AudioItem, and artist, album and year come from the
 * details, or are blank when the details are null.
 */
package syvito.swahiliradio;

final class Audio116544$17 implements InfoCallback {
    final Audio116544 this$0;
    final AudioItem val$item;

    Audio116544$17(Audio116544 recorder, AudioItem audioitem) {
        this$0 = recorder;
        val$item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
    	this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (trackdetails != null) {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
        	this$0.trackInfoYear = trackdetails.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
		}
        // The shoutcast field is always blanked on this path.
        this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$item.description;
        // The views are refreshed only after all fields are set, and dialog 2 is shown last.
        this$0.populateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoViews();
        this$0.showDialog(2);
    }
}
