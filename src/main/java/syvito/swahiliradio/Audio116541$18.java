package syvito.swahiliradio;

/**
 * Shows dialog 2 with only the item's title and description, all other detail fields blank.
 */
final class Audio116541$18 implements Runnable {
    final Audio116541 owner;
    final AudioItem item;

    Audio116541$18(Audio116541 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio116541.clearTrackInfoState(owner);
        Audio116541.prepareTrackInfoDialog(owner);
        // copy the title and description from the parameter item.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // update the dialog box with the new values.
        Audio116541.refreshTrackInfoFields(owner);
        // Set before showDialog so dialog 2 opens in track info mode.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
