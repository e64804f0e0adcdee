/*
 * Fills the activity's track-info fields from the item and, when present, from the fetched
 * details, then swaps dialog 3 for dialog 2.
 */
package syvito.swahiliradio;

final class TrackInfoDialogCallback implements InfoCallback {
	final Audio116772 activity;
	final AudioItem item;

	TrackInfoDialogCallback(Audio116772 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.trackInfoTitle = item.title;
		// With no details, artist, album and year are blanked so that no values from an earlier
		// track remain.
		if (details != null) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		// clearTrackInfoFields() runs after refreshTrackInfoViews(); it only rebuilds the menu,
		// so the fields keep their values for dialog 2.
		activity.clearTrackInfoFields();
		activity.showDialog(2);
	}
}
