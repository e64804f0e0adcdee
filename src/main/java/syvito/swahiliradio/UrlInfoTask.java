/*
 * Reads the tags of the audio at a URL with MediaMetadataRetriever, and passes the result to the
 * callback that the chosen constructor sets.
 */
package syvito.swahiliradio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class UrlInfoTask extends TrackInfoTask<String>
{
    public UrlInfoTask(Callback callback)
    {
        super(callback, null);
    }

    public UrlInfoTask(InfoCallback callback)
    {
        super(null, callback);
    }

    @Override
    protected TrackInfo lookUp(String url) throws IOException
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // No request headers are sent; readTags releases the retriever when it is done.
        retriever.setDataSource(url, new HashMap<String, String>());
        return readTags(retriever);
    }
}
