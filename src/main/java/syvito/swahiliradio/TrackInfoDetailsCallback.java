/*
 * Fills the activity's track info fields when a track details result arrives, then shows the track
 * info dialog. Title and description always come from the playlist item, and artist, album and
 * year come from the received details. The calls run in a fixed order: remove dialog 3, reset,
 * assign fields, populate, refresh views, show dialog 2.
 */
package syvito.swahiliradio;

/**
 * Track details callback: fills the track info dialog from the received
 * details, or leaves those entries blank when none were received
 */
final class TrackInfoDetailsCallback implements InfoCallback {
    TrackInfoDetailsCallback(Audio502166 myActivity, AudioItem toTrack) {
        activity = myActivity;
        track = toTrack;
    }

    final private Audio502166 activity;
    final private AudioItem track;

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        activity.removeDialog(3);

        activity.resetTrackInfo();
        activity.trackInfoTitle = track.title;

        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than left null.
        if (null!=trackDetails) {
            activity.trackInfoArtist        = trackDetails.artist;
            activity.trackInfoAlbum         = trackDetails.album;
            activity.trackInfoYear        = trackDetails.year;
        } else {
            activity.trackInfoArtist        = "";
            activity.trackInfoAlbum         = "";
            activity.trackInfoYear        = "";
        }

        activity.trackInfoShoutcast  = "";
        activity.trackInfoDescription   = track.description;

        activity.populateTrackInfo();

        // The flag is set before the views are refreshed, so the refresh sees it as true.
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoViews();
        activity.showDialog(2);
    }
}
