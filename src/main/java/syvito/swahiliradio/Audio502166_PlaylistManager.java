/*
 * Runs playlist requests on an IntentService worker thread, one queued intent at a time: LOAD
 * reads a playlist file, EXPAND builds a larger playlist from string-array resources, and SAVE
 * writes the current playlist to a file. Each outcome goes out as a local broadcast. Progress is
 * written as a PlaylistStatus into private shared preferences, so other components can query it
 * through the static getStatus helpers without binding to the service. The playlist kept in the
 * static currentPlaylist is replaced after a successful LOAD or EXPAND, and EXPAND and SAVE act on
 * whatever an earlier request left there. CANCEL is handled in onStartCommand rather than on the
 * worker thread.
 */
package syvito.swahiliradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio502166_PlaylistManager extends IntentService {

    /**
     * Prefix shared by actions and broadcasts and returned by getPrefix, so receivers can build
     * matching filters.
     */
    private static final String  PREFIX_PLAYLISTMANAGER       = "syvito.swahiliradio.Audio502166.PlaylistManager.";
    // extras use a shorter prefix than actions and broadcasts
    private static final String  PREFIX_PLAYLISTMANAGER_EXTRA = "syvito.swahiliradio.PlaylistManager.";
    /**
     * Name of the preferences file that holds PREF_STATUS; setStatus writes it and the static
     * getStatus reads it.
     */
    private static final String  PREFS_PLAYLISTMANAGER        = "syvito.swahiliradio.Audio502166.PlaylistManager";
    private static final String  ACTION_PLAYLISTMANAGER_LOAD  = PREFIX_PLAYLISTMANAGER + "action.LOAD";
    private static final String  ACTION_PLAYLISTMANAGER_EXPAND= PREFIX_PLAYLISTMANAGER + "action.EXPAND";
    private static final String  ACTION_PLAYLISTMANAGER_SAVE  = PREFIX_PLAYLISTMANAGER + "action.SAVE";
    private static final String  ACTION_PLAYLISTMANAGER_CANCEL= PREFIX_PLAYLISTMANAGER + "action.CANCEL";
    /**
     * Package-visible so other classes can read the filename from the broadcasts sent here.
     */
    static final String          EXTRA_PLAYLISTMANAGER_FILENAME        = PREFIX_PLAYLISTMANAGER_EXTRA + "extra.FILENAME";
    private static final String  EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS = PREFIX_PLAYLISTMANAGER_EXTRA + "extra.MAX_AGE_MILLISECS";
    private static final String  EXTRA_PLAYLISTMANAGER_FILES_RES_ID       = PREFIX_PLAYLISTMANAGER_EXTRA + "extra.FILES_RES_ID";
    private static final String  EXTRA_PLAYLISTMANAGER_TITLES_RES_ID      = PREFIX_PLAYLISTMANAGER_EXTRA + "extra.TITLES_RES_ID";
    private static final String  EXTRA_PLAYLISTMANAGER_DESCRIPTIONS_RES_ID= PREFIX_PLAYLISTMANAGER_EXTRA + "extra.DESCRIPTIONS_RES_ID";
    private static final String  EXTRA_PLAYLISTMANAGER_TRACK_TYPES_RES_ID = PREFIX_PLAYLISTMANAGER_EXTRA + "extra.TRACK_TYPES_RES_ID";
    private static final String  EXTRA_PLAYLISTMANAGER_SAVE_AFTER_EXPANDING = PREFIX_PLAYLISTMANAGER_EXTRA + "extra.SAVE_AFTER_EXPANDING";
    private static final String  EXTRA_PLAYLISTMANAGER_STATUS         = PREFIX_PLAYLISTMANAGER_EXTRA + "extra.STATUS";
    private static final String  EXTRA_PLAYLISTMANAGER_PLAYLIST_ID    = PREFIX_PLAYLISTMANAGER_EXTRA + "extra.PLAYLIST_ID";
    private static final String  BROADCAST_PLAYLISTMANAGER_PLAYLIST_EXPANDED = PREFIX_PLAYLISTMANAGER + "broadcast.PLAYLIST_EXPANDED";
    private static final String  BROADCAST_PLAYLISTMANAGER_ERROR      = PREFIX_PLAYLISTMANAGER + "broadcast.ERROR";
    private static final String  BROADCAST_PLAYLISTMANAGER_PLAYLIST_LOADED    = PREFIX_PLAYLISTMANAGER + "broadcast.PLAYLIST_LOADED";
    private static final String  BROADCAST_PLAYLISTMANAGER_PLAYLIST_NOT_LOADED= PREFIX_PLAYLISTMANAGER + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String  BROADCAST_PLAYLISTMANAGER_PLAYLIST_SAVED     = PREFIX_PLAYLISTMANAGER + "broadcast.PLAYLIST_SAVED";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, so it is volatile.
     * Nothing resets it, so after one CANCEL every later LOAD on this instance reports
     * CANCELLED_LOADING and every EXPAND returns early.
     */
    private volatile boolean             cancelled;
    /**
     * Reused by both loading and saving; onDestroy checks for SAVING status so that a save loader
     * is not marked cancelled.
     */
    private volatile Playlist.PlaylistLoader        loader;
    private volatile Playlist.PlaylistExpander      expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist              currentPlaylist;
    /**
     * In-memory copy of the last status set, used as the STATUS extra in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus            status  = PlaylistStatus.UNKNOWN;

    public static String getPrefix()
        { return PREFIX_PLAYLISTMANAGER; }

    /**
     * Keeps the field and the stored preference in step; commit() writes synchronously, so a
     * getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status)
        { this.status = status; saveStatus(PREF_STATUS, status); }

    /**
     * Returns UNKNOWN when the key is absent. A stored string that is not a PlaylistStatus
     * constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
        { return getStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when it loaded and is fresh, otherwise null with the reason in
     * status. If the loader reports itself cancelled, status is left as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null; long now, age;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started, not from when it finished.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    age = now - loader.timestamp;
                    // A maxAge of 0 turns the age check off. Example: with the one-day default of
                    // 86,400,000 ms and a timestamp 25 hours old, age is 90,000,000, which is
                    // greater than maxAge, so the result is STALE and null is returned. A negative
                    // age, meaning a timestamp in the future, is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent updates currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe     ) { setStatus(PlaylistStatus.NOT_FOUND     );
            } catch (IOException           ioe      ) { ioe.printStackTrace();
                                                        setStatus(PlaylistStatus.ERROR_LOADING   ); }
        }
        return playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the write and ends as
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets onDestroy see a save in progress while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    ok = true;
                } catch (IOException ioe) { ioe.printStackTrace(); }
            }
        }
        // ok is still false here after invalid input or an IOException from save.
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra lets receivers tell which step failed. The filename and id extras are added
     * only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLISTMANAGER_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public Audio502166_PlaylistManager() {
        super("Audio502166_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this, so they depend on onCreate having run, which the service
        // lifecycle ensures before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running. A loading loader is marked cancelled
        // by setting its state field directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist()
        { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist)
        { currentPlaylist = playlist; }

    /**
     * A max age of 0 disables the staleness check. A LOAD intent built without this extra gets the
     * one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_PLAYLISTMANAGER_LOAD, null, context, Audio502166_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        boolean saveAfterExpanding;
        int filesResId, descriptionsResId, titlesResId, trackTypesResId;
        String action, filename;
        long maxAgeMillisecs;
        String[] files, titles, descriptions, trackTypes;
        Playlist playlist, expandedPlaylist;
        Resources resources;
        Intent broadcastIntent;
        if (workIntent != null) {
            action = workIntent.getAction();
            if (ACTION_PLAYLISTMANAGER_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename           = workIntent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
                // The default is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                maxAgeMillisecs    = workIntent.getLongExtra(EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                // A missing filename fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) { setStatus(PlaylistStatus.ERROR_LOADING); sendErrorBroadcast(filename, null); return; }
                playlist           = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation from any of the three sources (the flag, the loader or a leftover
                // expander) wins over a loaded playlist.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra carries what loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_STATUS  , status.name());
                        broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename   );
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else { setStatus(PlaylistStatus.CANCELLED_LOADING); sendErrorBroadcast(filename, null); }
            } else if (ACTION_PLAYLISTMANAGER_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist; if there is none, the request ends as
                // ERROR_EXPANDING with neither filename nor id.
                playlist  = currentPlaylist;
                if (playlist != null) {
                    // The resource ids default to 0. getStringArray with an invalid id throws
                    // Resources.NotFoundException, which is not caught here.
                    filesResId      = workIntent.getIntExtra(EXTRA_PLAYLISTMANAGER_FILES_RES_ID       , 0);
                    titlesResId     = workIntent.getIntExtra(EXTRA_PLAYLISTMANAGER_TITLES_RES_ID      , 0);
                    descriptionsResId = workIntent.getIntExtra(EXTRA_PLAYLISTMANAGER_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = workIntent.getIntExtra(EXTRA_PLAYLISTMANAGER_TRACK_TYPES_RES_ID, 0);
                    filename       = workIntent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_PLAYLISTMANAGER_SAVE_AFTER_EXPANDING, false);
                    expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null && (resources = getResources()) != null) {
                        // The new playlist keeps the source id and name, copies image, author,
                        // description and category, then adds tracks from the four resource
                        // arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            files   = resources.getStringArray(filesResId       );
                            titles  = resources.getStringArray(titlesResId      );
                            descriptions
                                = resources.getStringArray(descriptionsResId);
                            trackTypes
                                = resources.getStringArray(trackTypesResId);
                            expander.image = playlist.image;
                            expander.author=playlist.author;
                            expander.description = playlist.description;
                            expander.category=playlist.category;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } }
                    // Checked before the result, so a playlist built while a CANCEL arrived is
                    // still discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // After the expanded playlist is published, the optional save sends its
                        // own SAVED or ERROR broadcast after the EXPANDED one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
            } } else if (ACTION_PLAYLISTMANAGER_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                filename = workIntent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_PLAYLISTMANAGER_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAYLISTMANAGER_CANCEL.equals(action)) {
                cancelled = true;
                if (loader   != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
