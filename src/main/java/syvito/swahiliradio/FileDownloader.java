/*
 * Runs as an IntentService, so download intents are handled one at a time on a worker thread,
 * while CANCEL intents are noted at once on the main thread in a shared set of URLs. Each download
 * streams the response into TO_PATH plus ".part" and renames it to the target only when complete,
 * so a partly fetched file never sits at TO_PATH. Every broadcast is local, its action being the
 * broadcast prefix plus the event name, and it carries the request's extras so receivers can tell
 * which download it is about.
 */
package syvito.swahiliradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one file per intent, FROM_URI to TO_PATH, through a temporary ".part" file, and
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras of
 * the intent that asked for it. The CANCEL action stops a queued or running download.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "syvito.swahiliradio.extra.";
    private static final String BROADCAST = "syvito.swahiliradio.FileDownloader.broadcast.";

    /**
     * Synchronized because the main thread adds URLs and the worker thread removes them. Removing
     * an entry consumes it, so one cancel stops one download of that URL.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, on the main thread, so it reaches the download under way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "syvito.swahiliradio.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // Passed on so the intent is queued as usual; onHandleIntent skips it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || "syvito.swahiliradio.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A cancel that arrived while this intent waited in the queue stops it before any network
        // work.
        if (cancelled.remove(url))
        {
            broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(toPath);
        // An existing file counts as done unless OVERWRITE is true, and then no request is made.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
        {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        File part = new File(toPath + ".part");
        try
        {
            if (download(intent, url, part))
            {
                if (!part.renameTo(target)) throw new IOException(getString(R.string.unable_to_save_file, toPath));
                broadcast(intent, "DOWNLOADED");
            }
            else
            {
                part.delete();
                broadcast(intent, "CANCELLED");
            }
        }
        catch (IOException e)
        {
            part.delete();
            Intent error = new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            // The message is added to the request intent itself, whose extras the broadcast then
            // copies.
            broadcast(intent.putExtras(error), "ERROR");
        }
    }

    /**
     * Returns false when cancelled part way.
     */
    private boolean download(Intent intent, String url, File part) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        // Fifteen seconds to connect and thirty between reads, after which a timeout IOException
        // ends the download as an error.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null) connection.setRequestProperty("Accept", accept);
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException(getString(R.string.download_failed, url, connection.getResponseCode()));
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, lowercased: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg", so the refused list must hold lowercase types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
            {
                throw new IOException(getString(R.string.download_refused, url, type));
            }
            // -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();
            part.getParentFile().mkdirs();
            // Sent only after the status and content type checks pass.
            broadcast(intent, "DOWNLOADING");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[16384];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    // Checked before writing each chunk of up to 16384 bytes; on false the caller
                    // deletes the part file.
                    if (cancelled.remove(url)) return false;
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
                    // One broadcast per chunk read, built on a copy so the request intent gains no
                    // progress extras.
                    broadcast(new Intent(intent).putExtras(progress), "PROGRESS");
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            return true;
        }
        finally
        {
            connection.disconnect();
        }
    }

    private void broadcast(Intent request, String what)
    {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
