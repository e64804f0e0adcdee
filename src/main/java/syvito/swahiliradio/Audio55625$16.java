/*
 * Handles the result of a remote track info lookup for one item: a successful load is shown
 * through Audio55625.showTrackInfo, and for error codes -3 and -1 the bad HTML is kept on the
 * activity.
 */
package syvito.swahiliradio;

final class Audio55625$16 implements RemoteInfoTask.LoadCallback {

    final Audio55625 audio;
    final AudioItem item;

    Audio55625$16( final Audio55625 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        if( (errorCode == -3) || (errorCode == -1) ) {
            audio.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onLoaded( final TrackInfo trackInfo ) {
        Audio55625.showTrackInfo( audio, item, trackInfo );
    }
}
