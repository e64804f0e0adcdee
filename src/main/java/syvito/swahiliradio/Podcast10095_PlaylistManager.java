/*
 * Runs playlist work requested by intents on the IntentService's worker thread: loading a playlist
 * file, expanding the current playlist from string-array resources, saving it to a file, and
 * cancelling. Each step records a PlaylistStatus in memory and also in shared preferences, so the
 * static isLoading, isExpanding and isSaving checks can read it from any ContextWrapper. Results
 * go out as local broadcasts, and a loaded or expanded playlist is also stored in the static
 * currentPlaylist. Expanding and saving work on that static playlist, so one must already have
 * been loaded or set with setCurrentPlaylist. A cancel intent is caught in onStartCommand on the
 * main thread, which sets flags that the worker thread checks between steps.
 */
package syvito.swahiliradio;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast10095_PlaylistManager extends IntentService {
  private static final String	ACTION_LOAD								= "syvito.swahiliradio.Podcast10095.PlaylistManager.action.LOAD";

  public static final String	EXTRA_FILENAME							= "syvito.swahiliradio.PlaylistManager.extra.FILENAME";
  public static final String	EXTRA_PLAYLIST_ID						= "syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID";
  public static final String	EXTRA_MAX_AGE_MILLISECS					= "syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String	BROADCAST_PLAYLIST_LOADED				= "syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String	BROADCAST_PLAYLIST_NOT_LOADED			= "syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String	ACTION_EXPAND							= "syvito.swahiliradio.Podcast10095.PlaylistManager.action.EXPAND";

  public static final String	EXTRA_FILES_RES_ID						= "syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID";
  public static final String	EXTRA_TITLES_RES_ID						= "syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID";
  public static final String	EXTRA_DESCRIPTIONS_RES_ID				= "syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String	EXTRA_TRACK_TYPES_RES_ID				= "syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String	EXTRA_SAVE_AFTER_EXPANDING				= "syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String	BROADCAST_PLAYLIST_EXPANDED				= "syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String	ACTION_SAVE								= "syvito.swahiliradio.Podcast10095.PlaylistManager.action.SAVE";

  public static final String	BROADCAST_PLAYLIST_SAVED				= "syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String	BROADCAST_ERROR							= "syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.ERROR";

  private static final String	ACTION_CANCEL							= "syvito.swahiliradio.Podcast10095.PlaylistManager.action.CANCEL";

  public static final String	EXTRA_STATUS							= "syvito.swahiliradio.PlaylistManager.extra.STATUS";

  /**
   * Preferences key for the persisted status. The same preferences file is used by readStatus and
   * persistStatus.
   */
  private static final String	STATUS									= "STATUS";

  /**
   * Static, so the playlist outlives a single service instance and other classes can read it. It
   * is replaced only after a successful load or expand, or by setCurrentPlaylist.
   */
  private static Playlist		currentPlaylist							= null;

  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread; both sides read or write these fields.
   */
  private volatile boolean			cancelled;
  private volatile PlaylistStatus	status									= PlaylistStatus.UNKNOWN;

  /**
   * Kept as fields so that onStartCommand and onDestroy can cancel whichever loader or expander is
   * in progress.
   */
  private volatile Playlist.PlaylistExpander		expander;
  private volatile Playlist.PlaylistLoader	loader;

  /**
   * A max age of 0 makes loadPlaylist accept the file whatever its age. An intent without this
   * extra gets AlarmManager.INTERVAL_DAY instead.
   */
  static Intent buildLoadIntent(Context context, String path) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast10095_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, path);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  public static String getPackagePrefix() {
    return "syvito.swahiliradio.Podcast10095.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status rather than the instance field, so it also works when no service
   * instance is running.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, because an expand request can end
   * with a save.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when the preferences are null or have no STATUS key. valueOf throws
   * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("syvito.swahiliradio.Podcast10095.PlaylistManager", MODE_PRIVATE);

    if (preferences != null && preferences.contains(STATUS)) {
      status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  public Podcast10095_PlaylistManager() {
    super("Podcast10095_PlaylistManager");
  }

  /**
   * Carries the current status name so receivers can tell which step failed. The filename and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns a playlist only when the load succeeded and is fresh enough. A loader that was
   * cancelled but did not fail sets no status here and returns null, which leaves LOADING in place
   * until onHandleIntent sees the cancellation.
   */
  private Playlist loadPlaylist(String path, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Taken before load, so the age is measured from when the request started. Example: a max
        // age of 86,400,000 with a timestamp 3 hours old gives a diff of 10,800,000, which is
        // FRESH; at 30 hours old it is STALE and the method returns null.
        long now = System.currentTimeMillis();
        loader.load(this, path);

        if (!loader.isCancelled() && !loader.isFailed()) {
          // The diff is left at 0 when there is no limit. A timestamp later than now gives a
          // negative diff, which counts as STALE.
          long diffMillis = maxAgeMillis > 0 ? now - loader.timestamp : 0l;

          // A non-positive maximum age accepts a playlist of any age
          if (maxAgeMillis <= 0l || diffMillis >= 0l && diffMillis <= maxAgeMillis) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Writes under the key given as filename; setStatus always passes STATUS. commit writes
   * synchronously, so readStatus sees the new value once this returns.
   */
  private void persistStatus(String filename, PlaylistStatus statusValue) {
    SharedPreferences preferences = getSharedPreferences("syvito.swahiliradio.Podcast10095.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(filename, statusValue.name());
        editor.commit();
      }
    }
  }

  /**
   * A null playlist or a null or empty path fails at once with ERROR_SAVING. Otherwise the
   * playlist is wrapped in a new loader, which replaces the loader field.
   */
  private void savePlaylist(Playlist playlist, String path) {
    if (playlist == null || path == null || "".equals(path)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(path, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null) {
        try {
          loader.save(this, path);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(path);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(path, null);
        }
      }
    }
  }

  /**
   * Updates both the in-memory status used in broadcasts and the persisted copy read by the static
   * checks.
   */
  private void setStatus(PlaylistStatus statusValue) {
    status = statusValue;
    persistStatus(STATUS, statusValue);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any broadcast. onCreate runs before onStartCommand and onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is left alone while status is SAVING, so a save in progress is not marked
    // cancelled. Pending or running load and expand work is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before the path is checked, so isLoading reports true straight
        // away.
        setStatus(PlaylistStatus.LOADING);
        String path = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

        if (path != null && !"".equals(path)) {
          Playlist diskPlaylist = loadPlaylist(path, maxAgeMillis);

          // Checked after the load finishes. A cancel that arrived during the load reports
          // CANCELLED_LOADING even if a playlist was read, and currentPlaylist is left unchanged.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(path, null);
          }
          else {
            if (diskPlaylist != null) {
              Intent broadcastIntent = null;

              if (diskPlaylist != null) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before sending, so receivers that call getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = diskPlaylist;
                broadcastIntent.putExtra(Podcast10095_PlaylistManager.EXTRA_FILENAME, path);
                broadcastIntent.putExtra(Podcast10095_PlaylistManager.EXTRA_PLAYLIST_ID, diskPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else {
              // The status sent here comes from loadPlaylist, for example STALE, NOT_FOUND or
              // ERROR_LOADING.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(Podcast10095_PlaylistManager.EXTRA_FILENAME, path);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(path, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist compactPlaylist = getCurrentPlaylist();

        if (compactPlaylist != null) {
          Playlist expandedPlaylist = null;
          String compactPlaylistId = compactPlaylist.id;
          // All four array IDs must be supplied. A missing extra defaults to 0, which is not a
          // valid resource ID, and getStringArray throws for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Needs the flag set and a filename that is not empty. A null filename passes this test,
          // but savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before expanding began stops the request here, without building
          // anything.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, compactPlaylist.id);
            return;
          }
          else if (compactPlaylist != null) {
            Resources resources = getResources();

            if (resources != null) {
              expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.name);

              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copies the details and the repeat mode so the expanded playlist keeps those of the
                // compact one.
                expander.author = compactPlaylist.author;
                expander.repeatMode = compactPlaylist.repeatMode;
                expander.description = compactPlaylist.description;
                expander.image = compactPlaylist.image;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel during build is reported as CANCELLED_EXPANDING, and the compact playlist
          // stays current.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, compactPlaylistId);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              // The notification receives the expanded playlist, and it is sent after
              // currentPlaylist is switched to it.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              broadcastIntent.putExtra(Podcast10095_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Saving uses the expanded playlist directly. The status moves on from EXPANDED to
            // SAVING and then SAVED or ERROR_SAVING, with a second broadcast.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            // Reached when getResources returned null or build returned no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, compactPlaylistId);
          }
        }
        else {
          // There is no current playlist, so the error broadcast carries neither a filename nor an
          // id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and checks for
        // null.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the cancel intent arrives, while the worker may still be
    // busy with an earlier intent. The flags stop that work, and the intent still goes to super,
    // where onHandleIntent ignores it.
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
}
