/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * which updates the volatile field and commits the value to private shared preferences, so
 * readStatus and the is-helpers can report progress to other components. A load reads a file
 * through a PlaylistLoader and checks its age. An expand builds a new playlist from the current
 * shared playlist plus four string-array resources and may then save it, and a save writes the
 * shared playlist to a file. Loaded and expanded playlists replace the static shared playlist,
 * which later expand and save requests read, while a cancel request is acted on in onStartCommand
 * on the main thread, flagging the running loader or expander and stopping the service.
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

/**
 * An IntentService subclass for handling asynchronous playlist requests in
 * a service on a separate handler thread.
 */
public class Audio55693_PlaylistManager extends IntentService {

    /**
     * Prefix of every intent and broadcast action name below; the extra keys use their own literal
     * prefix, so matching on this prefix picks out only actions.
     */
    private static final String ACTION_PREFIX = "syvito.swahiliradio.Audio55693.PlaylistManager.";

    // ==== Intent actions ==== //
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // ==== Broadcast actions ==== //
    private static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // ==== Intent extra parameters ==== //
    private static final String EXTRA_FILENAME =
            "syvito.swahiliradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "syvito.swahiliradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID";


    // ==== Stored preferences ==== //
    private static final String PREFS_NAME =
            "syvito.swahiliradio.Audio55693.PlaylistManager";

    // ==== Stored preferences keys ==== //
    private static final String PREF_STATUS =
            "STATUS";


