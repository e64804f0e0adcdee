package syvito.swahiliradio;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handling load, expand, save and cancel requests one at a time on a single worker
 * thread; results go out as local broadcasts and the status is mirrored to SharedPreferences.
 */
public class Audio502154_PlaylistManager extends IntentService {

    /**
     * Common prefix for the action and broadcast constants of PlaylistManager
     */
    public static final String ACTION_PREFIX = "syvito.swahiliradio.Audio502154.PlaylistManager.";

    /**
     * Name of the SharedPreferences file and the key under which the status is kept
     */
    private static final String PREFERENCES_NAME = "syvito.swahiliradio.Audio502154.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Broadcast action constants
     */
    private static final String BROADCAST_PLAYLIST_LOADED          = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED           = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                    = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Intent action constants for Intents relevant to PlaylistManager
     */
    private static final String ACTION_LOAD                     =   ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL                   =   ACTION_PREFIX +   "action.CANCEL";;
    private static final String ACTION_SAVE                     =   ACTION_PREFIX +     "action.SAVE";
    private static final String ACTION_EXPAND                   =   ACTION_PREFIX +     "action.EXPAND";

    /**
     * Constants for Intent extras
     **/
    private static final String EXTRA_PREFIX              =   "syvito.swahiliradio.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME             =   EXTRA_PREFIX +      "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS    =   EXTRA_PREFIX +      "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID          =   EXTRA_PREFIX +      "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID          =   EXTRA_PREFIX +      "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+  "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS     =EXTRA_PREFIX+               "STATUS";

    /**
     * Reference to local broadcaster
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The last playlist to have been loaded or expanded, saves us from passing it around
     */
    private static Playlist lastPlaylist;

    /**
     * The playlist loader object that we're using to load and save the playlist.
     */
    private volatile Playlist.PlaylistLoader       loader;

    /**
     * The playlist expander that we're using to expand the playlist.
     */
    private volatile Playlist.PlaylistExpander       expander;

    /**
     * Whether a CANCEL intent has reached the PlaylistManager
     */
    private volatile boolean cancelled = false;

    /**
     * Cache of the status that PlaylistManager is currently in; it is also
     * kept in SharedPreferences so that it can be read without an instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //----------------------------------------------------------------
    // Intents and status queries
    //----------------------------------------------------------------

    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio502154_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,playlistFileName);
        // 0 for max age disables the age check, so the playlist is loaded however old it is
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    @SuppressWarnings("unused")
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Gets the last playlist loaded or expanded
     *
     * @return The last playlist loaded or expanded
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Sets the last playlist loaded or expanded
     */
    static void setLastPlaylist(Playlist aPlaylist) {
        lastPlaylist = aPlaylist;
    }

