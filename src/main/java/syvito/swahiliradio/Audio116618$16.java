/*
 * Callback for a remote track info load made for one AudioItem; a loaded result is shown for that
 * item, while an error only keeps the page text.
 */
package syvito.swahiliradio;

final class Audio116618$16 implements RemoteInfoTask.LoadCallback {
	final Audio116618 outer;
    final AudioItem item;

    Audio116618$16(Audio116618 this$0, AudioItem item) {
		outer = this$0;
		this.item = item;
	}
	@Override
	public final void onError(String htmlStr, int i) {
		switch (i) {
		// keep the page text for these result codes
		case -3:
		case -1 :
			outer.lastBadHtml = htmlStr;
		}
	}
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}
}
