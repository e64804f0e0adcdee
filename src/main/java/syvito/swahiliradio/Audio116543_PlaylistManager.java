/*
 * Runs playlist work on an IntentService worker thread: it loads a saved playlist from a file,
 * expands the current playlist with tracks from string-array resources, and saves the current
 * playlist to a file. Each step records its PlaylistStatus in a volatile field and in a private
 * SharedPreferences file, so other components can poll the status through the static readers at
 * the end. Results go out as local broadcasts whose extras carry the filename, the playlist id or
 * the status name. Expand and save requests act on a static current playlist, which is set by an
 * earlier load or expand or by setCurrentPlaylist.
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
 * Queued intents are handled one at a time on the worker thread. A CANCEL request is also acted on
 * in onStartCommand, so it does not wait behind the request already running.
 */
public class Audio116543_PlaylistManager extends IntentService {
    /**
     * This file holds a single entry, the latest status under PREF_STATUS, and every setStatus
     * call overwrites it.
     */
    private static final String PREFERENCES_FILE = "syvito.swahiliradio.Audio116543.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Action and broadcast names are built from getActionPrefix(), but the extras use a different
     * literal prefix, so receivers must match both exactly.
     */
    private static final String ACTION_LOAD = Audio116543_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = Audio116543_PlaylistManager.getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = Audio116543_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio116543_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILENAME = "syvito.swahiliradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "syvito.swahiliradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It applies only to a LOAD intent that has no
     * max-age extra, because createLoadIntent always puts 0.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000;

    private static final String ACTION_EXPAND = Audio116543_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audio116543_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILES_RES_ID =  "syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  "syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  "syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  "syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_SAVE = Audio116543_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = Audio116543_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = "syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_ERROR = Audio116543_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    /**
     * Read only for EXPAND intents, together with EXTRA_FILENAME, to chain a save after a
     * successful expansion.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    
    /**
     * Static, so the playlist outlives each service instance and stays reachable from other
     * classes through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * A new loader is created for each load or save, so this field always refers to the most
     * recent one.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * This is the in-memory copy of the persisted status, and broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio116543_PlaylistManager() {
        super("Audio116543_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio116543_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Public so that receivers can build the same action strings for their intent filters.
     */
    public static String getActionPrefix() {
        return "syvito.swahiliradio.Audio116543.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is set up here, before any onHandleIntent call, because every result
        // path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so that isLoadingOrExpanding reports true while the file
            // is being read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    MAX_AGE_MILLISECS_DEFAULT);
            // A missing or empty name skips loading entirely. When the name is null, the error
            // broadcast carries no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Cancellation is checked after loading returns because onStartCommand can flag it
                // mid-load. A cancelled load reports CANCELLED_LOADING even if a playlist came
                // back, and currentPlaylist keeps its old value.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                        final Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(newIntent);
                } else {

                    if (playlist != null) {
                        final Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist. Receivers get its
                        // id and can fetch it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The shared playlist is read once here, and the rest of the expansion works on this
            // copy of the reference.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String playlistId = playlist.id;

                // All four extras must name string-array resources, because the default 0 names no
                // resource.
                final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING and an error broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point ends the request at once, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is kept in a field so that onStartCommand and onDestroy can
                        // cancel it while addTracks runs. The header fields are then copied over
                        // from the source playlist.
                        playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistBuilder != null) {
                            String[] filenames = resources.getStringArray(filenamesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(typesResId);

                            playlistBuilder.description = playlist.description;
                            playlistBuilder.link = playlist.link;
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.image = playlist.image;
                            expandedPlaylist = playlistBuilder.addTracks(filenames, titles, descriptions, types).build();
                        }
                    }
                }

                // A cancelled builder takes precedence over any playlist it may still have
                // produced.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // AudioService is notified before the broadcast goes out and before
                    // currentPlaylist is replaced by the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers first see the
                    // expansion and then a SAVED or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever currentPlaylist holds when the intent is handled, not when it
            // was queued.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing
        }
    }

    /**
     * Runs on the main thread for every start request before the intent is queued. A cancel
     * therefore flags the running work immediately, and the CANCEL intent itself later reaches
     * onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                // Marks the loader as cancelled so that the isCancelled checks in onHandleIntent
                // and loadPlaylist see it.
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Do not cancel the store while a playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null &&
                    (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the store, the builder is cancelled whatever the status is, but only if it is
        // still pending or running.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns a playlist only when the file reads without failure or cancellation and is fresh
     * enough. Every other outcome returns null and leaves a status saying why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.timestamp;
                    // For example, with now at 1,000,000 and a timestamp of 900,000, the age is
                    // 100,000, which is within the 86,400,000 default, so the file is FRESH. A
                    // timestamp later than now gives a negative age, which counts as STALE unless
                    // maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, separate from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails the save without touching the store.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the store while status is SAVING keeps onDestroy from cancelling this
            // loader mid-save.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * The current status name travels with every error, so one receiver can tell whether loading,
     * expanding or saving failed.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * The status is updated in memory and persisted together. commit() writes synchronously, so
     * readers in other components see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been saved yet. Otherwise it returns the last value
     * saved, which may come from a service instance that has since stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any component without a service reference.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
}
