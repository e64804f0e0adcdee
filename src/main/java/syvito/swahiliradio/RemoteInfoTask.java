/*
 * Builds the status-page address on the stream's host and fetches it as a browser would. It then
 * parses the page into TrackInfo. Each failure throws IOException after errorCode has recorded
 * which step failed. onPostExecute hands the result either to the base class's Callback, or, when
 * a LoadCallback was given, to onError with the stream address and code, or to onLoaded.
 */
package syvito.swahiliradio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTCAST status page (/7.html) of a live stream's host.
 */
public class RemoteInfoTask extends TrackInfoTask<String>
{
    /** The host could not be reached. */
    static final int ERROR_CONNECTION = -1;
    /** The host answered with an HTTP error. */
    static final int ERROR_HTTP = -2;
    /** The page is not a status page. */
    static final int ERROR_FORMAT = -3;

    /**
     * Told the status read, or the stream's address and the error code when it could not be.
     */
    public interface LoadCallback
    {
        void onError(String html, int code);

        void onLoaded(TrackInfo info);
    }

    private LoadCallback loadCallback;
    private String streamUrl;
    private int errorCode;

    public RemoteInfoTask(Callback callback)
    {
        super(callback, null);
    }

    public RemoteInfoTask(LoadCallback callback)
    {
        // With no base callback, onPostExecute always takes the loadCallback branches.
        super(null, null);
        loadCallback = callback;
    }

    @Override
    protected TrackInfo lookUp(String streamUrl) throws IOException
    {
        this.streamUrl = streamUrl;
        // Starts as a connection error, so any IOException before a response arrives reports
        // ERROR_CONNECTION. Later steps overwrite it just before they throw.
        errorCode = ERROR_CONNECTION;
        HttpURLConnection connection = (HttpURLConnection)new URL(new URL(streamUrl), "/7.html").openConnection();
        // SHOUTCAST hosts send the page rather than the stream only to a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Ten-second limits, so an unreachable or silent host ends the lookup with an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                errorCode = ERROR_HTTP;
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) page.write(buffer, 0, n);
            in.close();
            // The page bytes are decoded as UTF-8 before parsing.
            TrackInfo info = TrackInfo.fromStatusPage(page.toString("UTF-8"));
            if (info == null)
            {
                errorCode = ERROR_FORMAT;
                throw new IOException("Not a status page: " + streamUrl);
            }
            return info;
        }
        finally
        {
            // In finally, so the connection is released on the error paths as well.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        if (loadCallback == null)
        {
            super.onPostExecute(info);
        }
        else if (error != null)
        {
            // Reports the stream address kept from lookUp, not page content.
            loadCallback.onError(streamUrl, errorCode);
        }
        else
        {
            loadCallback.onLoaded(info);
        }
    }
}
