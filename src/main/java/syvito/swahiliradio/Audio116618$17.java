/*
 * Callback that fills the owning Audio116618's track info fields for the captured item, closes
 * dialog 3 and shows dialog 2.
 */
package syvito.swahiliradio;

final class Audio116618$17 implements InfoCallback {
    final Audio116618 outer;
    final AudioItem item;

    Audio116618$17(Audio116618 audio116618, AudioItem item) {
        this.outer = audio116618;
        this.item = item;
    }
	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// Without details, artist, album and year are blanked, while title and description always
		// come from the item.
		if (trackDetails != null) {
			outer.trackInfoArtist = trackDetails.artist;
			outer.trackInfoAlbum = trackDetails.album;
			outer.trackInfoYear = trackDetails.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.populateTrackInfo();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoViews();
		outer.showDialog(2);
	}
}
