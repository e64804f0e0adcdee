/*
 * Callback for a remote track-info load for one AudioItem. A successful load goes to
 * Audio502154.showTrackInfo for that item, and an error with code -3 or -1 keeps the returned HTML
 * in lastBadHtml.
 */
package syvito.swahiliradio;

final class Audio502154$16 implements RemoteInfoTask.LoadCallback {
    final /* synthetic */ Audio502154 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio502154$16(Audio502154 audio502154, AudioItem audioItem) {
        this.this$0 = audio502154;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            this.this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        Audio502154.showTrackInfo(this.this$0, this.val$item, trackInfo);
    }
}
