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

import syvito.swahiliradio.Playlist.PlaylistExpander;
import syvito.swahiliradio.Playlist.PlaylistLoader;

/** Loads, expands and saves a {@link Playlist}. */
public class Audio116541_PlaylistManager extends IntentService {

    /**
     * Broadcast actions start with the action prefix and always have the
     * category CATEGORY_DEFAULT. Error broadcasts include the STATUS extra.
     */

    private static final String BROADCAST = "broadcast.";
    /**
     * Full broadcast actions are the action prefix followed by one of these names, for example the
     * prefix plus "broadcast.PLAYLIST_LOADED".
     */
    public static final String PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    public static final String ERROR = BROADCAST + "ERROR";

    public static final String EXTRA = "syvito.swahiliradio.PlaylistManager.extra.";
    public static final String STATUS = EXTRA + "STATUS";
    public static final String FILENAME = EXTRA + "FILENAME";
    public static final String PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

    /** Stores status value under this preferences key string. */
    private static final String STATUS_KEY = "STATUS";

    private volatile PlaylistLoader loader; // from storage to memory.
    private volatile PlaylistExpander expander; // in memory only.
    private volatile boolean cancelled;

    /** Broadcasts are local. */
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in memory for broadcasts and also written to shared preferences so other components can
     * read it with getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The playlist last loaded or expanded. */
    private static Playlist currentPlaylist;

    /** Name for the service class when debugging. */
    public Audio116541_PlaylistManager () {
        super(Audio116541_PlaylistManager.class.getSimpleName());
    }

    /** Action prefix string other services or activities can use to match broadcast. */
    public static String getActionPrefix () {
        return "syvito.swahiliradio.Audio116541.PlaylistManager.";
    }

    /**
     * Returns an intent that makes this service load the playlist stored
     * under the filename.
     */
    static Intent createLoadIntent (Context context, String filename) {
        // Builds the same action string as LOAD, so onHandleIntent matches it.
        final String intentName = getAction("LOAD");
        Intent loadIntent = new Intent(intentName, null, context,
                Audio116541_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, filename);
        // set the maximum age to 0 so that the age is not checked.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private static String getAction(String action) {
        return "syvito.swahiliradio.Audio116541.PlaylistManager.action." + action;
    }

    /** Shared preferences key. */
    private static final String PREFS_NAME = "syvito.swahiliradio.Audio116541.PlaylistManager";

    // load an existing playlist from storage. requires filename string extra.
    private static final String LOAD = getAction("LOAD");

    // expand the current playlist with an in memory array. requires the 4 resource id extras.
    private static final String EXPAND = getAction("EXPAND");

    // save the current playlist to the filename extra. requires the filename extra.
    private static final String SAVE = getAction("SAVE");

    // cancel the current operation if possible. no extras are expected.
    private static final String CANCEL = getAction("CANCEL");

