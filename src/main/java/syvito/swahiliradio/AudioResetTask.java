/*
 * Shows only the item's own title and description, with the artist, album, year and shoutcast
 * fields cleared. It first closes dialog 3 and ends the track-info lookup, and then opens dialog 2
 * with these values.
 */
package syvito.swahiliradio;

final class AudioResetTask
        implements Runnable {
    final Audio55685 owner;
    final AudioItem item;

    AudioResetTask(Audio55685 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio55685.finishTrackInfoLookup(owner);
        // Unlike AudioInfoCallback, the state refresh runs before the fields are filled and
        // trackInfoShowing is set.
        Audio55685.refreshTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio55685.applyTrackInfo(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
