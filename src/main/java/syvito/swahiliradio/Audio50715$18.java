/*
 * Fallback that closes dialog 3 and the progress view, then shows dialog 2 with only the item's
 * title and description.
 */
package syvito.swahiliradio;

final class Audio50715$18 implements Runnable
{
	final Audio50715 this$0;
	final AudioItem item;

	Audio50715$18(Audio50715 audio50715, AudioItem audioitem)
	{
		this.this$0 = audio50715;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.removeProgressView();
		// Here the dialog is reset before the fields are filled, and artist, album, year and
		// shoutcast are always blank.
		this.this$0.resetTrackInfoDialog();

		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.adjustTrackInfoFields();

		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
