/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a
 * file through a PlaylistLoader and checks the file's age. EXPAND adds tracks from string-array
 * resources to the current playlist through a PlaylistExpander and can save the result. SAVE
 * writes the current playlist out. Each stage is recorded by setStatus, both in a field and in
 * private SharedPreferences, and the static helpers read that stored status from other components.
 * The current playlist lives in a static field shared by every instance. CANCEL is handled early
 * in onStartCommand on the main thread, which flags and cancels the running loader or expander so
 * the worker sees it between steps.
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

public class Audioplayer_1611783608_2f263ee124_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirror of the status last written by setStatus; broadcasts read this field for STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist survives the service being destroyed between intents. LOAD and EXPAND
     * replace it on success, setLoadedPlaylist sets it from outside, and SAVE and EXPAND read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only by a CANCEL intent in onStartCommand. LOAD checks it after loading and EXPAND
     * checks it before expanding.
     */
    private volatile boolean cancelled;

    public static final String LOAD_ACTION = "syvito.swahiliradio.Audioplayer_1611783608_2f263ee124.PlaylistManager.action.LOAD";
    public static final String EXPAND_ACTION = "syvito.swahiliradio.Audioplayer_1611783608_2f263ee124.PlaylistManager.action.EXPAND";
    public static final String SAVE_ACTION = "syvito.swahiliradio.Audioplayer_1611783608_2f263ee124.PlaylistManager.action.SAVE";
    public static final String CANCEL_ACTION = "syvito.swahiliradio.Audioplayer_1611783608_2f263ee124.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_LOADED_BROADCAST = "syvito.swahiliradio.Audioplayer_1611783608_2f263ee124.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "syvito.swahiliradio.Audioplayer_1611783608_2f263ee124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "syvito.swahiliradio.Audioplayer_1611783608_2f263ee124.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "syvito.swahiliradio.Audioplayer_1611783608_2f263ee124.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = "syvito.swahiliradio.Audioplayer_1611783608_2f263ee124.PlaylistManager.broadcast.ERROR";
    public static final String FILENAME_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit. Without the extra,
     * onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1611783608_2f263ee124_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * The prefix ends with a dot. The preferences file name used by readStatus and writeStatus is
     * this prefix with that dot removed.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1611783608_2f263ee124_PlaylistManager() {
        super("Audioplayer_1611783608_2f263ee124_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not marked cancelled. A
        // pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null whenever no fresh playlist is produced. Example: with maxAgeMillisecs
     * 86,400,000 and a file stamped 90,000,000 ms before now, age is 90,000,000, which exceeds the
     * limit, so the status becomes STALE and null is returned. A negative age (timestamp in the
     * future) is also stale, and maxAgeMillisecs 0 skips the check. If the loader was cancelled
     * without failing, no status is set here and LOADING remains.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0l && (age < 0l || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Any stored string must be a
     * PlaylistStatus constant name, because Enum.valueOf throws IllegalArgumentException
     * otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                String statusString = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                foundStatus = PlaylistStatus.valueOf(statusString);
            }
        }
        return foundStatus;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * True while a LOAD or EXPAND intent is being handled, based on the stored status rather than
     * the instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loadingOrExpanding;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        loadingOrExpanding = playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
        return loadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding;
        expanding = readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        return expanding;
    }

    /**
     * Reads the same stored status; SAVING is also set by savePlaylist when EXPAND saves after
     * expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean savingOrExpanding;
        PlaylistStatus status = readStatus(contextWrapper);
        savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return savingOrExpanding;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private static final String ACTION_PREFIX = "syvito.swahiliradio.Audioplayer_1611783608_2f263ee124.PlaylistManager.";

    /**
     * commit writes synchronously, so the new status is already stored before the broadcast that
     * follows it, and readers see it.
     */
    private void writeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; both must change together for broadcasts
     * and readStatus to agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // Stored before anything else, so isLoadingOrExpanding reports true for the whole
                // load, including when the file name is rejected.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // The default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in int
                // arithmetic (it fits) and widened to long.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, (1000 * 60 * 60 * 24));
                // A null or empty file name never reaches the loader and is reported as
                // ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after the load finishes. Any of the flag, a
                    // cancelled loader or a cancelled expander turns the result into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver calling getLoadedPlaylist
                                // sees the new playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why no playlist came back.
                            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local snapshot of the static field, so a concurrent setLoadedPlaylist
                // cannot change the playlist midway.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource ids must be supplied. 0 is not a valid resource id, and
                    // Resources.getStringArray throws NotFoundException for it.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    // A null file name passes this test when the flag is set, but savePlaylist
                    // then rejects it and reports ERROR_SAVING after the expanded broadcast.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist expandedPlaylist = null;
                    // Checked before any resource work, so a cancel that arrived earlier skips
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander reuses the current playlist's id and name, and then
                            // copies link, author, description and image, so the expanded playlist
                            // keeps the same identity and metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.link = playlist.link;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.image = playlist.image;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Checked after build, so a cancel during expansion discards the result and
                    // leaves loadedPlaylist unchanged.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives expandedPlaylist, including the added tracks.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the shared playlist before broadcasting, so later SAVE
                                // intents write the expanded version.
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Runs after the expanded broadcast, so receivers see EXPANDED first
                            // and then SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever the static field holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(loadedPlaylist, fileName);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind the worker's current intent. The CANCEL intent is still passed
        // on to super and reaches the empty branch in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On success, returns right after broadcasting SAVED. A null playlist, a null or empty file
     * name, or an IOException all fall through to ERROR_SAVING plus an error broadcast. Status is
     * set to SAVING before the loader is replaced, so onDestroy will not mark the save cancelled.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field with one wrapping the playlist being saved, so
            // cancellation now targets this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Reports the current status field; the file name and playlist id are added only when known.
     * For example, an EXPAND with no loaded playlist sends neither.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
