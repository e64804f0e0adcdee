/*
 * Load callback tied to one Audio116544 instance and one AudioItem. A successful load passes the
 * TrackInfo and the item to showTrackInfo, and an error keeps its HTML in lastBadHtml only for
 * status -3 or -1.
 */
package syvito.swahiliradio;

final class Audio116544$16 implements RemoteInfoTask.LoadCallback {
	final Audio116544 this$0;
	final AudioItem val$item;

	Audio116544$16(Audio116544 recorder, AudioItem audioitem) {
        this$0 = recorder;
        val$item = audioitem;
    }

	@Override
	public final void onError(String html, int errorStatus) {
		if ((errorStatus == -3) || (errorStatus == -1)) {
			this$0.lastBadHtml = html;
		}
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo) {
		this$0.showTrackInfo(val$item, trackinfo);
	}

}
