/*
 * Runnable that fills the activity's track info from the playlist item alone, with artist, album,
 * year and shoutcast left blank, then swaps dialog 3 for dialog 2.
 */
package syvito.swahiliradio;

/**
 * Fills the track info dialog from the playlist item alone
 */
final class TrackInfoFallback implements Runnable {
    TrackInfoFallback(Audio502166 myActivity,AudioItem toTrack) {
        activity = myActivity;
        track = toTrack;
    }

    final private Audio502166 activity;
    final private AudioItem track;

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.resetTrackInfo();
        // Views are refreshed right after the reset, before any field below is assigned, and no
        // refresh follows populateTrackInfo.
        activity.refreshTrackInfoViews();

        activity.trackInfoTitle  = track.title;
        activity.trackInfoArtist       = "";
        activity.trackInfoAlbum        = "";
        activity.trackInfoYear       = "";

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription  = track.description;

        activity.populateTrackInfo();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
