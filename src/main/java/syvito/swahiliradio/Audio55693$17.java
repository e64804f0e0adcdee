/*
 * Fills the activity's track-info fields from fetched track details and the captured audio item,
 * then prepares and shows the track-info dialog.
 */
package syvito.swahiliradio;

final class Audio55693$17
    implements InfoCallback
{

    Audio55693$17(Audio55693 activity, AudioItem audioitem)
    {
        this.outer = activity;
    
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        // Dialog 3 is removed and the fields are reset first, so nothing from an earlier item
        // survives.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // With null details the dialog still opens, showing only the title and description.
        if(trackdetails != null)
        {
            outer.trackInfoArtist = trackdetails.artist;
            outer.trackInfoAlbum = trackdetails.album;
            outer.trackInfoYear = trackdetails.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfo();
        outer.trackInfoShowing = true;
        outer.showTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio55693 outer;
    final AudioItem item;
}
