/*
 * Removes dialog 3 and the loading state, copies the item's title and description and any received
 * details into the activity's track-info fields, then opens dialog 2.
 */
package syvito.swahiliradio;

final class TrackDetailsCallback implements InfoCallback  {
		
		final Audio116771 activity;
		final AudioItem item;
			
		TrackDetailsCallback(Audio116771 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onTrackDetails(final TrackDetails details) {
			activity.removeDialog(3);
			activity.dismissLoadingState();
			activity.trackInfoTitle = item.title;
			// Null details set artist, album and year to empty strings, so values from an earlier
			// track do not remain.
			if(details != null) {
				activity.trackInfoArtist = details.artist;
				activity.trackInfoAlbum = details.album;
				activity.trackInfoYear = details.year;
			}
			else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackInfoLayout();
			activity.showingTrackInfo = true;
			activity.prepareTrackInfoDialog();
			activity.showDialog(2);
		}
	}
