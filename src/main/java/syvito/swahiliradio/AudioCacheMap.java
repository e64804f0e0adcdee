/*
 * Keeps the per-track cache records in a LinkedHashMap ordered by access, so every lookup, not
 * only writes, marks a track as recently used. Each new record triggers a trim of the least
 * recently used ones. The setters create records on demand through obtain and notify
 * statusListener only when a value really changes. save and load turn the records into a JSON
 * array in the app's private files, eldest first, so reloading keeps the recency order; the temp
 * path is not saved.
 */
package syvito.swahiliradio;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a CacheItem for each track address, kept to a maximum number of tracks (the
 * least recently used one goes, with its file) and stored as a .dat file in the app's storage.
 */
public class AudioCacheMap
{
    /** Placeholder for a cache that has not been made yet. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Told when the file of a track that left the cache has been deleted, or could not be.
     */
    public interface CacheDeleteListener
    {
        void onFileDeleted(String key, String fileName, boolean isSuccessful);
    }

    /**
     * Asked to delete a dropped track's file. Without it, trim removes the record but leaves the
     * file on disk.
     */
    public CacheDeleteListener deleteListener;
    /**
     * Called by the setters after a value changes, outside the map's lock.
     */
    public AudioCacheNotifier.StatusListener statusListener;

    /**
     * Upper bound on the number of records. A maximum of 0, as in EMPTY_CACHE, makes obtain's trim
     * drop every record, including the one just added.
     */
    private final int maxItems;
    /**
     * The third constructor argument, true, orders entries by access, eldest first; trim drops and
     * save writes in that order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, CacheDeleteListener deleteListener)
    {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/syvito.swahiliradio/files/audio_cache").getAbsolutePath();
    }

    /**
     * A name unique to the address that keeps its last path segment, so the file type shows.
     */
    public synchronized String getFileName(String url)
    {
        CacheItem item = items.get(url);
        // A stored name wins, so names read back by load are reused as they are.
        if (item != null && item.fileName != null) return item.fileName;
        // Keeps what follows the last slash and turns every character other than letters, digits,
        // dot, underscore and hyphen into _. With no slash the whole address is used; an address
        // ending in a slash gives an empty segment.
        String last = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the full address separates files with the same last segment, for example
        // two episode.mp3 addresses on different hosts, barring hash collisions.
        return Integer.toHexString(url.hashCode()) + "_" + last;
    }

    public String getFilePath(String url)
    {
        return getCacheDirectory() + "/" + getFileName(url);
    }

    public synchronized String getTempPath(String url)
    {
        CacheItem item = items.get(url);
        // Without a stored temp path the download goes to the final path plus .part, for example
        // abc_x.mp3.part.
        return (item != null && item.tempPath != null ? item.tempPath : getFilePath(url) + ".part");
    }

    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        // An unknown address gets CacheItem.empty() and nothing is added to the map, unlike the
        // setters, which create a record.
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized boolean hasItem(String url)
    {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url)
    {
        CacheItem item = items.get(url);
        return (item != null && item.downloaded);
    }

    public synchronized CacheItem.CacheState getItemStatus(String url)
    {
        CacheItem item = items.get(url);
        return (item != null ? item.state : CacheItem.CacheState.NONE);
    }

    public synchronized int getProgress(String url)
    {
        CacheItem item = items.get(url);
        return (item != null ? item.progress : 0);
    }

    /**
     * The setters go through obtain, so setting anything on an unknown address creates its record
     * and may trim an older one.
     */
    public void setItemStatus(String url, CacheItem.CacheState state)
    {
        CacheItem item = obtain(url);
        if (item.state != state)
        {
            item.state = state;
            changed(url, item);
        }
    }

    public void setItemDownloaded(String url, boolean downloaded)
    {
        CacheItem item = obtain(url);
        if (item.downloaded != downloaded)
        {
            item.downloaded = downloaded;
            changed(url, item);
        }
    }

    public void setProgress(String url, int progress)
    {
        CacheItem item = obtain(url);
        if (item.progress != progress)
        {
            item.progress = progress;
            changed(url, item);
        }
    }

    /**
     * Sets progress and state together so the listener is called at most once.
     */
    public void updateItem(String url, int progress, CacheItem.CacheState state)
    {
        CacheItem item = obtain(url);
        if (item.progress != progress || item.state != state)
        {
            item.progress = progress;
            item.state = state;
            changed(url, item);
        }
    }

    public synchronized void setTempPath(String url, String tempPath)
    {
        obtain(url).tempPath = tempPath;
    }

    /**
     * Takes in the other map's tracks; where both hold a track, the other map's record wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        // Holds both maps' locks while copying, this map's lock first.
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                // put moves an existing key to the youngest end, so merged records count as most
                // recent and this map's untouched records are the first to be trimmed. The
                // CacheItem objects themselves are shared with the other map.
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    private void changed(String url, CacheItem item)
    {
        if (statusListener != null) statusListener.onStatusChanged(url, item.state);
    }

    /**
     * A new record is named at once and followed by a trim. With a maximum of 0, that trim drops
     * the new record itself.
     */
    private synchronized CacheItem obtain(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem();
            item.fileName = getFileName(url);
            items.put(url, item);
            trim();
        }
        return item;
    }

    /** Drops the least recently used tracks over the maximum, deleting their files. */
    private void trim()
    {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Walks from the eldest record. For example, with a maximum of 2 and records A, B, C,
        // where A is least recently used, only A is removed.
        while (items.size() > maxItems && it.hasNext())
        {
            Map.Entry<String, CacheItem> eldest = it.next();
            // Removing through the iterator lets the loop change the map while walking it.
            it.remove();
            File file = new File(getCacheDirectory(), eldest.getValue().fileName);
            // A file is deleted, and the listener told, only when the file exists and a listener
            // is set. The record is dropped either way.
            if (file.exists() && deleteListener != null)
            {
                deleteListener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), file.delete());
            }
        }
    }

    /**
     * Writes the index to a file in the app's storage.
     */
    public synchronized void save(Context context, String filename) throws IOException
    {
        // The whole JSON text is built before the file is opened, so a JSON failure leaves the old
        // file untouched.
        JSONArray array = new JSONArray();
        try
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("state", item.state.name()).put("downloaded", item.downloaded)
                        .put("progress", item.progress));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Reads an index written by save; FileNotFoundException when there is none.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException
    {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try
        {
            // The whole file is read before decoding, so a multi-byte UTF-8 character split across
            // two 4096-byte reads still decodes whole.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) text.write(buffer, 0, n);
        }
        finally
        {
            in.close();
        }
        // The loaded map takes the service's current cache size and has no delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try
        {
            JSONArray array = new JSONArray(text.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = o.getString("fileName");
                // valueOf throws IllegalArgumentException for an unknown state name, and that
                // exception is not turned into an IOException.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.downloaded = o.getBoolean("downloaded");
                item.progress = o.getInt("progress");
                // Records go straight into the map, bypassing obtain. No trim runs, so a file
                // holding more records than the maximum loads in full, in its saved order.
                map.items.put(o.getString("key"), item);
            }
        }
        catch (JSONException e)
        {
            throw new IOException("Bad cache file " + filename, e);
        }
        return map;
    }
}
