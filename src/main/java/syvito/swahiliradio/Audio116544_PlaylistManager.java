/*
 * Runs playlist loading, expanding and saving as queued intents on a single worker thread, and
 * reports each result through in-process broadcasts. onHandleIntent sends LOAD, EXPAND and SAVE to
 * loadPlaylist, expandPlaylist and savePlaylist. Each of these keeps its loader or expander in a
 * volatile field, so onStartCommand and onDestroy can cancel it from the main thread. Every step
 * records a PlaylistStatus both in a field and in shared preferences, and the static is* helpers
 * read it back from any context. A loaded or expanded playlist is kept in a static field that
 * callers reach through getCurrentPlaylist.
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

public class Audio116544_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "syvito.swahiliradio.Audio116544.PlaylistManager.";
	private static final String EXTRA_PREFIX = "syvito.swahiliradio.PlaylistManager.extra.";

	/**
	 * Preferences file holding the last status under SHARED_PREF_STATUS_KEY; written by saveStatus
	 * and read by getStatus.
	 */
	public static final String SHARED_PREF_NAME = "syvito.swahiliradio.Audio116544.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Result actions go out through LocalBroadcastManager, so only receivers in this process get
	 * them; each carries CATEGORY_DEFAULT.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** A playlist expires after 24 hours. */
	public static final long PLAYLIST_EXPIRES_MILLISECS = 86400000;

	/**
	 * Read by ACTION_LOAD. A value of zero or less accepts a saved playlist of any age, and a
	 * missing extra falls back to PLAYLIST_EXPIRES_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String SHARED_PREF_STATUS_KEY = "STATUS"; 

	/**
	 * Sets max age 0, which loadPlaylist treats as no age limit, so the saved playlist is used
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio116544_PlaylistManager.class);

		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	public Audio116544_PlaylistManager() {
		super("Audio116544_PlaylistManager");
	}

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
	 * hence volatile. Nothing in this class clears it, so a later LOAD or EXPAND handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the task in progress so that a cancel from the main thread can reach it; loadPlaylist
	 * and savePlaylist each replace playlistStore with a new loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives each service instance; it is set before the loaded or expanded
	 * broadcast is sent, so receivers can read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager mgr;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any intent is handled, since every broadcast method sends through
		// it.
		mgr = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly, while the expander is cancelled
		// here even during a save.
		if (status != PlaylistStatus.SAVING) { // dont cancel if its saving
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) { // stop it if it is still running
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) { // stop it if it is still running
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf requires the stored string to be
	 * a PlaylistStatus name, which is what saveStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(SHARED_PREF_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sp.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name())); 
		}

		return status;
	}

	/**
	 * EXPANDING counts both here and in isSaving, so both helpers report true during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Runs on the worker thread, one intent at a time. Each branch sets a starting status first,
	 * and because broadcastError reads the status field, setStatus must come before it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_EXPIRES_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checks all three cancel signals. loadPlaylist returns null without setting a
					// status when its loader is cancelled, so this branch is what reports that
					// case.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// A null result without cancellation means STALE, NOT_FOUND or
							// ERROR_LOADING as set in loadPlaylist; the status goes out with the
							// broadcast so receivers can tell which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							mgr.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static playlist, so a later setCurrentPlaylist does
				// not change what is expanded.
				final Playlist p = currentPlaylist;
				if (p != null) {
					final String oldPlaylistId = p.id;
					// Missing resource id extras default to 0; getStringArray in expandPlaylist
					// throws Resources.NotFoundException for an id it cannot find.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. With the flag set, savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					final Playlist newPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						newPlaylist = null;
						return;
					} else {
						newPlaylist = expandPlaylist(p, filesResId, titlesResId, descriptionsResId, typesResId);
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) { // expansion cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) { // playlist expanded
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and a requested save runs
						// only after both.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else { // error expanding playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Don't bother calling cancelled becuase it will already be in the onStartCommand method
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued. A CANCEL
	 * therefore takes effect while an earlier intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Indicate that this operation has been cancelled
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Asks the service to stop, which leads to onDestroy and its own cancelling of any
				// running task.
				stopSelf();

			}
		}

		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the stored playlist only when it loads and is fresh enough. Every null return leaves
	 * a status explaining why, except a cancelled load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before load, so time spent reading the file does not add to
				// the age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename); // first re-load all the playlist attributes
				if (playlistStore.isCancelled() || playlistStore.isFailed()) { // 'cancelled' or 'error' respectively
					if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					// A negative age, where timestamp lies in the future, counts as stale.
					long ageMS = now - playlistStore.timestamp; 
					// Example: with maxAge 86400000 and timestamp 3600000 ms ago, the age is
					// within the limit and the playlist is FRESH.
					if (maxAgeMS <= 0 || (ageMS >= 0 && ageMS <= maxAgeMS)) {
							playlist = playlistStore.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService learns of the playlist here; the static currentPlaylist
							// is set only later, in broadcastPlaylistLoaded.
							AudioService.onPlaylistLoaded(playlist);
					} else {
						// Example: a timestamp 25 hours old gives an age of 90000000, which is
						// above the default 86400000, so the playlist is STALE and null is
						// returned.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; any other case, and any IOException,
	 * falls through to ERROR_SAVING and an error broadcast. The new loader replaces playlistStore,
	 * so onDestroy leaves it running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ioE) {
					ioE.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Builds a playlist with the same id and name as the given one, takes its tracks from four
	 * string-array resources and copies the metadata across. The expander is stored in the field
	 * before use so that a cancel can reach it.
	 */
	private Playlist expandPlaylist(Playlist currentPlaylist, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Playlist p = null;
		Resources res = getResources();
		if (res != null) {
			playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

			// load the playlist items
			if (playlistExpander != null) {
				String[] urls = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] types = res.getStringArray(typesResId);

				// retain the same details as the previous playlist as much as possible
				playlistExpander.description = currentPlaylist.description;
				playlistExpander.author = currentPlaylist.author;
				playlistExpander.category = currentPlaylist.category;
				playlistExpander.language = currentPlaylist.language;

				p = playlistExpander.addTracks(urls, titles, descriptions, types).build();
			}
		}
		return p;
	}

	/**
	 * Keeps the field for broadcasts and writes the same value to preferences with commit, which
	 * writes synchronously, so getStatus elsewhere sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SHARED_PREF_STATUS_KEY, status);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			setCurrentPlaylist(playlist);
			
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mgr.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);

			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mgr.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		mgr.sendBroadcast(broadcastIntent);
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mgr.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
