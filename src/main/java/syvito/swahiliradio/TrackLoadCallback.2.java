package syvito.swahiliradio;

final class TrackLoadCallback implements RemoteInfoTask.LoadCallback {
	final Audio116772 activity;
	final AudioItem item;

	TrackLoadCallback(Audio116772 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoadResult(String result, int errorCode) {
		// Only error codes -3 and -1 keep the raw result for the activity; other codes ignore it.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = result;
		}
	}

	@Override
	public final void onInfoReady(TrackInfo trackInfo) {
		activity.onTrackInfoLoaded(item, trackInfo);
	}
}
