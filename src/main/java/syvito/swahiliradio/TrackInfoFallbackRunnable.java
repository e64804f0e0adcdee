package syvito.swahiliradio;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio116772 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio116772 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.stopRefreshAnimation();
		// Here the menu is rebuilt before the fields are set, which is the opposite of the order
		// in TrackInfoDialogCallback.
		activity.clearTrackInfoFields();

		// Shows only the item's own title and description when no remote details are available.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
