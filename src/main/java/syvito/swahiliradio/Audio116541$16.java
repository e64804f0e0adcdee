/*
 * Handles the result of a remote track-info load for one item: certain failures keep their html on
 * the owner, and successes go to the owner's display method.
 */
package syvito.swahiliradio;

final class Audio116541$16 implements RemoteInfoTask.LoadCallback {
    final Audio116541 owner;
    final AudioItem item;

    Audio116541$16(Audio116541 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // keep the html only for these error codes
        switch (errorCode) {
        // Any other error code leaves lastBadHtml as it was.
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

}
