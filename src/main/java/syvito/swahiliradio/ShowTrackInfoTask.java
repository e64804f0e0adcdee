/*
 * Fills the activity's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then removes dialog 3 and the loading state and shows dialog 2.
 */
package syvito.swahiliradio;

final class ShowTrackInfoTask implements Runnable {
		
		final Audio116771 activity;
		final AudioItem item;
		
		ShowTrackInfoTask(Audio116771 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.dismissLoadingState();
			activity.prepareTrackInfoDialog();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackInfoLayout();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
