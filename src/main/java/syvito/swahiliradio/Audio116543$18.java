package syvito.swahiliradio;

/**
 * Shows dialog 2 with only the item's title and description, all other detail fields blank.
 */
final class Audio116543$18 implements Runnable {
    final Audio116543 owner;
    final AudioItem item;

    Audio116543$18(Audio116543 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio116543.clearTrackInfoState(owner);
        Audio116543.prepareTrackInfoDialog(owner);
        // copy the title and description from the parameter item.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // update the dialog box with the new values.
        Audio116543.refreshTrackInfoFields(owner);
        // Set before showDialog so dialog 2 opens in track info mode.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
