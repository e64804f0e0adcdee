/*
 * Relays a remote track-info load for one item: success goes to owner.showTrackInfo, and on error
 * only deltas -3 and -1 store the HTML in lastBadHtml.
 */
package syvito.swahiliradio;

final class Audio116539$16 implements RemoteInfoTask.LoadCallback
{
	Audio116539$16(Audio116539 thisParam, AudioItem itemParam)
	{
		owner = thisParam;
		item = itemParam;
	}

	final Audio116539 owner;
	final AudioItem item;

	@Override
	public final void onError(String html, int playlistUrlsPositionDelta)
	{
		switch(playlistUrlsPositionDelta)
		{
			case(-3):
			case(-1):
				owner.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onLoaded(TrackInfo info)
	{
		owner.showTrackInfo(item, info);
	}
}
