/*
 * Keeps an in-memory map of audio cache entries keyed by URL, saves it to and loads it from named
 * cache files, and downloads, deletes and reports on the audio files those entries point to. The
 * service does no file work itself: it starts FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater with intents, then listens for their local broadcasts through four inner
 * receivers and re-announces results as its own AudioCache broadcasts. The receivers and public
 * methods share the active map in `cache`, the static name-to-map registry, the
 * saving/loading/pending file names, the set of pending download URLs and a foreground counter.
 * Two timestamps decide whether a save is needed. When switching files, the current map is saved
 * before the next one is selected and loaded.
 */
package syvito.swahiliradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers AudioCacheNotifier queries from the active map. Once onDestroy has set `cache` to null,
 * each delegating method falls back to a fixed value (-1, NONE, false, "" or an empty item)
 * instead of failing.
 */
public class AudioCacheService extends Service implements AudioCacheNotifier {

    /**
     * Process-wide registry from cache file name to its map, created lazily by putCacheMap. Saves
     * and merges pass maps through it by name, because the helper intents carry only the file
     * name; it stays null until the first put, so every reader checks for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Fixed value 1024, passed as the first constructor argument of every AudioCacheMap this
     * service builds.
     */
    static int getCacheSize() {
        return 1024;
    }

    LocalBroadcastManager broadcastManager;
    /**
     * Number of outstanding holds on foreground mode: showForegroundNotification adds one and each
     * finished, failed or refused download removes one. At zero it is clamped and stopForeground
     * runs. Example: two downloads start, count 2; the first DOWNLOADED leaves 1 and the
     * notification stays; the second brings it to 0, saves if changed and removes the
     * notification.
     */
    private int foregroundCount;

    /**
     * Optional outside listener; cacheListener forwards each status change to it when it is
     * non-null.
     */
    private AudioCacheNotifier.StatusListener statusListener;
    /**
     * Called by the cache map after it removes a file; success becomes a DELETED broadcast,
     * failure an ERROR broadcast whose message names the file and whose FILE extra carries the
     * entry key.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String fileName, boolean isSuccessful) {
            if (isSuccessful) {
                broadcastDeleted(key, fileName);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener is already set here.
     * cacheListener, declared near the end of the class, is still null at this point, which is why
     * onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheSize(), this.deleteListener);

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File currently handed to AudioCacheSaver, or "" when idle; startSaving refuses a second save
     * of the same name while it is set, and only saver broadcasts for this name are acted on.
     */
    private String savingFileName;
    /**
     * File currently handed to AudioCacheLoader, or "" when idle; blocks a repeated startLoading
     * for the same name and filters loader CANCELLED and error broadcasts.
     */
    private String loadingFileName;
    /**
     * Name of the cache file whose map is in `cache`; "" until a file is selected. Downloads are
     * tagged with it so results can be matched to the right map.
     */
    private String currentFileName = "";
    /**
     * A file to load once the running save ends; each saver outcome starts it and clears it, and
     * startLoading clears it when it loads that name directly.
     */
    private String pendingFileName = "";
    /**
     * URLs this service started or saw start downloading and whose result has not arrived. It is
     * set back to null whenever it becomes empty, so every use checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock millis of the last confirmed save; lastChangeTime is bumped on status changes and
     * loads. Example: change at 1000, SAVED at 1500, so hasUnsavedChanges is false until a change
     * at, say, 2000.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder object wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true tells Android to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    /**
     * Sets up the notification channel, makes sure a usable map is active with cacheListener
     * attached, and registers the four local receivers. Each receiver is created only if its field
     * is null, so no receiver is registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26; the id must match the one passed to the builder in
        // getNotificationBuilder or the download notification would have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance plus no badge, lights or vibration keeps the progress notification
            // quiet; it is also kept off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY_CACHE instance with a fresh map owned by this
        // service.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getCacheSize(), deleteListener);
        }

        // Without this listener, status changes in the first map would neither bump lastChangeTime
        // nor produce STATUS_CHANGE broadcasts, so unsaved work would go undetected.
        cache.statusListener = cacheListener;

        if (fileDownloaderReceiver == null) {
            // Covers every FileDownloader outcome (downloading, progress, downloaded, cancelled,
            // error); FileDownloaderReceiver sorts them by action.
            IntentFilter fileDownloaderFilter = new IntentFilter("syvito.swahiliradio.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("syvito.swahiliradio.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("syvito.swahiliradio.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("syvito.swahiliradio.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("syvito.swahiliradio.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("syvito.swahiliradio.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("syvito.swahiliradio.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("syvito.swahiliradio.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in progress, so the first startSaving for any name is
                // allowed.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("syvito.swahiliradio.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("syvito.swahiliradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("syvito.swahiliradio.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("syvito.swahiliradio.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in progress, so the first startLoading for any name is
                // allowed.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // AudioCacheUpdater reports with SAVED, CANCELLED or ERROR after storing a download
            // into a cache file other than the current one.
            IntentFilter updaterFilter = new IntentFilter("syvito.swahiliradio.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("syvito.swahiliradio.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("syvito.swahiliradio.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles action intents sent with startService. START and SET_ITEM need no work beyond making
     * sure the service exists, which creates it and runs onCreate. START_NOT_STICKY means Android
     * will not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("syvito.swahiliradio.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("syvito.swahiliradio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");

            // A missing or empty FILENAME falls back to the current file; if both are empty,
            // startSaving later drops the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // ONLY_IF_CHANGED, as sent by requestSaveCache, skips the save unless a change is
            // newer than the last save.
            boolean onlyIfChanged = intent.getBooleanExtra("syvito.swahiliradio.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("syvito.swahiliradio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // startLoading ignores an empty name and a repeat of the load already running.
            startLoading(filename);
        } else if (action.equals("syvito.swahiliradio.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("syvito.swahiliradio.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the download URL and also the key of the cache entry.
            String key = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("syvito.swahiliradio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("syvito.swahiliradio.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
            // The DELETE action ignores the boolean result of deleteFile.
            deleteFile(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first so no broadcast reaches half-torn-down state. The pending
     * save must run before `cache` is cleared, because startSaving needs the map and places it in
     * the static registry for the saver. Clearing the listeners then keeps a map held in the
     * registry from calling back into the destroyed service.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Saves through a live service instance when one is given; otherwise sends SAVE_CACHE with
     * ONLY_IF_CHANGED, which creates the service if needed. With no FILENAME extra, the service
     * falls back to its own current file name.
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("syvito.swahiliradio.extra.ONLY_IF_CHANGED",true);
            context.startService(intent);
        }
    }

    /**
     * An empty name is ignored, and a null map removes the name's entry instead of storing it.
     * These guards matter because ConcurrentHashMap rejects null keys and values.
     */
    public static void putCacheMap(String currentFileName, AudioCacheMap map) {
        if (currentFileName == null || currentFileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(currentFileName, map);
        } else {
            cacheMaps.remove(currentFileName);
        }
    }

