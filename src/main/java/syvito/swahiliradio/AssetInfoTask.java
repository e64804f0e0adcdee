/*
 * Looks up a bundled asset's tags by pointing a MediaMetadataRetriever at the asset's slice of its
 * file descriptor. Results go through whichever of the two callback kinds the task was built with.
 */
package syvito.swahiliradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(Callback callback)
    {
        // Exactly one callback is passed up; the other slot stays null.
        super(callback, null);
    }

    public AssetInfoTask(InfoCallback callback)
    {
        super(null, callback);
    }

    @Override
    protected TrackInfo lookUp(AssetFileDescriptor afd) throws IOException
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        finally
        {
            // The descriptor is closed even when setDataSource throws.
            afd.close();
        }
        return readTags(retriever);
    }
}
