/*
 * Load callback bound to one Audio50715 and one AudioItem: on success it passes the TrackInfo to
 * showTrackInfo for that item.
 */
package syvito.swahiliradio;

final class Audio50715$16 implements RemoteInfoTask.LoadCallback
{
	final Audio50715 this$0;
	final AudioItem item;

	Audio50715$16(Audio50715 audio50715, AudioItem audioitem)
	{
		this.this$0 = audio50715;
		this.item = audioitem;
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the text in lastBadHtml; other codes leave it unchanged.
		if (i == -3 || i == -1)
			this.this$0.lastBadHtml = s;
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo)
	{
		this.this$0.showTrackInfo(this.item, trackinfo);
	}
}
