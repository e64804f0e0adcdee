/*
 * Each test creates a new cache service that keeps its map in a file with a unique name, and
 * records the cache's downloaded, deleted and error broadcasts. download sends a DOWNLOAD intent,
 * takes the FileDownloader start that the cache queued, and handles it at once on the test thread
 * before idling the looper. The tests then check the last broadcast, the item's status and the
 * file on disk. The map test saves a map with AudioCacheSaver and reads it back with
 * AudioCacheLoader.
 */
package syvito.swahiliradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The audio cache service with its downloader, loader and saver, against the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private static final String SONG = "http://localhost:8181/song.mp3";

    private Application app;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception
    {
        TestHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // System.nanoTime keeps the file name unique, so a map saved by an earlier test is not
        // picked up.
        cache.selectFile("audio_cache_test_" + System.nanoTime() + ".dat");
        // The returned list keeps filling as broadcasts with these actions arrive.
        broadcasts = TestHost.record("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED",
                "syvito.swahiliradio.AudioCache.broadcast.DELETED", "syvito.swahiliradio.AudioCache.broadcast.ERROR");
    }

    /** The next service the cache started of the given class. */
    private Intent started(Class<?> service)
    {
        Intent intent;
        // Starts of other classes are consumed and skipped; it fails when none of the given class
        // is queued.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (service.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        throw new AssertionError("no " + service.getSimpleName() + " started");
    }

    private void download(String url)
    {
        cache.onStartCommand(new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD").putExtra("syvito.swahiliradio.extra.FROM_URI", url), 0, 1);
        // The downloader runs synchronously here, so its result is ready once the looper idles.
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(started(FileDownloader.class));
        TestHost.idle();
    }

    private String lastAction()
    {
        // Throws when nothing has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void downloadEndsDownloadedWithTheFileInTheCache()
    {
        download(SONG);
        assertEquals("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED", lastAction());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemStatus(SONG));
        assertTrue(cache.isCached(SONG));
        File file = new File(cache.getFilePath(SONG));
        // The cached file must be the same size as the source file it was downloaded from.
        assertEquals(new File(stationFile("song.mp3")).length(), file.length());
        assertEquals(cache.getCacheDirectory(), file.getParent());

        // Asked again, the cached file is announced and the download notification goes.
        assertTrue(cache.downloadFile(SONG, false));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    private static String stationFile(String name)
    {
        // Relative to the working directory the tests run in.
        return new File("stubs/host/www", name).getPath();
    }

    @Test
    public void anHtmlAnswerIsRefused()
    {
        // An HTML answer must end in ERROR and leave no file behind.
        download("http://localhost:8181/7.html");
        assertEquals("syvito.swahiliradio.AudioCache.broadcast.ERROR", lastAction());
        assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus("http://localhost:8181/7.html"));
        assertFalse(new File(cache.getFilePath("http://localhost:8181/7.html")).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        download(SONG);
        File file = new File(cache.getFilePath(SONG));
        cache.onStartCommand(new Intent("syvito.swahiliradio.AudioCache.action.DELETE").putExtra("syvito.swahiliradio.extra.FROM_URI", SONG), 0, 1);
        // The delete finishes off the main thread, so this polls up to 100 times, 20 ms apart,
        // about 2 s.
        for (int i = 0; i < 100 && !lastAction().endsWith("DELETED"); i++)
        {
            Thread.sleep(20);
            TestHost.idle();
        }
        assertEquals("syvito.swahiliradio.AudioCache.broadcast.DELETED", lastAction());
        assertFalse(file.exists());
        assertFalse(cache.isCached(SONG));
    }

    @Test
    public void aCancelledDownloadEndsCancelled()
    {
        // Queues the item and starts a FileDownloader without running it.
        cache.downloadFile(SONG, false);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItemStatus(SONG));
        // The download intent is taken before cancelling, because the cancel queues a second
        // FileDownloader start.
        Intent download = started(FileDownloader.class);
        cache.cancelDownload(SONG);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The cancel start is delivered first, with start id 2, so the downloader already knows
        // about it when it handles the queued download.
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        downloader.onHandleIntent(download);
        TestHost.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemStatus(SONG));
        assertFalse(new File(cache.getFilePath(SONG)).exists());
    }

    @Test
    public void theCacheMapSavedAndLoadedGivesBackItsItems()
    {
        // The map is built and filled directly, without a download.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        map.setItemStatus(SONG, CacheItem.CacheState.PAUSED);
        map.setItemDownloaded(SONG, true);
        map.setProgress(SONG, 4200);
        // The saver takes the map registered under this name.
        AudioCacheService.putCacheMap("saved.dat", map);
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(new Intent().putExtra("syvito.swahiliradio.extra.FILENAME", "saved.dat"));
        // Cleared so that what getCacheMap returns below can only have come from the loader.
        AudioCacheService.putCacheMap("saved.dat", null);

        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(new Intent().putExtra("syvito.swahiliradio.extra.FILENAME", "saved.dat"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved.dat");
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getItemStatus(SONG));
        assertTrue(loaded.isCached(SONG));
        assertEquals(4200, loaded.getProgress(SONG));
        // The file path must also survive the round trip.
        assertEquals(map.getFilePath(SONG), loaded.getFilePath(SONG));
    }
}
