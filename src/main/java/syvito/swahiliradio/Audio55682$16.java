/*
 * Receives the result of a remote info request for one audio item and passes it to the owning
 * screen.
 */
package syvito.swahiliradio;

final class Audio55682$16 implements RemoteInfoTask.LoadCallback {
    final Audio55682 owner;
    final AudioItem item;

    Audio55682$16(Audio55682 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }


    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 keep the message as lastBadHtml; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = errorMessage;
        }
    }


    @Override
    public final void onLoaded(TrackInfo info) {
        owner.showTrackInfo(item, info);
    }
}