    // intent extra keys used for filename and resource ids.
    public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    /** Whether to save the expanded playlist after finished. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

    /** Loads the playlist from storage and updates the status accordingly. */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist playlist = null; // returned and then set as the current.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // loading was cancelled or failed.
                if (loader.isCancelled() || loader.isFailed()) {
                    // return a null playlist if anything happened.
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                /* If the saved file is older than the supplied max age
                 * then treat it as stale. A negative age means the clock
                 * was changed, so it is treated as stale too. */
                } else {
                    long updateMillis = loader.timestamp;
                    long ageMillis = nowMillis - updateMillis;
                    // Only a positive max age is checked. With a max age of 86400000 and a file
                    // saved 90000000 ms ago, the age is over the limit, so the file is reported as
                    // STALE and no playlist is returned.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh load, never about a stale,
                        // missing or failed one.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                // A missing file gets its own status so listeners can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Returns the status stored in the shared preferences. */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /** Notifies listeners that the playlist was saved under the filename. */
    private void broadcastSaved (String filename) {
        Intent msg = new Intent();
        msg.setAction(getActionPrefix() + PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    /** Other activities or services can listen to whether an operation failed or not. */
    private void broadcastError (String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(getActionPrefix() + ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(STATUS, status.name());
        if (filename != null) {
            msg.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    /** Stores the status under the key in the shared preferences. */
    private void saveStatus (String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a status read right after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /** Sets the current playlist. */
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Writes the playlist to the filename. */
    private void savePlaylist (Playlist playlist, String filename) {
        // An empty or null filename or playlist fails right away with ERROR_SAVING and an error
        // broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Sets the manager to THIS status and saves it to SharedPreferences. */
    private void setStatus (PlaylistStatus incoming) {
        // Memory and preferences are both updated, so the two copies stay in step.
        status = incoming;
        saveStatus(STATUS_KEY, incoming);
    }

    /** Returns the current playlist. */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /** Convenience method for checking whether this status is set to expanding. */
    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    /** The manager is busy loading or expanding the playlist. */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /** The manager is busy saving or expanding the playlist. */
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate () {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Cancels any running loader or expander before the service goes away. */
    @Override
    public void onDestroy () {
        // a loader that is saving is left to finish.
        if (status != PlaylistStatus.SAVING
                && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (LOAD.equals(action)) {
            // LOADING is written before validation, so the stored status reads as busy until an
            // outcome status replaces it.
            setStatus(PlaylistStatus.LOADING);
            // must load the playlist
            String filename = intent.getStringExtra(FILENAME);
            // defaults to one day.
            long updateAfterMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // check whether the filename is null or empty.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                // the current playlist must not change.
                return;
            }

            // try to load the playlist with the given parameters.
            Playlist playlist = loadPlaylist(filename, updateAfterMaxAge);
            /* If a cancel was queued while loading, then broadcast that
             * the loading was cancelled. */
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // If the playlist was not loaded then notify with the filename
            // and the status.
            if (playlist == null) {
                // Sent for stale, missing, failed or error results; the STATUS extra tells which.
                Intent newStatus = new Intent();
                newStatus.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED);
                newStatus.addCategory(Intent.CATEGORY_DEFAULT);
                newStatus.putExtra(STATUS, status.name());
                newStatus.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(newStatus);
            } else if (playlist != null) {
                /* set the current playlist to the one that was just loaded
                 * and notify with the filename and playlist id extras. */
                Intent newStatus = new Intent();
                newStatus.setAction(getActionPrefix() + PLAYLIST_LOADED);
                newStatus.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist changes only after a successful, uncancelled load.
                currentPlaylist = playlist;
                newStatus.putExtra(FILENAME, filename);
                newStatus.putExtra(PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(newStatus);
            }

        } else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // get the playlist being expanded and set it back when done.
            Playlist playlist = null;
            // Expansion reads the current playlist left by an earlier LOAD or EXPAND; without one
            // it fails with ERROR_EXPANDING.
            Playlist initial = currentPlaylist;
            if (initial != null) {
                // make sure to get before playlist is reset, must not be null.
                String playlistId = initial.id;

                // get everything necessary to build the expander.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean shouldSaveExpanded =
                        !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initial.id);
                    return;

                } else if (initial != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // create the expander from the initial playlist.
                        expander = new PlaylistExpander(initial.id, initial.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // set the values from the initial playlist onto this object.
                            expander.author = initial.author;
                            expander.description = initial.description;
                            expander.image = initial.image;
                            expander.link = initial.link;

                            // build the expanded playlist.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                        }
                    }
                }

                /* Check if the expander was cancelled before notifying
                 * that the playlist has been expanded. */
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                /* If the expansion worked then notify with the playlist id
                 * and set the status to expanded. */
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the expanded playlist, before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent msg = new Intent();
                        msg.setAction(getActionPrefix() + PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // setting the main current playlist and id.
                        currentPlaylist = playlist;
                        msg.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(msg);
                    }

                    // Saving runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
                    // before PLAYLIST_SAVED or an error.
                    if (shouldSaveExpanded) {
                        savePlaylist(playlist, filename);
                    }

                // Otherwise the expansion failed.
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // there is no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current when the intent runs; if it is null, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand.
        }

    } // end onHandleIntent method

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time and would reach it only after the running work ends.
            if (CANCEL.equals(action)) {
                // cancel any running loader or expander and stop.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service once the queued intents are handled, and onDestroy
                // then cancels whatever is still running.
                stopSelf();
            }
        }

        // Passing the intent on still queues CANCEL for onHandleIntent, where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }

}
