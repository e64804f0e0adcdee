/*
 * Passes a loaded TrackInfo to the owner for display. On error code -3 or -1 it stores the error
 * text in the owner's lastBadHtml, and it ignores other codes.
 */
package syvito.swahiliradio;

final class AudioLoadCallback
        implements RemoteInfoTask.LoadCallback {
    final Audio55685 owner;
    final AudioItem item;

    AudioLoadCallback(Audio55685 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        owner.showShoutcastInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String errStr, final int errCode) {
        if (errCode == -3 || errCode == -1) {
            owner.lastBadHtml = errStr;
        }

    }
}
