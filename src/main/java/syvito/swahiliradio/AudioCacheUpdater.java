/*
 * Records a finished download in an index other than the live one. It uses the map published under
 * that file name, or else reads the file, or else starts an empty map when there is no file. It
 * then marks the track downloaded and writes the file back. The reply carries every extra of the
 * request so the sender can match it to its request.
 */
package syvito.swahiliradio;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache index other than the current one (SET_DOWNLOADED, with
 * AUDIO_CACHE_FILENAME, KEY and PATH), saves that index, and broadcasts SAVED or ERROR with the
 * extras it was given, as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "syvito.swahiliradio.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /** The cache services run in the foreground under the cache's notification channel. */
    static void startForeground(Service service)
    {
        // Both cache services post this notification under the same id on the audio_cache channel.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is ignored and, unlike the failures below, gets no reply broadcast.
        if (!"syvito.swahiliradio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result;
        try
        {
            // A published map is changed in place, so the live copy and the file agree; otherwise
            // a copy is read from disk.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file is not an error: the track starts a new index.
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            // Both the flag and the state are set, because isCached reads the flag and
            // getItemStatus reads the state.
            map.setItemDownloaded(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        Intent reply = new Intent("syvito.swahiliradio.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all extras of the request, including KEY and PATH, into the reply.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
