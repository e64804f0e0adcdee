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
 * IntentService that loads, expands and saves the playlist on one worker thread, one intent at a
 * time, reporting each step as a persisted status and a local broadcast.
 */
public class Audio55690_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "syvito.swahiliradio.Audio55690.PlaylistManager.";

	private static final String PREFERENCES_NAME = "syvito.swahiliradio.Audio55690."
			+ "PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/** Action to load a playlist. */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/** Broadcast action after a playlist is loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/** Broadcast action when a playlist is not loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/** File name of the playlist to load, expand or save. */
	private static final String EXTRA_FILENAME = "syvito.swahiliradio." + "PlaylistManager.extra.FILENAME";

	/** Additional data/flags for an expand action. */
	private static final String EXTRA_FILES_RES_ID = "syvito.swahiliradio."
			+ "PlaylistManager.extra.FILES_RES_ID";

	/** Additional data/flags for an expand action. */
	private static final String EXTRA_TITLES_RES_ID = "syvito.swahiliradio."
			+ "PlaylistManager.extra.TITLES_RES_ID";

	/** Additional data/flags for an expand action. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "syvito.swahiliradio."
			+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Additional data/flags for an expand action. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "syvito.swahiliradio."
			+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Additional data/flags for an expand action. Save the expanded playlist
	 * to the file name given in EXTRA_FILENAME. If this is not specified, the
	 * playlist is updated in memory, but not saved to a file. This flag is
	 * ignored if there was an error expanding the playlist.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "syvito.swahiliradio."
			+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Status of the playlist service. */
	private static final String EXTRA_STATUS = "syvito.swahiliradio." + "PlaylistManager.extra.STATUS";

	/** The id of the playlist loaded. */
	private static final String EXTRA_PLAYLIST_ID = "syvito.swahiliradio."
			+ "PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 ms. Fits in int, so no overflow before widening to long.
	 */
	private static final long MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000; // 24 hr

	private static final String EXTRA_MAX_AGE_MILLISECS = "syvito.swahiliradio."
			+ "PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Action to cancel loading or expanding. The filename is not needed. */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Action to expand a playlist. */
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";

	/** Broadcast action after a playlist is expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/** Action to save a playlist. */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** Broadcast action after a playlist is saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/** Broadcast action when there is an error loading, expanding, or saving. */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/** Reference to the local broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/** The playlist that is currently loaded. */
	private static Playlist loadedPlaylist;

	/** Set to true when cancelled. */
	private volatile boolean cancelled;

	/** Encapsulates the loading and saving logic. */
	private volatile Playlist.PlaylistLoader loader;

	/** Encapsulates the expanding logic. */
	private volatile Playlist.PlaylistExpander expander;

	/** The latest known status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio55690_PlaylistManager() {
		super("Audio55690_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// set the latest status
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				// An empty or absent filename fails immediately with ERROR_LOADING and no file
				// access.
				if ((filename == null) || "".equals(filename)) {

					// set the error status
					setStatus(PlaylistStatus.ERROR_LOADING);

					// broadcast error
					broadcastError(filename,  null);

				} else {
					// load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// check if cancelled
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {

						// set cancelled loading status
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// broadcast cancel
						broadcastError(filename,  null);

					} else if (playlist != null) {
						// check if playlist not null
						broadcastLoadedPlaylist(playlist, filename);
					} else {
						// broadcast not loaded
						broadcastLoadError(filename);
					}
				}

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelled will already be updated
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// which playlist is to be expanded
				Playlist original = loadedPlaylist;
				if (original == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = original.id;
				// resource ids to the playlist files
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this check; savePlaylist then rejects it and
				// broadcasts a saving error.
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				// check if cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast cancelled
					broadcastError(null, playlistId);
					return;
				} else {
					if (original != null) {
						Resources res = getResources();
						if (res != null) {
							// safely expand the playlist
							expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (expander != null) {
								// A zero resource id from a missing extra makes getStringArray
								// throw Resources.NotFoundException, which is not caught here.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// copy the playlist details to the expander
								expander.description = original.description;
								expander.author = original.author;
								expander.language = original.language;
								expander.image = original.image;
								playlist = expander.addTracks(files, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				// The expander may have been cancelled from onStartCommand or onDestroy while
				// tracks were being added, so its cancel state takes priority over the built
				// result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast cancelled
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// notify service that the playlist has been expanded
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// set the loaded playlist
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						// broadcast the expanded playlist
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (save) {
						// save service
						savePlaylist(playlist, filename);
					}

				} else {

					// set the error status
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// broadcast expansion error
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Saves the specified playlist to the specified filename
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param filename
	 *            the filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// error saving
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcast error
			broadcastError(filename, null);
		} else {
			// saving playlist
			setStatus(PlaylistStatus.SAVING);
			// save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// saved playlist
					setStatus(PlaylistStatus.SAVED);
					// broadcast playlist save
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					// error saving
					setStatus(PlaylistStatus.ERROR_SAVING);
					// broadcast error
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// cancel the load or expand service calls
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Loads and returns the playlist with the specified filename.
	 * 
	 * @param filename
	 *            the name of the playlist file to load.
	 * @param maxAgeMilliSecs
	 *            the maximum age in milliseconds. If the file is older than
	 *            this, the playlist is not returned.
	 * @return the loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// get the current time
				long ctm = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.isFailed())) {

					long offset = (ctm - loader.timestamp);
					// A max age of zero or less skips the age check. Otherwise the file must be 0
					// to maxAge ms old; a modification time in the future (negative offset) counts
					// as stale.
					if ((maxAgeMilliSecs <= 0) || ((offset >= 0) && (offset <= maxAgeMilliSecs))) {

						// get the loaded playlist
						playlist = loader
								.getPlaylist(this);

						// set the latest status
						setStatus(PlaylistStatus.FRESH);

						// set the playlist
						AudioService.onPlaylistLoaded(playlist);

					} else {
						// set the latest status
						setStatus(PlaylistStatus.STALE);

					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	// save service status
	private void setStatus(PlaylistStatus status) {
		// set the status
		this.status = status;
		// save the status
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * @return the currently loaded playlist, or null
	 */
	static Playlist getPlaylist() {
		// return the currently loaded playlist
		return loadedPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * @param context
	 * @return the current status of playlist service
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// read preferences
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES_NAME, 0 /* MODE_PRIVATE */);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			// retrieve the preference
			return PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @param context
	 * @return true if the service is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @param context
	 * @return true if the service is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @param context
	 * @return true if the service is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can flag the running loader
	 * or expander while onHandleIntent is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// set cancelled to true
			cancelled = true;

			if (loader != null) {
				// set loader to CANCELLED
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// set expander to cancelled
			if (expander != null) {
				expander.cancel();
			}
			// shutdown the manager
			stopSelf();
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcasts an error together with the current status.
	 * 
	 * @param filename
	 *            the playlist file name, or null
	 * @param playlistId
	 *            the playlist's ID, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		// A failure occurred
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the failure kind (error, cancelled, not found, stale) only from this
		// status name.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Broadcasts that the playlist was not loaded.
	 * 
	 * @param filename
	 *            the playlist file name
	 */
	private void broadcastLoadError(String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	/**
	 * Notifies the activity that the playlist is loaded
	 * 
	 * @param playlist
	 *            the loaded playlist
	 * @param filename
	 *            the playlist file name
	 */
	private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// set the loaded playlist
			loadedPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	/**
	 * Save service status along with the preference specified
	 * 
	 * @param preference
	 *            The preference to save: STATUS
	 * @param status
	 *            The status of processing
	 */
	private void saveStatus(String preference, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// add status
				editor.putString(preference, status.name());
				// commit
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast PLAYLIST_SAVED to the activity
	 * 
	 * @param filename
	 *            the filename the playlist was saved to
	 */
	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Passes a max age of 0, so the loaded file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Audio55690_PlaylistManager.ACTION_LOAD, null,
				context, Audio55690_PlaylistManager.class);
		loadIntent.putExtra(Audio55690_PlaylistManager.EXTRA_FILENAME, filename);
		// do not check the file age when loading
		loadIntent.putExtra(Audio55690_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return loadIntent;
	}

	/**
	 * @return the action prefix for playlist events, actions, and broadcasts
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
