/*
 * Track details callback: closes dialog 3 and the progress view, fills the Audio50715 track info
 * fields from the item and the details, then shows dialog 2.
 */
package syvito.swahiliradio;

final class Audio50715$17 implements InfoCallback
{
	final Audio50715 this$0;
	final AudioItem item;

	Audio50715$17(Audio50715 audio50715, AudioItem audioitem)
	{
		this.this$0 = audio50715;
		this.item = audioitem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackdetails)
	{
		this.this$0.removeDialog(3);
		this.this$0.removeProgressView();

		this.this$0.trackInfoTitle = this.item.title;
		// Null details blank artist, album and year, so values from an earlier track never carry
		// over. Title and description always come from the item.
		if (trackdetails != null)
		{
			this.this$0.trackInfoArtist = trackdetails.artist;
			this.this$0.trackInfoAlbum = trackdetails.album;
			this.this$0.trackInfoYear = trackdetails.year;
		}else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		// The shoutcast field is always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.adjustTrackInfoFields();

		this.this$0.showingTrackInfo = true;
		this.this$0.resetTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
