/*
 * Callback for one AudioItem's remote info lookup: a loaded TrackInfo opens the track info dialog,
 * and error codes -3 or -1 keep the returned text in lastHtml.
 */
package syvito.swahiliradio;

final class Audio204257$16 implements RemoteInfoTask.LoadCallback {
    
    final Audio204257 this$0;
    final AudioItem val$item;
    
    Audio204257$16(Audio204257 _this,AudioItem paramItem) {
        this.this$0 = _this;
        this.val$item = paramItem;
    }
    
    @Override
    public final void onError(String paramString,int paramInt) {
        // Other error codes are ignored, leaving lastHtml unchanged.
        if (paramInt == -3 || paramInt == -1) {
            this.this$0.lastHtml = paramString;
        }
    }
    
    @Override
    public final void onLoaded(TrackInfo paramTrackInfo) {
        this.this$0.showTrackInfoDialog(this.val$item,paramTrackInfo);
    }
}
