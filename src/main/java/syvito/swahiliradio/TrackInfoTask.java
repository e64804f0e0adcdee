/*
 * Runs a track lookup through an AsyncTask. A subclass supplies lookUp, and readTags helps it turn
 * a media retriever's tags into a TrackInfo while keeping the raw tags in details. doInBackground
 * runs lookUp on the first parameter and turns a thrown IOException or RuntimeException into a
 * null result plus an error message. onPostExecute, on the main thread, reports to infoCallback
 * when one is set and otherwise to callback, as an error or as info.
 */
package syvito.swahiliradio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup, run off the main thread, that reports to a Callback with a TrackInfo, or to
 * an InfoCallback with the file's tags.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo>
{
    /**
     * Told the lookup's result. A failure goes to onTrackInfoError, which by default reports no
     * info.
     */
    public interface Callback
    {
        void onTrackInfoReady(TrackInfo info);

        /**
         * By default a failure is reported as a ready lookup with null info.
         */
        default void onTrackInfoError(String message)
        {
            onTrackInfoReady(null);
        }
    }

    /**
     * Only one of the two callbacks is expected to be set; when both are, infoCallback wins in
     * onPostExecute.
     */
    private final Callback callback;
    private final InfoCallback infoCallback;
    /**
     * Written on the worker thread by readTags and read in onPostExecute; it stays null when
     * lookUp fails before readTags runs.
     */
    protected TrackDetails details;
    /**
     * Null means success; any value sends the result to onTrackInfoError instead.
     */
    protected String error;

    protected TrackInfoTask(Callback callback, InfoCallback infoCallback)
    {
        this.callback = callback;
        this.infoCallback = infoCallback;
    }

    /** Looks the track up; throws when it can't. */
    protected abstract TrackInfo lookUp(P source) throws IOException;

    @Override
    protected final TrackInfo doInBackground(P... sources)
    {
        try
        {
            // Only the first source is used; an empty argument array throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into an error.
            return lookUp(sources[0]);
        }
        catch (IOException | RuntimeException e)
        {
            // String.valueOf turns a null message into "null", so error is non-null after every
            // failure.
            error = String.valueOf(e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        if (infoCallback != null)
        {
            // The details are passed even after a failure, and can be null then.
            infoCallback.onTrackDetails(details);
        }
        else if (callback != null)
        {
            if (error != null) callback.onTrackInfoError(error);
            else callback.onTrackInfoReady(info);
        }
    }

    /**
     * Reads the title, artist, album and year tags from a retriever set on the file; the empty
     * info when the file has none.
     */
    protected TrackInfo readTags(MediaMetadataRetriever retriever) throws IOException
    {
        try
        {
            // details is assigned before extraction, so if an extraction throws, it keeps the tags
            // read up to that point.
            details = new TrackDetails();
            details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        finally
        {
            // release is in finally, so the retriever is freed even when an extraction throws.
            retriever.release();
        }
        // When all four tags are missing, the shared empty marker is returned, which showTrackInfo
        // treats as no info.
        if (details.title == null && details.artist == null && details.album == null && details.year == null) return TrackInfo.empty();
        TrackInfo info = new TrackInfo();
        info.title = details.title;
        info.artist = details.artist;
        info.album = details.album;
        info.year = details.year;
        return info;
    }
}
