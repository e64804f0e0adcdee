/*
 * Drives the Audio116539 playlist manager by calling onHandleIntent on the test thread, and
 * records its loaded, not loaded, expanded, saved and error broadcasts. expandIntent sets an
 * unexpanded current playlist and asks for it to be expanded from the resource arrays and saved to
 * a file. The tests then load that file back, check the status given for a missing or stale file,
 * show that a waiting play request gets the expanded playlist, and check that a cancel sent before
 * an expand stops it.
 */
package syvito.swahiliradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A station's playlist manager, driven with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions carry the station in their prefix, while the extras use a prefix shared by all
     * stations.
     */
    private static final String PREFIX = "syvito.swahiliradio.Audio116539.PlaylistManager.";
    private static final String EXTRA = "syvito.swahiliradio.PlaylistManager.extra.";

    private Audio116539_PlaylistManager manager;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception
    {
        TestHost.start();
        manager = Robolectric.buildIntentService(Audio116539_PlaylistManager.class).create().get();
        broadcasts = TestHost.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private Intent expandIntent()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // The playlist id that a later load reports back.
        expander.path = "Audio116539/playlist_19";
        Audio116539_PlaylistManager.setCurrentPlaylist(expander.build());
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio116539_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio116539_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio116539_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio116539_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio116539_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(String filename, long maxAge)
    {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private String lastAction()
    {
        // Idles first so that broadcasts the manager posted are recorded; throws when none has
        // come.
        TestHost.idle();
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackTheSame()
    {
        manager.onHandleIntent(expandIntent());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastAction());
        Playlist expanded = Audio116539_PlaylistManager.getCurrentPlaylist();
        // The .pls file on the host expands into the live stream it lists.
        assertEquals(3, expanded.size());
        assertEquals("http://localhost:8181/stream", expanded.getItem(0).uri);
        assertTrue(expanded.getItem(0).type.isLive());
        assertTrue(expanded.getItem(1).isAsset());
        assertTrue(expanded.getItem(2).isDownloadable());

        // Cleared so the load must read the saved file.
        Audio116539_PlaylistManager.setCurrentPlaylist(null);
        // The maximum age is 86400000 ms, one day, so a file saved a moment ago is fresh.
        manager.onHandleIntent(loadIntent("Audio116539_playlist.json", 86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", lastAction());
        Playlist loaded = Audio116539_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio116539/playlist_19", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(loaded.matches(expanded));
        // matches and hasSameOrder together require the same items in the same order.
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio116539_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aPlayWaitingForThePlaylistGetsTheExpandedOne()
    {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The play request names the playlist and a pending LOAD broadcast before that playlist
        // exists.
        service.onStartCommand(new Intent("syvito.swahiliradio.audio.action.PLAY")
                .putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", "Audio116539/playlist_19")
                .putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new Intent(PREFIX + "action.LOAD"), 0)), 0, 1);
        manager.onHandleIntent(expandIntent());
        TestHost.idle();
        // After the expand, the waiting service holds the expanded three-item playlist.
        assertEquals(3, service.getPlaylist().size());
    }

    @Test
    public void missingAndStalePlaylistsAreNotLoaded() throws Exception
    {
        manager.onHandleIntent(loadIntent("missing.json", 86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastAction());
        // A file that does not exist is reported with the NOT_FOUND status.
        assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

        manager.onHandleIntent(expandIntent());
        // The 20 ms sleep makes the saved file older than the 10 ms maximum age below, which gives
        // STALE.
        Thread.sleep(20);
        manager.onHandleIntent(loadIntent("Audio116539_playlist.json", 10L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpand()
    {
        // The cancel is delivered through onStartCommand before the expand is handled, so the
        // expand sees it.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent());
        TestHost.idle();
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // Only the error is broadcast, with nothing saved or expanded before it.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio116539_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertEquals(0, Audio116539_PlaylistManager.getCurrentPlaylist().size());
    }
}
