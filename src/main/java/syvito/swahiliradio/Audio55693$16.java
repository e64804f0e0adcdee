/*
 * Forwards the outcome of a remote track-info load to the activity, pairing a successful result
 * with the audio item captured at construction.
 */
package syvito.swahiliradio;

final class Audio55693$16
    implements RemoteInfoTask.LoadCallback
{

    Audio55693$16(Audio55693 activity, AudioItem audioitem)
    {
        this.outer = activity;
    
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text; any other code is dropped without effect.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    final Audio55693 outer;
    final AudioItem item;
}
