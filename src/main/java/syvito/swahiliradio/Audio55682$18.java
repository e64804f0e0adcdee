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
        // Used when no details are available: same dialog 2 as in $17, but with title and source
        // only.
        owner.removeDialog(3);
        Audio55682.access$5400(owner);
        Audio55682.access$5600(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";

        owner.infoSource = item.source;
        Audio55682.access$5100(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
