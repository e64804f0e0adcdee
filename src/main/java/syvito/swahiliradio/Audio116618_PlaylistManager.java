/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a LocalBroadcastManager intent whose action starts with
 * BROADCAST_PREFIX. Every stage change goes through setStatus, which keeps the status field and
 * also commits its name to private SharedPreferences, so static helpers such as
 * isLoadingOrExpanding can check progress from any context. The loaded or expanded playlist is
 * kept in the static currentPlaylist, and later expand and save requests read it from there. An
 * expand therefore needs a prior successful load or a setCurrentPlaylist call. Cancellation
 * arrives through onStartCommand on the main thread and sets volatile flags that the worker checks
 * after each stage.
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
 * An IntentService subclass that loads, expands and saves the playlist
 * on a separate handler thread and broadcasts the results.
 */
public class Audio116618_PlaylistManager extends IntentService  {

  /**
   * All four request actions start with this prefix, and getActionPrefix returns it so callers can
   * match them.
   */
  private static final String ACTION_PREFIX = "syvito.swahiliradio.Audio116618.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PREFIX = "syvito.swahiliradio.Audio116618.PlaylistManager.broadcast.";

  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  private static final String BROADCAST_ERROR  = BROADCAST_PREFIX + "ERROR";

  private static final String EXTRA_PREFIX = "syvito.swahiliradio.PlaylistManager.extra.";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID= EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  /**
   * In loadPlaylist a value of 0 or less turns off the staleness check. When the extra is absent,
   * onHandleIntent uses 24 hours.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  /**
   * Names the private SharedPreferences file where saveStatus writes the status name under the
   * STATUS key.
   */
  private static final String PLAYLIST_MANAGER_PREFS = "syvito.swahiliradio.Audio116618.PlaylistManager";
  private static final String STATUS = "STATUS";

  /**
   * The field is static, so the playlist outlives this service instance, which IntentService stops
   * once its queue is empty.
   */
  private static Playlist currentPlaylist;
  /**
   * Mirrors the persisted status. broadcastError and handleNotLoadedPlaylist copy its name into
   * EXTRA_STATUS as the failure reason.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * onStartCommand sets this on the main thread and the worker reads it. It is never cleared, so
   * every later load or expand in this instance reports cancellation. Save does not check it.
   */
  private volatile boolean cancelled;

