package syvito.swahiliradio;

/**
 * Track info load callback: keeps the error text for error codes -3 and -1
 * and hands received track info to the activity
 */
final class TrackInfoLoadCallback implements RemoteInfoTask.LoadCallback {
    TrackInfoLoadCallback(Audio502166 myActivity,AudioItem toTrack) {
        activity = myActivity;
        track = toTrack;
    }

    final Audio502166 activity;
    final AudioItem     track;

    @Override
    public final void onError(String desc, int errorCode) {
        // Only codes -3 and -1 keep their description; other errors are ignored.
        if ((-3 == errorCode) || (-1 == errorCode)) {
            activity.lastBadHtml = desc;
        }
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        // Hands the received info with the track it was requested for.
        activity.showTrackInfo(track, trackInfo);
    }
}
