package syvito.swahiliradio;

final class Audio55682$18 implements Runnable {
    final Audio55682 owner;
    final AudioItem item;


    Audio55682$18(Audio55682 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }


    @Override
    public final void run() {
        // Used when no details are available: same dialog 2 as in $17, but with title and description
        // only.
        owner.removeDialog(3);
        owner.resetTrackInfo();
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