  /**
   * Holds the loader for a load and is replaced by savePlaylist for a save. It is volatile because
   * onStartCommand and onDestroy touch it from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;

  public Audio116618_PlaylistManager() {
    super("Audio116618_PlaylistManager");
  }

  /**
   * The max age of 0 turns off the staleness test, so any readable file is accepted however old
   * its timestamp is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio116618_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /** Returns the prefix that will be prepended to all PlaylistManager actions */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Loads the playlist from a file. Returns the loaded playlist, or null
   * if the playlist is stale, the file does not exist or cannot be read.
   * @param maxAgeMillis The maximum age of the playlist, beyond which it is ignored
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    // The loader is stored in the field before load runs, so onStartCommand can mark it cancelled
    // partway through.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          // now is read before load(), so the time spent opening the file does not add to the age.
          long age = now - loader.timestamp;
          // Example: with the default 86,400,000 ms max age, a timestamp 10,000 ms old is fresh
          // and one 90,000,000 ms old is stale. A timestamp in the future gives a negative age and
          // also counts as stale.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about fresh playlists. currentPlaylist is set later, in
            // handleLoadedPlaylist, and only if the request was not cancelled.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.isFailed()) {
          // A cancelled loader leaves the status at LOADING here. onHandleIntent then records
          // CANCELLED_LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnf) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first. In the
        // other order this catch would be unreachable and fail to compile.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS)) {
      // saveStatus stores the enum name, which valueOf maps back. When the key is absent the
      // result stays UNKNOWN.
      status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent response = new Intent();
    response.setAction(BROADCAST_PLAYLIST_SAVED);
    response.addCategory(Intent.CATEGORY_DEFAULT);
    response.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(response);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent response = new Intent();
    response.setAction(BROADCAST_ERROR);
    response.addCategory(Intent.CATEGORY_DEFAULT);
    response.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      response.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(response);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS, status);
  }

  /**
   * commit writes synchronously, so a readStatus call made right after setStatus returns sees the
   * new value.
   */
  private void saveStatus(String key, PlaylistStatus status1) {
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status1.name());
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * These checks read the persisted status rather than the instance field, so they work from any
   * ContextWrapper and need no service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The broadcast manager is created here, so it exists before IntentService delivers any intent
    // to onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is left alone while saving, so a save in progress is not marked cancelled by
    // teardown.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }


  /**
   * Handle actions depending on the Intent Action
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before it is widened to long.
        long aMaxAgeMillis1 = 24 * 60 * 60 * 1000; // default to 24 hrs max age
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, aMaxAgeMillis1);
        // A null or empty filename skips loading and reports ERROR_LOADING along with the
        // filename, which may be null.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              handleLoadedPlaylist(filename, playlist);
            } else {
              handleNotLoadedPlaylist(filename);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works from a snapshot of currentPlaylist, so the id and metadata stay consistent even if
        // another thread calls setCurrentPlaylist meanwhile.
        Playlist aPlaylist = currentPlaylist;
        Playlist playlist = null;
        if (aPlaylist != null) {
          String playlistId = aPlaylist.id;
          // All four resource ids default to 0, which is not a valid resource id, so the caller
          // must supply every one for getStringArray to succeed.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename forces the save off. A null filename keeps the extra's value and is
          // then rejected by savePlaylist with ERROR_SAVING.
          boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, aPlaylist.id);
            return;
          } else {
            if (aPlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                expander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.name);
                if (expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // The new playlist takes its metadata from the current one, so only the tracks
                  // come from the resource arrays.
                  expander.author = aPlaylist.author;
                  expander.description = aPlaylist.description;
                  expander.image = aPlaylist.image;
                  expander.link = aPlaylist.link;
                  playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // The cancel check comes before the result check, so a build cut short by
          // expander.cancel() reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else  {
            if (playlist != null) {
              handleExpandedPlaylist(filename, saveAfterExpanding, aPlaylist, playlist);
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // The save uses whatever currentPlaylist holds at this point, and savePlaylist sets SAVING
        // again before it writes.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // do nothing
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so the flags reach a load or
    // expand already running on the worker. The CANCEL intent still goes to super and reaches
    // onHandleIntent, which ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /** Broadcasts the expanded playlist and saves it if requested */
  private void handleExpandedPlaylist(String filename, boolean saveAfterExpanding, Playlist aPlaylist, Playlist playlist) {
    // EXPANDED is recorded before any save, so a requested save moves the status on through SAVING
    // to SAVED or ERROR_SAVING.
    setStatus(PlaylistStatus.EXPANDED);
    // AudioService is told about the expanded playlist, which also becomes currentPlaylist.
    AudioService.onPlaylistExpanded(playlist);
    if (playlist != null) {
      Intent response = new Intent();
      response.setAction(BROADCAST_PLAYLIST_EXPANDED);
      response.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(response);
    }
    if (saveAfterExpanding) {
      savePlaylist(playlist, filename);
    }
  }

  /**
   * currentPlaylist is replaced only on a successful, uncancelled load, before the broadcast goes
   * out, so receivers can read it straight away.
   */
  private void handleLoadedPlaylist(String filename, Playlist aPlaylist) {
    if (aPlaylist != null) {
      Intent response = new Intent();
      response.setAction(BROADCAST_PLAYLIST_LOADED);
      response.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = aPlaylist;
      response.putExtra(EXTRA_FILENAME, filename);
      response.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
      broadcastManager.sendBroadcast(response);
    }
  }

  private void handleNotLoadedPlaylist(String filename) {
    Intent response = new Intent();
    response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    response.addCategory(Intent.CATEGORY_DEFAULT);
    response.putExtra(EXTRA_STATUS, status.name());
    response.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(response);
  }

  /**
   * Saves the playlist to the given file and broadcasts the result.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, such as a save issued before any load, or a missing filename, gives
    // ERROR_SAVING without touching the loader.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The save loader replaces the load loader in the shared field, so onStartCommand can mark
      // it cancelled too.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

}