    /**
     * Static, so it outlives each service instance: LOAD and EXPAND replace it on the worker
     * thread, EXPAND and SAVE read it as their source, and other code reaches it through
     * getSharedPlaylist and setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * In-memory copy of the last status; setStatus keeps it equal to the stored preference, and
     * broadcastError sends its name, so callers set it before broadcasting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     * It is only ever set to true, so after a cancel every later load or expand handled by the
     * same instance reports cancellation; a new instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the current request live in fields so onStartCommand and
     * onDestroy can cancel them from the main thread; each request replaces them, and they keep
     * the last object after it finishes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio55693_PlaylistManager() {
        super("Audio55693_PlaylistManager");
    }


    // ==== Intent builder methods ==== //

    /**
     * Creates an intent with the specified filename to open.
     * The playlist object is not allowed to expire.
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        // The component is named explicitly, so the intent goes to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio55693_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the expiry test in loadPlaylist; an intent without this extra
        // gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The broadcast action constants are private; their strings are this prefix plus a suffix such
     * as "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }


    /**
     * Gets the stored status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key, or missing preferences, leaves UNKNOWN; the stored text is the enum name
        // written by saveStatus, which valueOf turns back into the constant.
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Indicates if the current task is loading a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so while an expand runs both
        // helpers return true.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    /**
     * Indicates if the current task is saving the playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        // SAVED and ERROR_SAVING count as not saving; only SAVING or EXPANDING do.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        return saving;
    }

    /**
     * Indicates if the current task is expanding the loaded playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * Returns the shared playlist.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Sets the shared playlist.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per service instance; every broadcast goes through it, so they stay inside
        // the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed mid-request, a loader that is still pending or running is
        // marked cancelled, except while a save is in progress, so a save's loader is left
        // untouched.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, through its own cancel method rather than
        // a state field.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @param filename name of the playlist file to load
     * @param maxAgeMillisecs The age of the playlist when it should be considered expired, in milliseconds.
     *                    Specify 0 or less to never consider the playlist expired.
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        PlaylistStatus errorStatus;

        // Each load replaces the loader field, so a cancel arriving now targets this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count
                // towards the playlist's age.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled loader that has not failed sets no status here; onHandleIntent
                // detects the cancel afterwards and reports CANCELLED_LOADING.
                if (! loader.isCancelled() && ! loader.isFailed()) {
                    long startTime = loader.timestamp;
                    long ageOfPlaylist = currentTime - startTime;
                    // Expiry applies only with a positive max age, and a timestamp later than the
                    // current time also counts as expired. Example: max age 3,600,000 ms, current
                    // time 10,000,000 and timestamp 5,000,000 give an age of 5,000,000, which
                    // exceeds the limit, so the status becomes STALE and null is returned.
                    boolean playlistExpired = (maxAgeMillisecs > 0 &&
                            (ageOfPlaylist < 0L || ageOfPlaylist > maxAgeMillisecs));

                    if (playlistExpired) {
                        errorStatus = PlaylistStatus.STALE;
                        setStatus(errorStatus);
                    } else {
                        // Only a fresh playlist is built and handed to AudioService, on this
                        // worker thread and before onHandleIntent broadcasts it and stores it as
                        // the shared playlist.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(errorStatus);
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }

        // Null covers stale, missing, failed, errored and cancelled loads; the status tells them
        // apart, except for a cancel.
        return playlist;
    }

    /**
     * Stores the loaded playlist as the shared playlist and sends a broadcast
     * to indicate the playlist was loaded.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sendBroadcast, so receivers that call getSharedPlaylist see this
            // playlist; a null playlist sends nothing and leaves the shared one as it was.
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Sends a broadcast to indicate the playlist failed to load.
     */
    private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus playlistStatus) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, which PlaylistStatus.valueOf can turn back into the
        // constant.
        intent.putExtra(EXTRA_STATUS, playlistStatus.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate the playlist was saved successfully.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to show an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever the status field holds, so every caller sets the failure status first;
        // filename and id extras are added only when not null.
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
     * Stores the given status under the given key.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously on this worker thread, so a readStatus call made
                // after it returns sees the new value.
                editor.commit();
            }
        }
    }


    /**
     * Sets the current status and writes the status to persistent storage.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // Both copies change together; nothing else in this class writes the field or the
        // preference key.
        saveStatus(PREF_STATUS, playlistStatus);
    }

    /**
     * Saves the given playlist to the specified file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails at once with ERROR_SAVING, without
        // creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Saving reuses the loader type wrapped around the given playlist and stores it in the
        // loader field; onDestroy leaves it alone because the status is now SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // Success and failure each end with one final status and one broadcast; the return
            // keeps the error path below from running after a successful save.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max-age extra defaults to 86,400,000 ms, that is 24 hours; newLoadIntent
            // always passes 0 instead, which turns expiry off.
            final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // LOADING was already stored, so even this early rejection shows in preferences as a
            // failed load; a null or empty filename sends an error broadcast, not a not-loaded
            // one.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after loading and takes precedence over a result: even a
            // playlist that loaded and was passed to AudioService is not broadcast or shared, and
            // the error broadcast carries CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
                return;
            }

            // Reached only with a null playlist, so the status sent is the one loadPlaylist set,
            // such as STALE, NOT_FOUND or ERROR_LOADING.
            broadcastPlaylistNotLoaded(filename, status);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the current shared playlist; without one there is nothing to
            // expand, and the error carries neither filename nor id.
            Playlist tempPlaylist = getSharedPlaylist();
            if (tempPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept aside so the later error broadcasts carry the source playlist's id.
            String playlistId = tempPlaylist.id;

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // Saving is considered only when the filename is not empty; a missing filename is
            // null, passes this test, and is then rejected by savePlaylist with ERROR_SAVING.
            if (! "".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist expandedPlaylist = null;
            // A cancel received before this point skips the expansion and is reported here.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, tempPlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                if (resources != null) {
                    // A new expander carries the source's id and name, sits in the field so a
                    // cancel can reach it, and receives the source's author, description, image
                    // and link before tracks are added.
                    expander = new Playlist.PlaylistExpander(
                            tempPlaylist.id, tempPlaylist.name);
                    if (expander != null) {
                        // The four arrays come from the resource IDs in the intent and go together
                        // to addTracks in the order files, titles, descriptions, track types.
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        Playlist.PlaylistExpander playlistExpander = expander;
                        playlistExpander.author = tempPlaylist.author;
                        playlistExpander.description = tempPlaylist.description;
                        playlistExpander.image = tempPlaylist.image;
                        playlistExpander.link = tempPlaylist.link;

                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that reached the expander during addTracks or build is reported as
            // CANCELLED_EXPANDING before the result is examined.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // From here the expanded playlist replaces the source: AudioService is told first,
            // then the shared playlist is swapped and the broadcast carries the new playlist's id.
            setStatus(PlaylistStatus.EXPANDED);

            // The expanded playlist is passed here, not the unexpanded source.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
                Intent intent2 = new Intent();
                intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                sharedPlaylist = expandedPlaylist;
                intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(intent2);
            }

            // The optional save runs in the same request after the expand broadcast, so listeners
            // get PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an error, and the status moves on
            // from EXPANDED.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is shared when this intent runs, which a load or expand
            // queued ahead of it may already have replaced.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = getSharedPlaylist();
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, before it is
            // queued for the worker, so a cancel takes effect while a load or expand is still
            // running instead of waiting its turn.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }

                // stopSelf without an id stops the service and leads to onDestroy, which cancels
                // the loader or expander again if either is still active.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
