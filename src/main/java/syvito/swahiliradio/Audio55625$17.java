/*
 * Fills the track info fields of the Audio55625 activity from the details returned for one item,
 * then removes dialog 3 and shows dialog 2.
 */
package syvito.swahiliradio;

final class Audio55625$17 implements InfoCallback {

    final Audio55625 audio;
    final AudioItem item;

    Audio55625$17( final Audio55625 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails( final TrackDetails details ) {

        audio.removeDialog( 3 );
        Audio55625.clearTrackInfoState( audio );
        audio.trackInfoTitle = item.title;

        // Without details, artist, album and year become empty strings; the shoutcast field is
        // always emptied, and the description always comes from the item.
        if( details != null ) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        }
        else {
            audio.trackInfoArtist =
                    audio.trackInfoAlbum =
                            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The fields are refreshed before the dialog is prepared and shown.
        Audio55625.refreshTrackInfoFields( audio );
        audio.showingTrackInfo = true;
        Audio55625.prepareTrackInfoDialog( audio );
        audio.showDialog( 2 );
    }
}