    /**
     * Returns whether PlaylistManager is currently expanding, as last stored
     * in SharedPreferences
     *
     * @return whether PlaylistManager is currently expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING) ;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING) ;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
    }

    //----------------------------------------------------------------
    // Service lifecycle
    //----------------------------------------------------------------

    public Audio502154_PlaylistManager() {
        super("Audio502154_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // make every attempt to not accidentally save over the playlist with a partial one
        if ((status != PlaylistStatus.SAVING) && (null!=loader)) {
            if (loader.isRunning() || loader.isPending()) {
                // playlist loader is still at work, cancel it
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (null!=expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // runs on the service's worker thread
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is one day, 1000 * 60 * 60 * 24 = 86400000 ms;
                // createLoadIntent always passes 0 so its loads skip the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,1000 * 60 * 60 * 24);

                if ((null==filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load returns so a CANCEL that arrived mid-load reports
                // CANCELLED_LOADING instead of a playlist, even if the loader still produced one.
                if (cancelled || (null!=loader && loader.isCancelled()) || (null!=expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistOfId(BROADCAST_PLAYLIST_LOADED, filename,playlist);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static lastPlaylist, so a LOAD must have succeeded first
                // in this process; after a process restart it is null and this reports
                // ERROR_EXPANDING.
                final Playlist unexpandedPlaylist = lastPlaylist;
                if (null==unexpandedPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = unexpandedPlaylist.id;
                // A missing resource id stays 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                final String saveToFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check here; savePlaylist then rejects it and
                // broadcasts ERROR_SAVING.
                final boolean saveAfterEveryExpand = !("".equals(saveToFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

                final Playlist expandedPlaylist = expandPlaylist(unexpandedPlaylist,filesResId,titlesResId,descriptionsResId,trackTypesResId);

                if (cancelled || (null!=expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                }else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded broadcast also replaces lastPlaylist with the expanded
                    // playlist, so a later SAVE writes the expanded one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistOfId(BROADCAST_PLAYLIST_EXPANDED, null,expandedPlaylist);

                    if (saveAfterEveryExpand) {
                        savePlaylist(expandedPlaylist, saveToFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // By the time this runs onStartCommand has already set the flags and called
                // stopSelf.
                ; //don't do anything, cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because the worker is busy with the running intent;
            // a queued CANCEL would only be seen after it finished.
            if (ACTION_CANCEL.equals(action)) {
                // flag the cancellation for the worker thread and stop whatever is running
                cancelled = true;

                // may be we were loading or saving the playlist
                if (null!=loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // may be we were expanding it
                if (null!=expander) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels again; the super call below still
                // queues the CANCEL intent for onHandleIntent.
                stopSelf();
            }
        }

        // super service start command to do the needful
        return super.onStartCommand(intent, flags, startId);
    }

    //----------------------------------------------------------------
    // Private helper functions / operations
    //----------------------------------------------------------------

    /**
     * Save the playlist to the file with the given filename
     *
     * @param playlistToSave The playlist to save
     * @param filename The filename to save the playlist to
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((null==playlistToSave) || (null==filename) || "".equals(filename)){
            // complain and be done with it
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier load, so later cancellation only reaches this
            // save.
            loader = new Playlist.PlaylistLoader(playlistToSave);

            if (null!=loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    // complain and be done with it
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Load and return the playlist from the file with the given filename, BLOCKING
     * until the playlist loads successfully or until the loading fails
     *
     * @param filename The name of the file to read
     * @param maxAgeMillis The greatest accepted age of the file, 0 or less for any age
     * @return The loaded playlist or null
     */
    private Playlist loadPlaylist(String filename,long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            long nowMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long loadedAtMillis = loader.timestamp;
            long ageMillis = nowMillis - loadedAtMillis;
            // maxAgeMillis of 0 or less accepts any age. A negative age, meaning a timestamp in
            // the future, counts as STALE. Example: max 86400000, age 90000000 gives STALE.
            if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                /* no age limit or recent enough */
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // FRESH is set here but is overwritten later, e.g. by LOADED handling or a
                // following intent.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private Playlist expandPlaylist(Playlist unexpandedPlaylist,int filesResId,int titlesResId,int descriptionsResId,int trackTypesResId) {
        Playlist expandedPlaylist = null;
        // A cancel already seen skips expansion; onHandleIntent reports it.
        if (!cancelled && null!=unexpandedPlaylist) {
            final Resources resources  = getResources();
            if (null!=resources) {
                expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,unexpandedPlaylist.name);
                if (null!=expander) {
                    final String[] filesArray = resources.getStringArray(filesResId);
                    final String[] titlesArray = resources.getStringArray(titlesResId);
                    final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                    final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                    expander.author = unexpandedPlaylist.author;
                    expander.image = unexpandedPlaylist.image;
                    expander.description = unexpandedPlaylist.description;
                    expander.link = unexpandedPlaylist.link;

                    // Copies author, image, description and link first so the expanded
                    // playlist keeps them.
                    expandedPlaylist = expander.addTracks(filesArray,titlesArray,descriptionsArray,trackTypesArray).build();
                }
            }
        }

        return expandedPlaylist;
    }

    /**
     * Reads the status the PlaylistManager was or is currently in
     *
     * @return The status of the PlaylistManager or the default value of UNKNOWN
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Readable with any ContextWrapper and no service instance, so activities can query the
        // status.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((null!=sharedPreferences) && sharedPreferences.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Save the status the PlaylistManager is in under the given key
     */
    @SuppressLint("CommitPrefEdits")
    private void saveStatus(final String playlistFileName, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The parameter is used as the preference key; setStatus always passes STATUS_KEY.
                editor.putString(playlistFileName,status.name());
                // commit writes synchronously, so readStatus from another component sees the new
                // status at once.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field and the stored copy in step; always change status through here.
     */
    private void setStatus(final PlaylistStatus aStatus) {
        status = aStatus;
        saveStatus(STATUS_KEY,aStatus);
    }

    private void broadcastError(final String filename,final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell failure from cancellation.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null!=filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null!=playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistOfId(final String intentAction,final String filename,final Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(intentAction);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // lastPlaylist is set before the broadcast goes out, so receivers can read it through
        // getLastPlaylist.
        setLastPlaylist(playlist);
        if (null!=filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
