/*
 * Shows the track info dialog with only the captured item's title and description, blanking every
 * other field, after closing dialog 3.
 */
package syvito.swahiliradio;

final class Audio502152$18
    implements Runnable
{
    final Audio502152 owner;
    final AudioItem item;

    Audio502152$18(Audio502152 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

   @Override
public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike the details callback, this refreshes the views before the fields are set.
        owner.refreshTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
