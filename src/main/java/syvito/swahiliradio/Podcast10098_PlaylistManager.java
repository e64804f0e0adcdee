/*
 * Background service that handles queued intents one at a time on a worker thread. Each intent
 * either loads a playlist from a file, builds an expanded playlist from string-array resources, or
 * writes the cached playlist to a file. Each step records its progress through setStatus, which
 * updates a volatile field and a copy in private shared preferences that the static helpers read
 * from any context. Outcomes go out as local broadcasts, and a loaded or expanded playlist is
 * cached in a static field that the expand and save actions read later. A cancel intent is handled
 * in onStartCommand as soon as it arrives, and it flags the service, the current loader and the
 * current expander.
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

public class Podcast10098_PlaylistManager extends IntentService {

    /**
     * Prefix for every broadcast action. getActionPrefix also returns it, so receivers can
     * recognise this service's broadcasts.
     */
    private static final String PACKAGE_NAME = "syvito.swahiliradio.Podcast10098";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

    // Broadcast actions
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Sent when a load succeeds, with the filename and the loaded playlist's id.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist, with the filename and the name of the status that
     * explains why.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Sent after a successful expand, with the expanded playlist's id.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent after a successful save, with the filename that was written.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    /**
     * Sent for failures and cancellations. It carries the current status name, plus the filename
     * or playlist id when one is known.
     */
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Extra keys use a prefix without the Podcast10098 part that the action names have, so senders
     * and receivers must use these constants rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "syvito.swahiliradio.PlaylistManager.extra.";

    // Additional status broadcast extras
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Actions the Service responds to
    static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

    /**
     * Read by the load, expand and save actions, and attached to the loaded, not-loaded, saved and
     * error broadcasts.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Milliseconds a stored playlist may age before it counts as stale. Zero or below turns the
     * check off, and when the extra is absent onHandleIntent uses 24 hours.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource ids of the string arrays that the expand action reads its track data from; each
     * defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * When true and the filename is not empty, the expand action saves the expanded playlist to
     * that filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file that holds the last status under KEY_STATUS, so other components
     * can read it without binding to the service.
     */
    private static final String STATUS_PREFS = PACKAGE_NAME + ".PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last status passed to setStatus. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader for the load or save in progress, replaced on each one. It is volatile so
     * onStartCommand and onDestroy, on the main thread, can mark it cancelled mid-operation.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Expander for the expand in progress. It is assigned before any tracks are added, so a cancel
     * can reach it during the build.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the cached playlist outlives a single service instance. A successful load or
     * expand writes it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand paths.
     */
    private volatile boolean cancelled;

    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public Podcast10098_PlaylistManager() {
        super("Podcast10098_PlaylistManager");
    }

    // Loads a Playlist from the file of the specified filename (including extension).
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service class.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast10098_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Playlist never expires, since we're overriding the default with zero, meaning
        // it's always fresh.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Opens the file specified by the filename and, if max age milliseconds is not positive or
    // the age of the file is within max age, loads the Playlist from that file and returns it.
    // Specify zero max age for max age, to indicate that the Playlist is always fresh.
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns null when the file is stale, missing, unreadable or the loader was cancelled. A
        // cancelled load sets no status here, so the status stays LOADING from onHandleIntent.
        Playlist playlist = null;

        // Stored in the field before load starts, so a cancel arriving on the main thread can set
        // its state while load is running.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so time spent reading does not add to the
                // file's age.
                long nowMillisecs = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // Read the Playlist only if the loader wasn't cancelled and didn't fail.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: now 100,000,000 and timestamp 10,000,000 give an age of 90,000,000,
                    // which exceeds the default 86,400,000 and marks the playlist STALE.
                    long ageMilliSecs = nowMillisecs - playlistStore.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale,
                    // but only when a positive max age was given. A zero max age always falls
                    // through to reading the playlist.
                    if ((maxAgeMilliSecs > 0) &&
                            ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The audio service is told before onHandleIntent caches the playlist and
                        // sends the loaded broadcast.
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Tell the audio service the Playlist is loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call of any service instance,
     * or UNKNOWN when nothing was saved. valueOf throws if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN
                        .name()));
            }
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is read from the field at send time, so callers must call setStatus before
     * this. A null filename or id is simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
     * broadcast. An IOException from save ends the same way after its stack trace is printed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && filename != null && !"".equals(filename)) {
            // SAVING is set before writing, so isSavingOrExpanding reports it and onDestroy leaves
            // the store to finish.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a fresh loader and replaces the field, so a cancel now targets
            // this save.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                // The saved broadcast goes out only after SAVED is stored, and the return skips
                // the error steps below.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so by the time setStatus returns, a getStatus call from another
     * component sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the persisted copy equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Shared by all callers in the process; the load and expand paths replace it after a success.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast10098_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any Activity or Service without a
     * reference to a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Prompt the loader/expander's threads to cancel, if they're loading/expanding.
        if (status != PlaylistStatus.SAVING) {
            // Outside a save, a loader that is still running or pending is cancelled by writing
            // its state directly. During SAVING it is left alone so the file write can finish.
            if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String actionKey = intent.getAction();
            // Load sets LOADING, checks the filename and loads. It then sends exactly one of three
            // broadcasts: the cancelled error, not-loaded or loaded.
            if (ACTION_LOAD.equals(actionKey)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A custom default has been defined for max age (24 hours) so the Playlist
                // is only considered stale (and thus subjected to re-download) if it's older than
                // 24 hours.
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;
                // A null or empty filename fails at once with ERROR_LOADING, and no load is
                // attempted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMS);
                }

                // Cancellation wins over any result. If the service flag, the loader or the
                // expander reports cancelled, CANCELLED_LOADING is sent even when a playlist was
                // read.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander !=
                        null &&
                        expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader was cancelled.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        // Notify that we're done loading the Playlist, passing the corresponding
                        // filename along.
                        if (playlist != null) {
                            Intent doneLoadingIntent = new Intent();
                            doneLoadingIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            doneLoadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cache for future retrieval.
                            setCurrentPlaylist(playlist);
                            doneLoadingIntent.putExtra(EXTRA_FILENAME, filename);
                            doneLoadingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Sent after setCurrentPlaylist, so a receiver that calls
                            // getCurrentPlaylist gets this playlist.
                            broadcastManager.sendBroadcast(doneLoadingIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(actionKey)) {
                // Expand works from the cached playlist. With nothing cached it ends with
                // ERROR_EXPANDING and a null playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    // Get the resource IDs of the playlist data.
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, since "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Assigned to the field before addTracks runs, so onStartCommand
                                // or onDestroy can cancel the build in progress.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist
                                        .name);
                                if (expander != null) {
                                    // Read the track data arrays from resources.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray
                                            (descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copy attributes of original Playlist to the expander.
                                    Playlist.PlaylistExpander expander = this.expander;
                                    expander.author = playlist.author;
                                    expander.image = playlist.image;
                                    expander.description = playlist.description;
                                    expander.link = playlist.link;
                                    // A null result from build is reported as ERROR_EXPANDING
                                    // below.
                                    expandedPlaylist = expander.addTracks(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Check if expander has been cancelled.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // The order is: EXPANDED is stored, the audio service is told, the
                            // cache is replaced, the broadcast is sent, then the optional save
                            // runs and moves the status on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is handed the expanded playlist, which also becomes the
                            // current playlist below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Notify that we're done expanding the Playlist, passing the expanded
                            // Playlist along.
                            if (expandedPlaylist != null) {
                                Intent doneExpandingIntent = new Intent();
                                doneExpandingIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                doneExpandingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Cache for future retrieval.
                                setCurrentPlaylist(expandedPlaylist);
                                doneExpandingIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist
                                        .id);
                                broadcastManager.sendBroadcast(doneExpandingIntent);
                            }
                            // When saving, receivers get both the expanded broadcast and then a
                            // saved or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(actionKey)) {
                // Status is set to SAVING here and again inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                // Save the cached Playlist to the specified file
                // First, get the filename.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is cached, whether it was loaded or expanded; an empty cache ends
                // in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(actionKey)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent may
        // still be busy with earlier work, so a cancel here reaches the operation in progress.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Set the cancel state of the loader, if there is one.
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Prompt expander to cancel, if there is one.
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop; its onDestroy also cancels a loader or expander
            // that is still running.
            stopSelf();
        }
        // The cancel intent is still passed to the superclass, which queues it; onHandleIntent
        // takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
