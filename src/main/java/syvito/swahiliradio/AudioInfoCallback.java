/*
 * Fills the owner's track-info fields from a TrackDetails lookup, using empty strings when details
 * are null, and takes the title and description from the item. It closes dialog 3, ends the
 * lookup, and then opens dialog 2.
 */
package syvito.swahiliradio;

final class AudioInfoCallback
        implements InfoCallback {
    final Audio55685 owner;
    final AudioItem item;

    AudioInfoCallback(Audio55685 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        owner.removeDialog(3);
        Audio55685.finishTrackInfoLookup(owner);
        owner.trackInfoTitle = item.title;
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio55685.applyTrackInfo(owner);
        // The flag is set before refreshTrackInfoState, which is the reverse of AudioResetTask's
        // order.
        owner.trackInfoShowing = true;
        Audio55685.refreshTrackInfoState(owner);
        owner.showDialog(2);
    }
}
