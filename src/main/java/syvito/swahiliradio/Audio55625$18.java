/*
 * Shows the track info dialog for one item using only its title and description, with artist,
 * album, year and shoutcast emptied.
 */
package syvito.swahiliradio;

final class Audio55625$18 implements Runnable {

    final Audio55625 audio;
    final AudioItem item;

    Audio55625$18( final Audio55625 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog( 3 );
        Audio55625.clearTrackInfoState( audio );
        // Unlike the details callback, this one prepares the dialog before filling the fields, and
        // refreshTrackInfoFields then updates them.
        Audio55625.prepareTrackInfoDialog( audio );

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "" ;
        audio.trackInfoDescription = item.description;

        Audio55625.refreshTrackInfoFields( audio );
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }
}
