/*
 * Shows the item's track info without fetched details: closes dialog 3, resets and refreshes the
 * views first, fills only title and description from the item, blanks the other fields, then shows
 * dialog 2.
 */
package syvito.swahiliradio;

final class Audio116539$18 implements Runnable
{
	Audio116539$18(Audio116539 thisParam, AudioItem itemParam)
	{
		owner = thisParam;
		item = itemParam;
	}

	final Audio116539 owner;
	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfoViews();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
