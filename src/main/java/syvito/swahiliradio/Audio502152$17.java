/*
 * Fills the owner's track info fields from the fetched details and the captured item, then closes
 * dialog 3 and opens dialog 2 with the views refreshed.
 */
package syvito.swahiliradio;

final class Audio502152$17
    implements InfoCallback
{
    final Audio502152 owner;
    final AudioItem item;

    Audio502152$17(Audio502152 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null details blank artist, album and year instead of keeping an earlier track's values;
        // title and description always come from the item.
        if (details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
    }
}
