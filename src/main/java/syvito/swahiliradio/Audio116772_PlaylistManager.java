/*
 * Runs playlist work off the main thread as an IntentService. Each queued intent either loads a
 * playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, or saves the current playlist to a file. Results go out as local broadcasts, and each
 * step records a PlaylistStatus both in a field and in SharedPreferences, where the static helpers
 * read it back. The loaded or expanded playlist sits in a static field, so EXPAND and SAVE act on
 * whatever the last LOAD, EXPAND or setCurrentPlaylist left there. Cancelling goes through
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after its
 * long steps.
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

public class Audio116772_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "syvito.swahiliradio.Audio116772.PlaylistManager.";
  /**
   * SharedPreferences file that holds the persisted status under the key "STATUS".
   */
  private static final String PREFS_NAME = "syvito.swahiliradio.Audio116772.PlaylistManager";
  private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

  private static final String ACTION_LOAD = "syvito.swahiliradio.Audio116772.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "syvito.swahiliradio.Audio116772.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "syvito.swahiliradio.Audio116772.PlaylistManager.action.SAVE";
  /**
   * Handled in onStartCommand before the intent is queued; its branch in onHandleIntent does
   * nothing.
   */
  private static final String ACTION_CANCEL = "syvito.swahiliradio.Audio116772.PlaylistManager.action.CANCEL";

  private static final String PL_SAVED = "syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ERROR = "syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.ERROR";
  private static final String PL_LOADED = "syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PL_NOT_LOADED = "syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PL_EXPANDED = "syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String EXTRA_FILENAME = "syvito.swahiliradio.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "syvito.swahiliradio.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * String-array resource ids read by EXPAND; absent extras come back as 0.
   */
  private static final String EXTRA_FILES_RES_ID = "syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static so the playlist outlives one service instance, since an IntentService stops once its
   * queue is empty.
   */
  private static Playlist currentPlaylist; // class variable
  /**
   * The loader and expander are volatile because the main thread reaches them in onStartCommand
   * and onDestroy to cancel work running on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the last status; broadcasts report it and onDestroy reads it to leave a
   * running save alone.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Returns UNKNOWN when preferences are unavailable or no status was ever stored; since it reads
   * storage, it reports the last committed value even when no service instance is running.
   */
  static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = contextWrapper.getSharedPreferences(
      PREFS_NAME, MODE_PRIVATE
    );

    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        status = PlaylistStatus.valueOf(
          preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
        );
      }
    }

    return status;
  }

  /**
   * Both this and isSavingOrExpanding count EXPANDING as busy; a stored LOADING left by a process
   * that died mid-load keeps this true until a new status is set.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = loadStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = loadStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
   * accepted; without the extra, onHandleIntent would default to 24 hours.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio116772_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  public static String actionPrefix() {
    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  public Audio116772_PlaylistManager() {
    super("Audio116772_PlaylistManager");
  }

  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(PL_SAVED);
    intent.addCategory(CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reports the status field as it is at the call, so callers set the failing status first; null
   * file names and ids are left out rather than sent as null extras.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory(CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously, so once setStatus returns, loadStatus sees the new value.
   */
  private void persistStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    persistStatus("STATUS", playlistStatus);
  }

  /**
   * Returns null when the load is cancelled, fails, finds a stale file or throws; in those cases
   * the status tells which one, except a cancel, which leaves it at LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;

    Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader();
    // Published before load starts so a cancel from onStartCommand or onDestroy can mark this
    // loader while it runs.
    loader = playlistLoader;

    if (playlistLoader != null) {
      try {
        long now = System.currentTimeMillis();
        playlistLoader.load(this, fileName);

        if (!playlistLoader.isCancelled()) {
          if (!playlistLoader.isFailed()) {
            long age = (now - playlistLoader.timestamp);

            // A limit of 0 or less accepts any age; otherwise the file must be from the past and
            // within the limit. Example: limit 86400000 and a timestamp two hours before now gives
            // age 7200000, so FRESH; a timestamp in the future gives a negative age, so STALE.
            if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
              playlist = playlistLoader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);

              // AudioService is notified here, but the static currentPlaylist is only set by the
              // LOAD branch after its cancel check.
              AudioService.onPlaylistLoaded(playlist);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName) {
    // A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
    // broadcast.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader(playlist);
    // Stored in the shared field like a loading loader, but onDestroy skips cancelling it while
    // the status is SAVING.
    loader = playlistLoader;

    if (playlistLoader == null) return;

    try {
      playlistLoader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread for every start, before the intent reaches the worker queue, so a
    // cancel takes effect while an earlier request is still running.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();

        // Stopping leads to onDestroy, which also cancels any loader or expander still pending or
        // running.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is not cancelled; otherwise a pending or running
    // loader is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the file name is checked, so isLoadingOrExpanding turns true as
        // soon as the request starts.
        setStatus(PlaylistStatus.LOADING);

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 24 hours when the extra is absent; createLoadIntent always sends 0, meaning
        // no limit.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hrs.
        Playlist playlist = null;

        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }

        playlist = loadPlaylist(fileName, maxAgeMillis);

        // A cancel wins over the load result: even a loaded playlist is dropped, and
        // CANCELLED_LOADING replaces whatever status loadPlaylist set.
        if (cancelled
          || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled())
          ) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }

        // The static playlist is replaced before the broadcast, so receivers calling
        // getCurrentPlaylist see the new one.
        if (playlist != null) {
          String playlistId = playlist.id;
          Intent broadcastintent = new Intent();
          broadcastintent.setAction(PL_LOADED);
          broadcastintent.addCategory(CATEGORY_DEFAULT);

          currentPlaylist = playlist; // set class variable

          broadcastintent.putExtra(EXTRA_FILENAME, fileName);
          broadcastintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
          broadcastManager.sendBroadcast(broadcastintent);
        } else {
          Intent broadcastintent = new Intent();
          broadcastintent.setAction(PL_NOT_LOADED);
          broadcastintent.addCategory(CATEGORY_DEFAULT);

          // The status tells why, as set by loadPlaylist, such as NOT_FOUND, STALE or
          // ERROR_LOADING.
          broadcastintent.putExtra(EXTRA_STATUS, status.name());
          broadcastintent.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(broadcastintent);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        // EXPANDING is stored before the current playlist is checked, so isExpanding is true for
        // the whole request.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String currentPlaylistId = currentPlaylist.id;
        Playlist expandedPlaylist = null;

        // Each id must name a string-array resource; the 0 default is not a valid id, and
        // getStringArray throws Resources.NotFoundException for it.
        int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String newPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag and a non-empty name: an empty name gives false whatever the flag,
        // while a null name passes here and savePlaylist then reports ERROR_SAVING.
        boolean shouldSaveAfterExpanding = (!("".equals(newPlaylistFileName)) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else if (currentPlaylist != null) {
          Resources resources = getResources();

          if (resources != null) {
            // The new playlist keeps the current id and name; publishing the expander lets a
            // cancel reach it during the build.
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
            expander = playlistExpander;

            if (playlistExpander != null) {
              String[] files = resources.getStringArray(filesResourceId);
              String[] titles = resources.getStringArray(titlesResourceId);
              String[] descriptions = resources.getStringArray(descriptionsResourceId);
              String[] trackTypes = resources.getStringArray(trackTypesResourceId);

              // The expanded playlist keeps the current playlist's author, description, image
              // and link, sharing the same objects.
              playlistExpander.author = currentPlaylist.author;
              playlistExpander.description = currentPlaylist.description;
              playlistExpander.image = currentPlaylist.image;
              playlistExpander.link = currentPlaylist.link;

              expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A cancel during the build discards any result and reports CANCELLED_EXPANDING with the
        // original id.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
          return;
        }

        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // The service is told about the expanded playlist; it is stored and broadcast after
          // this.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          String expandedPlaylistId = expandedPlaylist.id;
          Intent broadcastintent = new Intent();
          broadcastintent.setAction(PL_EXPANDED);
          broadcastintent.addCategory(CATEGORY_DEFAULT);

          Audio116772_PlaylistManager.currentPlaylist = expandedPlaylist;

          broadcastintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
          broadcastManager.sendBroadcast(broadcastintent);

          // The save runs after PL_EXPANDED is sent and moves the status from EXPANDED to SAVING,
          // then SAVED or ERROR_SAVING, with a broadcast of its own.
          if (shouldSaveAfterExpanding) {
            savePlaylist(expandedPlaylist, newPlaylistFileName);
          }

        } else {
          // Reached when resources are unavailable or the build yields null.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A SAVE before any playlist is current fails with ERROR_SAVING; SAVING is set again
        // inside savePlaylist.
        savePlaylist(currentPlaylist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {}
    }
  }
}