    /**
     * Records in private preferences that a cache file was merged away or could not be found;
     * apply writes in the background. Nothing in this class clears the flag, so loadAndMerge skips
     * that name from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running. The map
     * is put into the registry before the saver starts because the intent carries only the file
     * name. ContextCompat starts it as a foreground service on API 26 and later, and as a plain
     * service below that.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null || filename.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cache);
        intent.putExtra("syvito.swahiliradio.extra.FILENAME",filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The setters write to the active map and become no-ops once onDestroy has cleared it.
     */
    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void updateItem(String url, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.updateItem(url, progress, status);
        }
    }

    public final void setItemStatus(String url, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatus(url, status);
        }
    }

    @Override
    public final int getProgress(String url) {
        if (cache != null) {
            return cache.getProgress(url);
        }
        // -1 is the "no map" answer.
        return -1;
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String url) {
        if (cache != null) {
            return cache.getItemStatus(url);
        }
        return CacheItem.CacheState.NONE;
    }

    public final boolean downloadFile(String url, boolean autoplay) {
        // Plain download with no overwrite and no autoplay intent.
        return startDownload(url, false, autoplay,null);
    }

    /**
     * Returns true when the URL is already pending, when a cached file already exists
     * (ALREADY_IN_CACHE is broadcast and the entry set to READY), or when the job has gone to
     * FileDownloader. It returns false with no map, an empty URL, or when NetworkPolicy forbids
     * caching. Only the hand-off path keeps the foreground hold, which a receiver releases later
     * when the result arrives.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a URL already in flight returns early, so it takes no second
        // foreground hold.
        if (isPendingDownload(url)) {
            return true;
        }
        // The foreground notification is shown and counted before the checks below. On the false
        // and already-cached returns, that unit is released here before returning.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);
        if (cache == null) {
            releaseForegroundUnit();
            return false;
        }
        if (url == null || url.length() <= 0) {
            releaseForegroundUnit();
            return false;
        }
        // A cached entry whose file is gone from disk falls through and is downloaded again.
        if (!overwrite && cache.isCached(url)) {
            String filePath = cache.getFilePath(url);
            if ((new File(filePath).exists())) {
                cache.setItemStatus(url, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(url, filePath);
                releaseForegroundUnit();
                return true;
            }
        }
        if (NetworkPolicy.isCacheAllowed()) {
            cache.setItemStatus(url, CacheItem.CacheState.QUEUED);
            // Ensures the cache directory exists before the downloader writes to it; mkdirs
            // returns false when it already exists, and that result is not used.
            new File(cache.getCacheDirectory()).mkdirs();
            // The entry records its temporary path, while the downloader is given the final path
            // as TO_PATH.
            String tmpPath = cache.getTempPath(url);
            cache.setTempPath(url, tmpPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("syvito.swahiliradio.extra.FROM_URI", url);
            intent.putExtra("syvito.swahiliradio.extra.TO_PATH", cache.getFilePath(url));
            intent.putExtra("syvito.swahiliradio.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", autoplay);
            // Tags the job with the current cache file, so FileDownloaderReceiver can tell whether
            // the result belongs to the active map or must go to AudioCacheUpdater for another
            // file.
            intent.putExtra("syvito.swahiliradio.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("syvito.swahiliradio.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("syvito.swahiliradio.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("syvito.swahiliradio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // Marking the URL pending after the hand-off is what lets a later DOWNLOADED,
            // CANCELLED or ERROR release this download's foreground hold.
            addPendingDownload(url);
            return true;
        }
        releaseForegroundUnit();
        return false;
    }

    /**
     * Gives back one foreground hold. The count never goes below zero, and at zero the
     * notification is removed. Unlike the receivers' copies of this step, it does not save first.
     */
    private void releaseForegroundUnit() {
        foregroundCount -= 1;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            stopForeground(true);
        }
    }

    /**
     * Builds one builder lazily and reuses it. PROGRESS updates change its text and progress in
     * place, so startDownload resets the text to "" before each new foreground notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        // "" means no map is active.
        return "";
    }

    /**
     * Returns false with no map, an empty URL, caching disallowed, or an entry that is not cached.
     * Otherwise it returns true at once, even though removing an existing file finishes later in
     * FileDeleteTask. An empty stored path returns true and changes nothing.
     */
    public final boolean deleteFile(String url) {
        if (cache == null) {
            return false;
        }
        if (url == null || url.length() <= 0) {
            return false;
        }
        if (!NetworkPolicy.isCacheAllowed()) {
            return false;
        }
        if (!cache.isCached(url)) {
            return false;
        }
        final String fileName = cache.getFilePath(url);
        if (fileName == null || fileName.length() <= 0) {
            return true;
        }

        // A file already gone is handled on the spot: the entry becomes not downloaded and READY,
        // with no DELETED broadcast.
        if (!new File(fileName).exists()) {
            cache.setItemDownloaded(url, false);
            cache.setItemStatus(url, CacheItem.CacheState.READY);
        } else {
            // Final copy of the URL for the anonymous callback.
            final String key = url;
            // The delete runs off the main thread. The callback skips the cache update once
            // onDestroy has set the cache field to null.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean isSuccessful) {
                    if (isSuccessful) {
                        if (cache != null) {
                            cache.setItemDownloaded(key, false);
                            cache.setItemStatus(key, CacheItem.CacheState.READY);
                        }

                        broadcastDeleted(key, fileName);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
                    }
                }
            }).execute(fileName);
        }
        return true;
    }

    /**
     * getItem returns CacheItem.empty() rather than null when no map is active.
     */
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if (cache != null) {
            return cache.hasItem(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (cache != null) {
            return cache.isCached(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    public final String getFileName(String url) {
        if (cache != null) {
            return cache.getFileName(url);
        }
        return "";
    }

    public final void setItemDownloaded(String url, boolean isDownloaded) {
        if (cache != null) {
            cache.setItemDownloaded(url, isDownloaded);
        }
    }

    /**
     * Also used by deleteListener, so removals done by the map and by deleteFile produce the same
     * broadcast.
     */
    final void broadcastDeleted(String key, String fileName) {
        Intent intent = new Intent();

        intent.setAction("syvito.swahiliradio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("syvito.swahiliradio.extra.FROM_URI", key);
        intent.putExtra("syvito.swahiliradio.extra.TO_PATH", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when an existing file makes a download unnecessary; carries the URL
     * and the file's path.
     */
    private void broadcastAlreadyInCache(String key, String fileName) {
        Intent intent = new Intent();

        intent.setAction("syvito.swahiliradio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("syvito.swahiliradio.extra.FROM_URI", key);
        intent.putExtra("syvito.swahiliradio.extra.TO_PATH", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by FileDownloaderReceiver and AudioCacheUpdaterReceiver, so listeners get the same
     * shape whichever cache file took the download.
     */
    final void broadcastDownloaded(String url, String filePath) {
        Intent intent = new Intent();

        intent.setAction("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("syvito.swahiliradio.extra.FROM_URI", url);
        intent.putExtra("syvito.swahiliradio.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keyed by cache file name; the loader and saver receivers send it only for the load or save
     * currently running.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("syvito.swahiliradio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("syvito.swahiliradio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers such as deleteListener pass the entry key as fileName; it goes into the FILE extra
     * next to the message.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("syvito.swahiliradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("syvito.swahiliradio.extra.ERROR_MESSAGE", message);
        intent.putExtra("syvito.swahiliradio.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action, but with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("syvito.swahiliradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("syvito.swahiliradio.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a merge load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("syvito.swahiliradio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("syvito.swahiliradio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves only when a change is newer than the last save, and always to currentFileName; with no
     * file selected, startSaving drops the request.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long timestamp = System.currentTimeMillis();
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Reads the flag written by markNotFound; an empty name or a missing key gives false.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        boolean not_found = false;
        if (prefs != null) {
            not_found = prefs.getBoolean("notfound_" + filename, false);
        }
        return not_found;
    }

    /**
     * Adding a URL already present has no effect, because the collection is a set.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Every call reuses the same notification id, so there is a single download notification; the
     * counter records how many downloads still need it.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Each branch acts only for a non-empty URL whose job was tagged with the current cache file
     * or whose entry the active map already holds. The actions are tested in separate ifs, but an
     * intent has one action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("syvito.swahiliradio.extra.AUDIO_CACHE_FILENAME");
            // Jobs started before a selectFile switch still carry the old file name and fail this
            // test.
            boolean isCurrentCacheFile = intentFilename != null && intentFilename.equals(currentFileName);
            if ("syvito.swahiliradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                // Sets DOWNLOADING, adds the URL to the pending set even if another component
                // started the job, and re-announces it as an AudioCache broadcast.
                if (key != null && key.length() > 0 && (isCurrentCacheFile || cache.hasItem(key))) {
                    String filePath = intent.getStringExtra("syvito.swahiliradio.extra.TO_PATH");
                    cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);
                    Intent newIntent = new Intent();
                    newIntent.setAction("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", key);
                    newIntent.putExtra("syvito.swahiliradio.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }
            // Marks the entry downloaded, fires the autoplay intent if one was given, and releases
            // the job's foreground hold.
            if ("syvito.swahiliradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCacheFile || cache.hasItem(key))) {
                    String filePath = intent.getStringExtra("syvito.swahiliradio.extra.TO_PATH");
                    cache.setItemDownloaded(key, true);
                    cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                    boolean isAutoplay = intent.getBooleanExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                    if (isAutoplay) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A PendingIntent cancelled by its owner throws CanceledException;
                                // autoplay is then skipped and the download is still reported.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Must be computed before the URL is removed below, or isPendingDownload would
                    // already be false and the hold would never be released.
                    boolean isForeground = isCurrentCacheFile || isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, filePath);
                    // When the last hold ends, unsaved changes are saved before foreground mode
                    // stops.
                    if (isForeground) {
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Also runs when the active map holds the URL but the job was tagged with another
                // file, so both that file's map and the active one get the result. All original
                // extras are copied, then name, key and path are set explicitly.
                if (!isCurrentCacheFile) {
                    // the download belongs to another cache file, let the updater store it there
                    String filePath = intent.getStringExtra("syvito.swahiliradio.extra.TO_PATH");
                    if (intentFilename != null && !intentFilename.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty()) {
                        Intent newIntent = new Intent("syvito.swahiliradio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            newIntent.putExtras(intent.getExtras());
                        }
                        newIntent.putExtra("syvito.swahiliradio.extra.AUDIO_CACHE_FILENAME", intentFilename);
                        newIntent.putExtra("syvito.swahiliradio.extra.KEY", key);
                        newIntent.putExtra("syvito.swahiliradio.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                    }
                }
            }
            // Shows only the last path segment, split on '/' or else '\\'; for example
            // "/data/cache/a.mp3" becomes "a.mp3". notify with the foreground id updates the same
            // notification in place.
            if ("syvito.swahiliradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCacheFile || cache.hasItem(key))) {
                    long progressBytes = intent.getLongExtra("syvito.swahiliradio.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("syvito.swahiliradio.extra.TOTAL_BYTES", 0L);
                    String filePath = "";
                    String tmpPath = intent.getStringExtra("syvito.swahiliradio.extra.TO_PATH");
                    if (tmpPath != null) {
                        filePath = tmpPath;
                        int slashIdx = filePath.lastIndexOf('/');
                        if (slashIdx < 0) {
                            slashIdx = filePath.lastIndexOf('\\');
                        }
                        if (slashIdx >= 0) {
                            filePath = filePath.substring(slashIdx + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Sets CANCELLED; the foreground hold is released only for a current-file or pending
            // job.
            if ("syvito.swahiliradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCacheFile || cache.hasItem(key))) {
                    cache.setItemStatus(key, CacheItem.CacheState.CANCELLED);
                    boolean isForeground = isCurrentCacheFile || isPendingDownload(key);
                    if (isForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Sets ERROR and re-announces it: the downloader's message goes in the FILE extra, or
            // broadcastError is used when there is no message.
            if ("syvito.swahiliradio.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCacheFile || cache.hasItem(key))) {
                    cache.setItemStatus(key, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("syvito.swahiliradio.AudioCache.broadcast.ERROR");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("syvito.swahiliradio.extra.FILE", message);
                        broadcastManager.sendBroadcast(newIntent);
                    } else {
                        broadcastError();
                    }
                    boolean isForeground = isCurrentCacheFile || isPendingDownload(key);
                    if (isForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which this service starts for downloads that belong
     * to another cache file. Matching uses the KEY extra, and all three outcomes release the
     * foreground hold only if the URL is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // DOWNLOADED is broadcast whether or not the URL was pending, and autoplay runs as it
            // does for a direct download.
            if ("syvito.swahiliradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("syvito.swahiliradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("syvito.swahiliradio.extra.PATH");
                    boolean isAutoplay = intent.getBooleanExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                    if (isAutoplay) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    boolean isForeground = isPendingDownload(key);
                    if (isForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }
            // A cancelled update only releases the hold; no broadcast goes out.
            if ("syvito.swahiliradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("syvito.swahiliradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isForeground = isPendingDownload(key);
                    if (isForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // An update error only releases the hold; no error is broadcast.
            if ("syvito.swahiliradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("syvito.swahiliradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isForeground = isPendingDownload(key);
                    if (isForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the map registered under filename active. If none is registered, a fresh empty map is
     * registered and a load is started; the loader's LOADED for the current name then calls this
     * again. At that point, if the loader has put a different map under that name, the in-memory
     * map is merged into it when merging is requested; if the entry is still the map registered
     * here, the two are the same object and nothing is merged.
     */
    private void selectCache(String filename, boolean doMergeCurrentCache) {
        AudioCacheMap activeCache = getCacheMap(filename);
        if (activeCache == null) {
            cache = new AudioCacheMap(getCacheSize(), deleteListener);
            cache.statusListener = cacheListener;
            putCacheMap(filename, cache);
            startLoading(filename);
        } else {
            activeCache.deleteListener = deleteListener;
            activeCache.statusListener = cacheListener;
            if (doMergeCurrentCache && cache != null && activeCache != cache) {
                activeCache.mergeFrom(cache);
            }
            cache = activeCache;
        }
        // Set last, so the merge decision above still sees the previous map.
        currentFileName = filename;
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: a change in the same millisecond as the save counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Ignores an empty name and a repeat of the load already running. Unlike saves, loads are
     * started as plain services.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("syvito.swahiliradio.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);

        // Loading the deferred file directly satisfies the deferral, so the saver receiver will
        // not load it again.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    private void saveCurrent() {
        // Puts the map into the registry under its name before saving, so a later selectFile back
        // to this name finds it without a load.
        putCacheMap(currentFileName, cache);
        saveFile(currentFileName);
    }

    private void saveFile(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Returns null for an empty name, when the registry has not been created, or when the name has
     * no map.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Requires a non-null name, and an empty one is ignored. Selecting the current file does
     * nothing. The first selection (no current file) keeps and merges the entries gathered so far
     * into the chosen map. Any later switch saves the current map first, then selects without
     * merging. With no active map, it goes straight to selection.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            selectCache(filename, false);
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. MERGE_AND_DELETE marks loads started by loadAndMerge,
     * which fold another cache file into the current one and must not disturb loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("syvito.swahiliradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean doMergeAndDelete = intent.getBooleanExtra("syvito.swahiliradio.extra.MERGE_AND_DELETE", false);
                    if (doMergeAndDelete) {
                        // The registry entry for the merged file becomes the active map after the
                        // active entries are merged into it. It is then stored under the current
                        // name and its own name is removed, so only the current file keeps that
                        // map.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap activeCache = getCacheMap(filename);

                            if (activeCache != null) {
                                if (filename != null && filename.length() > 0 && activeCache != null) {
                                    activeCache.deleteListener = deleteListener;
                                    activeCache.statusListener = cacheListener;
                                    if (activeCache != cache && cache != null) {
                                        activeCache.mergeFrom(cache);
                                    }
                                    cache = activeCache;
                                    putCacheMap(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the merged file is deleted in the background
                                // and the result is ignored.
                                File file = getFileStreamPath(filename);
                                String fileName = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean isSuccessful) {
                                            // the outcome of removing the merged file is not used
                                        }
                                    }).execute(fileName);
                                }
                                // Marking the name not found stops loadAndMerge from loading a
                                // file that has just been merged and deleted.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Counts the merge as a change so the next saveIfChanged writes
                                // the combined map into the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A load that finishes after the user has moved to another file is
                        // ignored.
                        if (filename.equals(currentFileName)) {
                            selectCache(filename, true);

                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                    }
                }
            }
            // Only a cancel for the load that is running is reported and clears the guard.
            if ("syvito.swahiliradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            if ("syvito.swahiliradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");
                boolean doMergeAndDelete = intent.getBooleanExtra("syvito.swahiliradio.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only remembered, so it is not tried again; a
                // missing current load is reported as an error.
                if (doMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("syvito.swahiliradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");
                boolean doMergeAndDelete = intent.getBooleanExtra("syvito.swahiliradio.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored; only the running normal load reports one
                // and clears its guard.
                if (!doMergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Acts only on outcomes for the file in savingFileName. Each outcome clears that guard and
     * then starts any deferred load, so a pending file is read only after the save ends, whatever
     * the result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("syvito.swahiliradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Example: last change at 1000 ms and SAVED arriving at 1200 ms make
                    // hasUnsavedChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent newIntent = new Intent();
                    newIntent.setAction("syvito.swahiliradio.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("syvito.swahiliradio.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(newIntent);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("syvito.swahiliradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("syvito.swahiliradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Every status change in the active map bumps lastChangeTime, broadcasts STATUS_CHANGE with
     * the state's enum name and the key, then notifies the optional outside listener.
     */
    private StatusListener cacheListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("syvito.swahiliradio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("syvito.swahiliradio.extra.STATUS", status.name());
            intent.putExtra("syvito.swahiliradio.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    final boolean isPendingDownload(String url) {
        // Safe with a null set or a null URL; both give false.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Requires a non-null name. It skips an empty name, a name already marked not found, and the
     * current file. The loader runs with MERGE_AND_DELETE and without setting loadingFileName, so
     * it never blocks a normal load; its result is handled in AudioCacheLoaderReceiver.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename)) {
            if (!filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("syvito.swahiliradio.extra.FILENAME", filename);
                intent.putExtra("syvito.swahiliradio.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Asks FileDownloader to cancel only entries in the active map that are QUEUED or DOWNLOADING.
     * The resulting CANCELLED broadcast sets the state and releases the foreground hold; the
     * current file tag lets that broadcast match the active map.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState state = cache.getItemStatus(url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("syvito.swahiliradio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("syvito.swahiliradio.extra.FROM_URI", url);
                intent.putExtra("syvito.swahiliradio.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("syvito.swahiliradio.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }
}
