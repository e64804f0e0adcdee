/*
 * Runs one load per intent on the IntentService worker thread. It reads the named index file,
 * publishes the map through AudioCacheService.putCacheMap under that same name, and announces the
 * outcome by local broadcast. The broadcast echoes the file name and the MERGE_AND_DELETE flag so
 * the receiver can decide what to do with the loaded map.
 */
package syvito.swahiliradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into the shared cache maps and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR, with the file name and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA = "syvito.swahiliradio.extra.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try
        {
            // A missing file is told apart from an unreadable or malformed one. In both failure
            // cases no map is published.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        // The action ends in the result, such as the broadcast.LOADED suffix, so receivers can
        // register per outcome.
        Intent reply = new Intent("syvito.swahiliradio.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        // The flag defaults to false when the request did not carry it.
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
