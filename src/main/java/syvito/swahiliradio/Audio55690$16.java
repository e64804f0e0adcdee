/*
 * Callback for a remote track-info lookup for one audio item: on success it hands the item and
 * result to the outer object's showTrackInfo, and on the error codes it stores the raw response in
 * lastBadHtml.
 */
package syvito.swahiliradio;

final class Audio55690$16 implements RemoteInfoTask.LoadCallback {
    final AudioItem item;
    final Audio55690 outer;

    Audio55690$16(Audio55690 audio55690, AudioItem audioItem) {
        this.outer = audio55690;
        this.item = audioItem;
    }

    @Override // syvito.swahiliradio.RemoteInfoTask.LoadCallback
    public final void onError(String response, int code) {
        // keep the raw response for the codes -3 and -1
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = response;
        }
    }

    @Override // syvito.swahiliradio.RemoteInfoTask.LoadCallback
    public final void onLoaded(TrackInfo trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }
}
