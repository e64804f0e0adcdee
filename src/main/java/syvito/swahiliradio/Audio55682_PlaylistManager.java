/*
 * Runs playlist work on a background worker queue. Load requests read a playlist file through
 * Playlist.PlaylistLoader, save requests write the static current playlist to a file, and expand
 * requests rebuild the current playlist with extra tracks taken from string-array resources. Each
 * step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks work without a service instance. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. A cancel request takes
 * effect in onStartCommand as it arrives, by flagging the loader and expander that the worker is
 * using.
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

public class Audio55682_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the persisted status under the key STATUS.
     */
    final static String PREFERENCES_ID = new StringBuilder().append(
            "syvito.swahiliradio.Audio55682").append(".PlaylistManager").toString();
    private static final String ACTION_PREFIX = new StringBuilder().append(
            "syvito.swahiliradio.Audio55682").append(".PlaylistManager.").toString();
    final static String EXTRA_PREFIX = new StringBuilder().append(
            "syvito.swahiliradio").append(".PlaylistManager.extra.").toString();
    public final static String ACTION_LOAD = new StringBuilder()
            .append(ACTION_PREFIX).append("action.LOAD").toString();
    public final static String EXTRA_FILENAME = new StringBuilder()
            .append(EXTRA_PREFIX).append("FILENAME").toString();
    public final static String EXTRA_MAX_AGE = new StringBuilder()
            .append(EXTRA_PREFIX).append("MAX_AGE_MILLISECS").toString();
    public final static String BROADCAST_PREFIX = new StringBuilder().append(
            "syvito.swahiliradio.Audio55682").append(".PlaylistManager.broadcast.")
            .toString();
    public final static String BROADCAST_PLAYLIST_LOADED = new StringBuilder()
            .append(BROADCAST_PREFIX).append("PLAYLIST_LOADED").toString();
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = new StringBuilder()
            .append(BROADCAST_PREFIX).append("PLAYLIST_NOT_LOADED").toString();
    public final static String EXTRA_STATUS = new StringBuilder()
            .append(EXTRA_PREFIX).append("STATUS").toString();
    public final static String EXTRA_PLAYLIST_ID = new StringBuilder()
            .append(EXTRA_PREFIX).append("PLAYLIST_ID").toString();
    public final static String ACTION_SAVE = new StringBuilder()
            .append(ACTION_PREFIX).append("action.SAVE").toString();
    public final static String BROADCAST_PLAYLIST_SAVED = new StringBuilder()
            .append(BROADCAST_PREFIX).append("PLAYLIST_SAVED").toString();
    public final static String BROADCAST_ERROR = new StringBuilder().append(
            BROADCAST_PREFIX).append("ERROR").toString();
    public final static String ACTION_EXPAND = new StringBuilder()
            .append(ACTION_PREFIX).append("action.EXPAND").toString();
    public final static String EXTRA_FILES_RES_ID = new StringBuilder()
            .append(EXTRA_PREFIX).append("FILES_RES_ID").toString();
    public final static String EXTRA_TITLES_RES_ID = new StringBuilder()
            .append(EXTRA_PREFIX).append("TITLES_RES_ID").toString();
    public final static String EXTRA_DESCRIPTIONS_RES_ID = new StringBuilder()
            .append(EXTRA_PREFIX).append("DESCRIPTIONS_RES_ID").toString();
    public final static String EXTRA_TRACK_TYPES_RES_ID = new StringBuilder()
            .append(EXTRA_PREFIX).append("TRACK_TYPES_RES_ID").toString();
    public final static String BROADCAST_PLAYLIST_EXPANDED = new StringBuilder()
            .append(BROADCAST_PREFIX).append("PLAYLIST_EXPANDED").toString();
    public final static String EXTRA_SAVE_AFTER_EXPANDING = new StringBuilder()
            .append(EXTRA_PREFIX).append("SAVE_AFTER_EXPANDING").toString();
    public final static String ACTION_CANCEL = new StringBuilder().append(
            ACTION_PREFIX).append("action.CANCEL").toString();
    /**
     * Shared by every instance and by the static accessors. It is replaced after each successful
     * load or expand, and save and expand read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These are volatile because onStartCommand writes cancel state on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel request sets this, and nothing in this class clears it, so any later load or
     * expand on this instance also reports cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, and every broadcast in this class depends on it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio55682_PlaylistManager() {
        super("Audio55682_PlaylistManager");
    }

    /**
     * Builds a load request for the given file. By contrast, a load intent that carries no max-age
     * extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent localIntent = new Intent(ACTION_LOAD, null, context,
                Audio55682_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // a max age of 0 disables the staleness check
        localIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return localIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the load succeeds and is recent enough. Otherwise it returns
     * null and sets the status to STALE, NOT_FOUND or ERROR_LOADING, or leaves it at LOADING when
     * the loader was cancelled without failing. The loader is kept in a field so that a cancel
     * request can flag it during the load.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist localPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                long l = System.currentTimeMillis();

                this.loader.load(this, playlistFilename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Age is measured from the start time taken before load. Example: with maxAge
                    // 86400000 and a timestamp 172800000 ms earlier, the age is 172800000, which
                    // is above the limit, so the status is STALE. A timestamp later than the start
                    // time gives a negative age, which is also STALE.
                    long cacheAge = l - this.loader.timestamp;
                    if ((maxAge > 0) && ((cacheAge < 0L) || (cacheAge > maxAge)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        localPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller broadcasts the
                        // result.
                        AudioService.onPlaylistLoaded(localPlaylist);
                    }
                } else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return localPlaylist;
    }

    /**
     * Reads the status that setStatus persisted, and gives UNKNOWN when nothing has been stored
     * yet. The stored text must be a PlaylistStatus constant name, as valueOf requires.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = context.getSharedPreferences(
                PREFERENCES_ID, MODE_PRIVATE);
        if ((localSharedPreferences != null)
                && (localSharedPreferences.contains("STATUS")))
            localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return localPlaylistStatus;
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        this.broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sends the current status name so receivers can tell failure and cancellation causes apart.
     * The filename and id are added only when they are known.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (playlistFilename != null)
            localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value once this returns.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences localSharedPreferences = getSharedPreferences(
                PREFERENCES_ID, 0);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences
                    .edit();
            if (localEditor != null) {
                localEditor.putString(key, status.name());
                localEditor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader, which replaces the field, and the save ends in SAVED or
     * ERROR_SAVING, each with its own broadcast.
     */
    private void savePlaylist(Playlist playlist, String targetFilename) {
        if ((playlist == null) || (targetFilename == null)
                || ("".equals(targetFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null)
                try {
                    this.loader.save(this, targetFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(targetFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(targetFilename, null);
                }
        }
    }

    /**
     * Every status change goes through here, so the in-memory and persisted values stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can be followed
     * by a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left untouched. Otherwise a running or pending load is marked
        // CANCELLED, and a running or pending expander is cancelled, before the service is torn
        // down.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
            if ((loader.isRunning()) || (loader.isPending()))
                loader.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
        }
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String playlistFilename;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so that isLoading reports true for the whole request, even
                // when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, the limit used when the intent carries no max-age
                // extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        86400000L);
                if ((playlistFilename == null) || ("".equals(playlistFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist localPlaylist = loadPlaylist(playlistFilename,
                            maxAge);
                    // Cancellation wins over a result: even a loaded playlist is dropped when the
                    // cancel flag or either helper reports cancelled. The expander checked here is
                    // whatever an earlier expand request left in the field.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled()))
                            || ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (localPlaylist != null) {
                        if (localPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new one.
                            currentPlaylist = localPlaylist;
                            localIntent.putExtra(EXTRA_FILENAME,
                                    playlistFilename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    localPlaylist.id);
                            this.broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING. The status name tells
                        // the receiver which one occurred.
                        Intent localIntent = new Intent();
                        localIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS,
                                this.status.name());
                        localIntent.putExtra(EXTRA_FILENAME,
                                playlistFilename);
                        this.broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever static current playlist exists when this request is handled. A
                // null playlist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist localPlaylist = currentPlaylist;
                String unexpandedPlaylistId = null;
                if (localPlaylist != null) {
                    unexpandedPlaylistId = localPlaylist.id;
                    // Missing resource ids default to 0. Each id must name a string array, and the
                    // four arrays are passed together to addTracks.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a filename other than the empty string. A
                    // null filename passes this test and then fails inside savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(playlistFilename))
                            && (intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point stops the request here, before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                        return;
                    } else if (localPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the current playlist's id and name, and the
                            // lines below copy its other metadata.
                            this.expander = new Playlist.PlaylistExpander(
                                    localPlaylist.id, localPlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] types = resources
                                        .getStringArray(trackTypesResId);

                                this.expander.description = localPlaylist.description;
                                this.expander.author = localPlaylist.author;
                                this.expander.category = localPlaylist.category;
                                this.expander.language = localPlaylist.language;
                                newPlaylist = this.expander.addTracks(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation during addTracks or build discards the result and reports the
                    // id of the playlist as it was before expanding.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (newPlaylist != null) {
                        // The order is: status EXPANDED, AudioService notified, current playlist
                        // swapped, broadcast sent, and only then the optional save, which moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            this.broadcaster.sendBroadcast(localIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, playlistFilename);
                    } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so neither a filename nor an id is
                    // known.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, while the worker may be inside a
        // load or expand, and the flags set here are what that work checks. The intent is still
        // passed on and reaches onHandleIntent, which does nothing further for it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
