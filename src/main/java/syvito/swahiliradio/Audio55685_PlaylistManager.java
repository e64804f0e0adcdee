/*
 * A background intent service that loads a playlist from a file, expands the current playlist with
 * tracks read from string-array resources, and saves a playlist, reporting each outcome through
 * local broadcasts. IntentService hands queued intents one at a time to onHandleIntent on its
 * worker thread, which picks a branch by the LOAD, EXPAND or SAVE action. A loaded or expanded
 * playlist becomes the static current playlist, which later EXPAND and SAVE intents read. Every
 * status change goes through setStatus, which keeps it in a field and in shared preferences, so
 * the static is... helpers can read it from other components. A CANCEL intent is acted on in
 * onStartCommand on the main thread: it flags the service, cancels the running loader or expander
 * and stops the service.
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

public class Audio55685_PlaylistManager extends IntentService {
    /**
     * The LOAD, EXPAND, SAVE and CANCEL actions and the broadcast actions used below all begin
     * with this prefix.
     */
    private static final String ACTION_PREFIX = "syvito.swahiliradio.Audio55685.PlaylistManager.";
    /**
     * Static, so it outlives one service instance; it is written by setCurrentPlaylist and by
     * successful LOAD and EXPAND, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the worker thread and read or written by onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Starts as UNKNOWN; setStatus mirrors each change into shared preferences under the key
     * STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio55685_PlaylistManager() {
        super("Audio55685_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING; when the loader ends cancelled but not failed it returns null and leaves the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus playlistStatus;
            try {
                // The clock is read before loading, so the age is measured from when the load
                // began.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // For example, with the one-day default of 86 400 000 ms and a file stamped
                    // two days earlier, the age is 172 800 000, so the result is STALE and null; a
                    // timestamp in the future gives a negative age and is also STALE.
                    long ageMillis = currentTimeMillis - this.loader.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it as current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus stored, so it works from any component with a context; it
     * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("syvito.swahiliradio.Audio55685.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * LocalBroadcastManager delivers only to receivers in this app's process.
     */
    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction("syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("syvito.swahiliradio.Audio55685.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new value is stored before setStatus
                // returns.
                edit.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The current status field goes into the intent, so callers set the failure status before
     * sending.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING; an
     * IOException while saving ends the same way.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader now wraps the playlist being saved; onDestroy leaves it running while the
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age, overriding the one-day
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("syvito.swahiliradio.Audio55685.PlaylistManager.action.LOAD", null, context, Audio55685_PlaylistManager.class);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * These checks read the stored status, not the field, so they reflect the last value any
     * instance saved.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status2 = getStatus(contextWrapper);
        return status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status2 = getStatus(contextWrapper);
        return status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent reaches onHandleIntent, so the broadcast
        // manager is set before the first broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A save in progress is not cancelled; a running or pending load or expansion is.
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("syvito.swahiliradio.Audio55685.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME");
                // The default of 86400 × 1000 ms is one day.
                long maxAgeMillis = intent.getLongExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400L * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading; the expander check also catches an
                    // expansion that was cancelled earlier on this same instance.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The playlist becomes current before the broadcast, so receivers that
                            // call getCurrentPlaylist see it.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // status carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else {
                    // A missing or empty file name is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
            } else if ("syvito.swahiliradio.Audio55685.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A missing current playlist ends in ERROR_EXPANDING with neither a file name nor
                // a playlist id in the broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // The four ids must each name a string-array resource; each extra defaults to
                    // 0.
                    int filesResId = intent.getIntExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME");
                    // Saving follows only when the flag is set and the file name is not empty; a
                    // null name still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the playlist's id, name, description, author,
                            // image and category, then adds the new tracks and builds a new
                            // playlist.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.image = playlist.image;
                                playlistExpander.category = playlist.category;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The result is used only when the expander was not cancelled; a null result
                    // then means ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                // The expanded playlist replaces the current one before the
                                // broadcast.
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // Saving moves the status on from EXPANDED to SAVING, then to
                                // SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            } else if ("syvito.swahiliradio.Audio55685.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The current playlist is saved; when there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("syvito.swahiliradio.Audio55685.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so it can cancel work the
        // worker thread is busy with. The intent is still passed to super and queued, and later
        // reaches the empty CANCEL branch of onHandleIntent.
        if (intent != null && "syvito.swahiliradio.Audio55685.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
