/*
 * Runnable that opens the track-info dialog for the captured audio item using only its title and
 * description, with every other field blank.
 */
package syvito.swahiliradio;

final class Audio55693$18
    implements Runnable
{

    Audio55693$18(Audio55693 activity, AudioItem audioitem)
    {
        this.outer = activity;
    
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Unlike the details callback, showTrackInfoDialog runs here before the fields are filled
        // and before prepareTrackInfo.
        outer.showTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfo();
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }

    final Audio55693 outer;
    final AudioItem item;
}
