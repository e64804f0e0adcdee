/*
 * Saves one published map per intent on the worker thread. It takes the map AudioCacheService
 * holds under the FILENAME extra, writes it to the file of that name, and broadcasts the outcome
 * with the file name.
 */
package syvito.swahiliradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the shared cache map published under FILENAME to that file, as a foreground service,
 * and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA = "syvito.swahiliradio.extra.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Goes to the foreground as soon as it is created, before any intent is handled, using the
        // same notification as the updater.
        AudioCacheUpdater.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so a name with no published map is reported as a failure and nothing is
        // written.
        String result = "ERROR";
        try
        {
            if (map != null)
            {
                map.save(this, filename);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        Intent reply = new Intent("syvito.swahiliradio.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
