/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a field and in shared preferences, so other
 * components can poll progress through the static status helpers. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and hands the result to AudioService. An expand builds a
 * new playlist from the current one plus four resource string arrays, and can then chain into a
 * save. Outcomes go out as local broadcasts. The static currentPlaylist is read by expand and save
 * and replaced by each successful load or expand.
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

public class Audio502152_PlaylistManager extends IntentService {

    /**
     * Public so other components can open the same preferences file that getStatus reads and
     * saveStatus writes.
     */
    public static final String PREFS_NAME = "syvito.swahiliradio.Audio502152.PlaylistManager";

    private static final String PACKAGE = "syvito.swahiliradio.Audio502152.PlaylistManager";
    /**
     * Trailing-dot prefix shared by the action and broadcast names below; getPrefix exposes it so
     * receivers can build matching filters.
     */
    private static final String PFX_PAR = PACKAGE + ".";

    private static final String ACTION_SAVE = PFX_PAR + "action.SAVE";
    private static final String ACTION_LOAD = PFX_PAR + "action.LOAD";
    private static final String ACTION_EXPAND = PFX_PAR + "action.EXPAND";
    private static final String ACTION_CANCEL = PFX_PAR + "action.CANCEL";

    private static final String BROADCAST_PREFIX = PFX_PAR + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix, not PFX_PAR, so they must be read through these constants
     * rather than derived from getPrefix.
     */
    private static final String EXTRA_PFX = "syvito.swahiliradio.PlaylistManager.extra.";

    private static final String EXTRA_PFX_STATUS = EXTRA_PFX + "STATUS";
    private static final String EXTRA_PFX_FILENAME = EXTRA_PFX + "FILENAME";
    private static final String EXTRA_PFX_PLAYLIST_ID = EXTRA_PFX + "PLAYLIST_ID";
    private static final String EXTRA_PFX_FILES_RES_ID = EXTRA_PFX + "FILES_RES_ID";
    private static final String EXTRA_PFX_TITLES_RES_ID = EXTRA_PFX + "TITLES_RES_ID";
    private static final String EXTRA_PFX_DESCRIPTIONS_RES_ID = EXTRA_PFX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PFX_TRACK_TYPES_RES_ID = EXTRA_PFX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PFX_MAX_AGE_MILLISECS = EXTRA_PFX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PFX_SAVE_AFTER_EXPANDING = EXTRA_PFX + "SAVE_AFTER_EXPANDING";
    /**
     * Key inside PREFS_NAME under which the status enum's name is stored.
     */
    private static final String STATUS_PREFS_KEY = "STATUS";

    /**
     * Volatile because onDestroy and onStartCommand read service state on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance; an IntentService stops itself once
     * its queue is empty, and later EXPAND and SAVE intents still need it.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand and never cleared, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public static String getPrefix() {
    	return PFX_PAR;
    }
    public Audio502152_PlaylistManager() {
        super("Audio502152_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age, because the check passes
     * whenever maxAgeMillis <= 0.
     */
    static Intent newLoadIntent(Context cxt, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, cxt, Audio502152_PlaylistManager.class);
        intent.putExtra(EXTRA_PFX_FILENAME, fileName);
        intent.putExtra(EXTRA_PFX_MAX_AGE_MILLISECS, (long)0); // inactive
        return intent;
    }

    /**
     * Keeps the field, which goes into broadcast extras, and the stored copy, which the static
     * queries read, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFS_KEY, status);
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not an enum constant
     * name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cxt.getSharedPreferences(PREFS_NAME, 0);
        if ((prefs != null) && prefs.contains(STATUS_PREFS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper cxt) {
        return getStatus(cxt) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cxt) {
        PlaylistStatus status = getStatus(cxt);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an expand ends in a save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper cxt) {
        PlaylistStatus status = getStatus(cxt);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the new status is on disk before the caller moves on or
     * broadcasts.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null on every path except a fresh, uncancelled, successful load. A cancelled load
     * sets no status here, which leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
    	    	// The time is taken before load, so the file's age does not include the time spent
    	    	// opening it.
    	    	long millisAtStart = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with a file stamped 5000 ms before the start and a max age of
                    // 86400000, age is 5000 and the playlist is FRESH; a stamp later than the
                    // start gives a negative age and counts as STALE.
                    long age = millisAtStart - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * A null playlist or a null or empty file name skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. Success sets SAVED and broadcasts the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = true;
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    error = false;
                    sendPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
        }
    }

    /**
     * Writes the static playlist that the worker thread reads for EXPAND and SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, because every send method uses it, and onHandleIntent only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cut short by destruction, but a pending or running load is marked
        // cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PFX_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which kind of failure occurred; file
     * name and playlist id are added only when non-null.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PFX_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PFX_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PFX_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so a bad request passes through
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_PFX_FILENAME);
                // 86400000 ms is 24 hours and applies only when the intent lacks the extra;
                // newLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PFX_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel during the load turns even a loaded playlist into
                    // CANCELLED_LOADING. This covers the flag, a cancelled loader or an expander
                    // left cancelled from earlier. AudioService may already have been given that
                    // playlist by loadPlaylist.
                    if (!cancelled && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            sendLoad(fileName, playlist);
                        } else {
                            // The NOT_LOADED broadcast carries the status loadPlaylist left, such
                            // as STALE, NOT_FOUND or ERROR_LOADING.
                            sendNotLoad(fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so a concurrent setCurrentPlaylist cannot swap the playlist
                // mid-expand.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                	playlistId = playlist.id;
                    // All four resource id extras are needed; a missing one defaults to 0, which
                    // is not a valid resource id, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_PFX_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PFX_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PFX_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PFX_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_PFX_FILENAME);
                    // A null file name passes the empty check, so saveAfter then follows the flag
                    // alone, and savePlaylist later rejects the null name with ERROR_SAVING.
                    boolean saveAfter = (!"".equals(fileName))
                            && intent.getBooleanExtra(EXTRA_PFX_SAVE_AFTER_EXPANDING, false);

                    // An earlier CANCEL stops the expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander constructor takes only id and name, so the
                                // remaining metadata is copied across by hand.
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.link = playlist.link;

                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled during addTracks or build discards any playlist it
                    // produced.
                    if ((expander != null) && (expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the new playlist first; sendExpand then makes it
                            // the current playlist.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            sendExpand(newPlaylist);

                            // On this path the status moves EXPANDED, then SAVING, then SAVED or
                            // ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(newPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent is handled, so an earlier
                // queued load or expand decides what gets written.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PFX_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, which runs onDestroy and its cancellation of any
            // remaining work.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendLoad(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before broadcasting, so receivers that call getPlaylist
            // see the new one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PFX_FILENAME, fileName);
            intent.putExtra(EXTRA_PFX_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendNotLoad(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is read after loadPlaylist, so receivers learn why nothing loaded.
        intent.putExtra(EXTRA_PFX_STATUS, status.name());
        intent.putExtra(EXTRA_PFX_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpand(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast, matching sendLoad.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PFX_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
