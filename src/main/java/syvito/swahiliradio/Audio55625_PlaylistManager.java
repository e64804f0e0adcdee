/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. Each job moves a PlaylistStatus
 * through setStatus. That keeps the status in a volatile field for broadcast extras and also
 * writes it to private SharedPreferences, so the static readStatus helpers can query progress from
 * any ContextWrapper. A loaded or expanded playlist becomes the static shared playlist, which
 * later EXPAND and SAVE jobs read. CANCEL is acted on in onStartCommand on the main thread,
 * marking the current loader or expander cancelled while its job is still running.
 */
package syvito.swahiliradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55625_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers of getSharedPlaylist and setSharedPlaylist; EXPAND
     * and SAVE work on whatever it holds when they run.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread. Once set, cancelled is never cleared, so it
     * applies to every later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Reused for loading and saving; savePlaylist replaces it with a loader built around the
     * playlist being written.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    static final String ACTION_PREFIX = "syvito.swahiliradio.Audio55625.PlaylistManager.";
    static final String FILENAME_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Mirror of the last status passed to setStatus; broadcasts read this copy, while other
     * components read the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio55625_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio55625_PlaylistManager");
    }


    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent load = new Intent(Audio55625_PlaylistManager.ACTION_PREFIX + "action.LOAD", null,
                context, Audio55625_PlaylistManager.class);

        load.putExtra(Audio55625_PlaylistManager.FILENAME_EXTRA, filename);
        load.putExtra(Audio55625_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
        return load;
    }


    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns the value saveStatus last stored under STATUS, or UNKNOWN if none was stored; the
     * stored text is an exact PlaylistStatus constant name, as saveStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences("syvito.swahiliradio.Audio55625.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }


    /**
     * Returns the playlist only when the file loads and its timestamp is recent enough; every
     * other outcome returns null, and the status records the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();

        if (fileTask != null) {
            try {
                // Captured before loading, so the age is measured from when the request started.
                final long now = System.currentTimeMillis();
                fileTask.load(this, filename);

                // A cancelled load that did not fail sets no status here; onHandleIntent detects
                // the cancellation afterwards.
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    final long lastModified = fileTask.timestamp;
                    final long lastModifiedAge = now - lastModified;

                    // A max age of 0 or less skips the check. Example: max age 86400000 with a
                    // file modified 1000 ms before now gives age 1000, so it is FRESH; a timestamp
                    // later than now gives a negative age and is STALE.
                    if (maxAgeMillis <= 0 || (lastModifiedAge >= 0 && lastModifiedAge <= maxAgeMillis)) {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException has to be caught before its superclass IOException, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager reach only receivers registered in this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone rather than marked cancelled;
        // otherwise only a pending or running task is stopped.
        if (status != PlaylistStatus.SAVING && fileTask != null) {
            if (fileTask.isPending() || fileTask.isRunning()) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // Set first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra, the limit is one day (24 × 60 × 60 × 1000 ms);
                // createLoadIntent always sends 0.
                final long maxAgeMillis = intent
                        .getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation flag, from a CANCEL received during this request or an
                    // earlier one, turns the result into CANCELLED_LOADING, even if a playlist was
                    // loaded.
                    if (!(cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The not-loaded broadcast carries the status that loadPlaylist set,
                            // such as STALE or NOT_FOUND.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion adds tracks to the current shared playlist; if no playlist is loaded,
                // it ends as ERROR_EXPANDING with a null playlist id.
                final Playlist currentPlaylist = getSharedPlaylist();
                Playlist playlist = null;
                String playlistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // All four ids are expected to name string-array resources; a missing extra
                    // reads as 0.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test, so a save is still attempted and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            (intent.getBooleanExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (!cancelled) {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                                if (expandTask != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Assign Playlist meta-data to PlaylistExpander
                                    expandTask.link = currentPlaylist.link;
                                    expandTask.author = currentPlaylist.author;
                                    expandTask.description = currentPlaylist.description;
                                    expandTask.image = currentPlaylist.image;

                                    // The four arrays go to addTracks together; build returns the
                                    // expanded playlist, and a null result leads to
                                    // ERROR_EXPANDING below.
                                    playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // A cancel seen before building ends the request here, without touching
                        // the shared playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    // A cancel that arrives while addTracks or build is running makes the result
                    // CANCELLED_EXPANDING, even if a playlist was built.
                    if (expandTask == null || !expandTask.isCancelled()) {
                        if (playlist != null) {
                            // EXPANDED is stored before listeners are told, so a receiver calling
                            // readStatus sees the final state.
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives the expanded playlist, which is also published by
                            // broadcastPlaylistExpanded.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);
                            // The save runs only after the expanded playlist is published, using
                            // the filename from the EXPAND intent; it then overwrites the status
                            // with SAVING, followed by SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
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
                    broadcastError(null, playlistId);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Writes the current shared playlist; if nothing has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getSharedPlaylist(), filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here, on the main thread before the intent is queued, so it reaches a load
            // or expansion that is already running on the worker thread; onHandleIntent later
            // receives the same intent and does nothing with it.
            if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf asks the service to stop; onDestroy then cancels any task that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Writes playlist to filename through a new loader and broadcasts SAVED or an error; a null
     * playlist, or a null or empty filename, fails without writing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // Load Intent: sent by this class when playlist is loaded
        final Intent loaded = new Intent();
        loaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before sending, so receivers that call getSharedPlaylist
        // see the new one.
        setSharedPlaylist(playlist);

        loaded.putExtra(FILENAME_EXTRA, filename);
        loaded.putExtra("syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(loaded);
    }


    private void broadcastPlaylistNotLoaded(String filename) {
        // Load Intent: sent by this class when loading failed
        final Intent notLoaded = new Intent();
        notLoaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist last set, telling receivers why nothing was loaded.
        notLoaded.putExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS", status.name());
        notLoaded.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(notLoaded);
    }


    private void broadcastPlaylistSaved(String filename) {
        // Save Intent: sent when playlist successfully saved
        final Intent saved = new Intent();
        saved.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(saved);
    }


    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Expand Intent: sent when playlist successfully expanded
        final Intent expanded = new Intent();
        expanded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        expanded.addCategory(Intent.CATEGORY_DEFAULT);
        // Same order as broadcastPlaylistLoaded: the shared playlist is updated before receivers
        // are notified.
        setSharedPlaylist(playlist);

        expanded.putExtra("syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(expanded);
    }


    private void broadcastError(String filename, String playlistId) {
        // Error Intent: sent when playlist couldn't be loaded, expanded, or saved
        final Intent error = new Intent();
        error.setAction(ACTION_PREFIX + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status lets receivers tell load, expand and save failures apart; filename
        // and playlist id are added only when they are not null.
        error.putExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            error.putExtra("syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }


    /**
     * Each status change goes both to the volatile field and to SharedPreferences, so the instance
     * and the static readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences("syvito.swahiliradio.Audio55625.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit, unlike apply, writes to storage before returning, so the stored status
                // is current when the next step runs.
                editor.commit();
            }
        }
    }
}
