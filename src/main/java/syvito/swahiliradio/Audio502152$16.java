/*
 * Receives the result of a remote info load: a success hands the polled track info to the owner to
 * show for the captured item, and an error keeps the returned HTML for the two codes checked.
 */
package syvito.swahiliradio;

final class Audio502152$16
    implements RemoteInfoTask.LoadCallback
{
    final Audio502152 owner;
    final AudioItem item;

    Audio502152$16(Audio502152 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        // Any other response code is ignored, and lastInfoHtml keeps its earlier value.
        if (responseCode == -3 || responseCode == -1)
            owner.lastInfoHtml = html;
    }

    @Override
    public final void onLoaded(TrackInfo poll)
    {
        owner.showTrackInfo(item, poll);
    }
}
