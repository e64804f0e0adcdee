/*
 * Closes dialog 3, then fills the owner's track-info fields for one item: title and description
 * come from the item, and artist, album and year come from details, or are blank when details is
 * null. The views are refreshed and dialog 2 is shown last.
 */
package syvito.swahiliradio;

final class Audio116539$17 implements InfoCallback
{
	Audio116539$17(Audio116539 thisParam, AudioItem itemParam)
	{
		owner = thisParam;
		item = itemParam;
	}

	final Audio116539 owner;
	final AudioItem item;

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.infoTitle = item.title;
		if (details != null)
		{
			owner.infoArtist = details.artist;
			owner.infoAlbum = details.album;
			owner.infoYear = details.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoViews();
		owner.showDialog(2);
	}
}
