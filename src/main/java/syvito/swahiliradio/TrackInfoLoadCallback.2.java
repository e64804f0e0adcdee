package syvito.swahiliradio;

/**
 * Forwards track info lookups for a single item to its owning screen.
 */
final class TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {
    private final AudioItem item;
    private final Podcast10096 owner;

    TrackInfoLoadCallback(Podcast10096 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoadStatus(String html, int httpStatus) {
        // Only statuses -3 and -1 keep the HTML that was returned, for later use by the owner.
        if (httpStatus == -3 || httpStatus == -1) {
            this.owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }
}
