package syvito.swahiliradio;

final class Audio55682$17 implements InfoCallback {
    final Audio55682 owner;
    final AudioItem item;


    Audio55682$17(Audio55682 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }


    @Override
    public final void onTrackInfoLoaded(TrackDetails details) {
        // Closes dialog 3 before dialog 2 is shown. Missing details become empty strings rather
        // than null.
        owner.removeDialog(3);
        Audio55682.access$5400(owner);
        owner.infoTitle = item.title;
        if (details != null) {
            owner.infoArtist = details.artist;
            owner.infoAlbum = details.album;
            owner.infoYear = details.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The comment is cleared even when details are present.
        owner.infoComment = "";

        owner.infoSource = item.source;
        Audio55682.access$5100(owner);
        owner.trackInfoShown = true;
        Audio55682.access$5600(owner);
        owner.showDialog(2);
    }
}
