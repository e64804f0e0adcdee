/*
 * Hands a loaded TrackInfo to the activity along with its item. On error codes -3 or -1 it stores
 * the HTTP status line in lastBadHtml.
 */
package syvito.swahiliradio;

final class TrackLoadCallback implements RemoteInfoTask.LoadCallback {
		
		final Audio116771 activity;
		final AudioItem item;
		
		TrackLoadCallback(Audio116771 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onError(String httpStatusLine, int result) {
			if(result == -3
					|| result == -1) {
				activity.lastBadHtml = httpStatusLine;
			}
		}
		
		@Override
		public final void onLoaded(TrackInfo remote) { activity.showTrackInfo(item, remote); }
	}
