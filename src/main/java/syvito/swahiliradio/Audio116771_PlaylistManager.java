/*
 * Runs playlist jobs one at a time on the IntentService worker thread. The jobs are loading a
 * playlist file with an optional age limit, expanding the current playlist with tracks from four
 * string-array resources, and saving it. Each job moves a status value that is held in a field and
 * also in private shared preferences, so static helpers can read it from any ContextWrapper.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. A CANCEL
 * intent is caught on the main thread in onStartCommand, which marks the running loader or
 * expander cancelled. The static currentPlaylist carries the last loaded or expanded playlist from
 * one intent to the next.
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
 * An {@link android.app.IntentService IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Audio116771_PlaylistManager extends IntentService {
	/**
	 * Shared by the four action names and the five broadcast names; getActionPrefix exposes it so
	 * receivers can match on it.
	 */
	private static final String ACTION_PREFIX =
			"syvito.swahiliradio.Audio116771.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras use their own prefix, which lacks the Audio116771 segment that the action names
	 * carry.
	 */
	private static final String EXTRA_PREFIX = "syvito.swahiliradio.PlaylistManager.extra.";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Name of the private preferences file; the status is kept there under the key "STATUS" as the
	 * enum constant's name.
	 */
	private static final String STATUS_SHARED_PREFS = "syvito.swahiliradio.Audio116771.PlaylistManager";
	
	/**
	 * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, the load age limit used when a LOAD intent
	 * carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Static, so it outlives a single service instance; set after a successful load or expand,
	 * read by EXPAND and SAVE, and replaceable from outside through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The volatile fields are touched on the main thread by onStartCommand and onDestroy while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Once set, it stays set for the life of this service instance, so any LOAD or EXPAND this
	 * instance still handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy reach the running one through
	 * this field to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio116771_PlaylistManager() {
		super("Audio116771_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here and not in a field initializer because the service's context is only
		// usable from onCreate on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel the PlaylistLoader only if the service is not saving
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			boolean loadingOrWriting = playlistStore.isPending() || playlistStore.isRunning();
			if (loadingOrWriting) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// cancel the PlaylistExpander if it is still running
		if (playlistExpander != null) {
			boolean expanding = playlistExpander.isRunning() || playlistExpander.isPending();
			if (expanding) playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Creates an intent to load the playlist.
	 * extra parameter: EXTRA_FILENAME: String filename
	 * extra parameter: EXTRA_MAX_AGE_MILLISECS: 0 (no age check)
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio116771_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the age check in loadPlaylist off, so a file of any age is accepted; without
		// this extra, onHandleIntent would use the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Loads the playlist from a file.
	 * @param filename
	 * @param maxAge maximum age in milliseconds; 0 or less disables the age check
	 * 
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Stored in the field before loading starts so that a CANCEL arriving meanwhile can mark
		// this loader cancelled.
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// The clock is read before loading, so age counts from when the load began.
				// Example: a timestamp 2 h earlier gives 7,200,000 ms, within the 86,400,000 ms
				// default, so FRESH; a timestamp later than now gives a negative age, so STALE.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				// do not process playlist if cancelled or failed
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// check if playlist is too old to process
					long playlistAge = now - playlistStore.timestamp;
					// age must be between 0 and max age
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// populate audio service playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The stale playlist is dropped: null is returned and onHandleIntent
						// broadcasts NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.isFailed()) {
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

	/**
	 * Gets the status of the service stored in shared prefs
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences statusSharedPrefs = context.getSharedPreferences(STATUS_SHARED_PREFS,
				Context.MODE_PRIVATE);

		if (statusSharedPrefs != null) {
			if (statusSharedPrefs.contains("STATUS")) {
				// Parsed back with valueOf, matching saveStatus, which writes value.name().
				status = PlaylistStatus.valueOf(statusSharedPrefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves a string field shared pref.
	 * @param fieldName
	 */
	private void saveStatus(String fieldName, PlaylistStatus value) {
		SharedPreferences statusSharedPrefs = getSharedPreferences(STATUS_SHARED_PREFS,
				Context.MODE_PRIVATE);

		if (statusSharedPrefs != null) {
			SharedPreferences.Editor editor = statusSharedPrefs.edit();

			if (editor != null) {
				editor.putString(fieldName, value.name());

				// commit writes synchronously, so a static getStatus call sees the new value as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sets field currentPlaylist to playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			// Set before the loader is created so that onDestroy leaves this store alone while it
			// writes.
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlistToSave);

			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here so that the field and the stored copy agree.
	 * broadcastError and the NOT_LOADED broadcast read the field, so the status must be set before
	 * they are sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// also store the status in shared prefs
		saveStatus("STATUS", status);
	}

	/**
	 * Gets a reference to the current playlist.
	 * callers must not modify the playlist
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks whether the stored status is EXPANDING
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoadingOrExpanding reports true while the file is being
				// read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// one day: 1000 * 60 * 60 * 24
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlistObject = loadPlaylist(filename, maxAge);

					// do not send the result broadcasts if cancelled
					if (cancelled || 
							(playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// A CANCEL that arrived during the load overrides whatever status
						// loadPlaylist stored.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlistObject != null) {
						if (playlistObject != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast is sent so that receivers calling
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlistObject;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistObject.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, for example STALE for an expired
						// file or NOT_FOUND for a missing one.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot of the static field, so a setCurrentPlaylist call during
				// expansion does not change the playlist being expanded.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null) {
					final String playlistID = playlistToExpand.id;

					int files_res_id =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set it still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding =
							(!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current id and name and copies author,
							// description, category and image from it below. It then receives the
							// tracks from the four resource arrays before build produces the new
							// playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.name);
							if (playlistExpander != null) {
								String[] files = 
										resources.getStringArray(files_res_id);
								String[] titles = 
										resources.getStringArray(titles_res_id);
								String[] descriptions = 
										resources.getStringArray(descriptions_res_id);
								String[] track_types = 
										resources.getStringArray(track_types_res_id);

								playlistExpander.author = playlistToExpand.author;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.category = playlistToExpand.category;
								playlistExpander.image = playlistToExpand.image;
								Playlist.PlaylistExpander playlistResult =
										playlistExpander.addTracks(files, titles, descriptions, track_types);
								expandedPlaylist = playlistResult.build();
							}
						}
					}

					// Checked before the result so that a CANCEL during addTracks or build wins
					// even if a playlist was produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// update audio service play list
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so that receivers looking up the
							// current playlist see the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after EXPANDED is broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread before the intent is queued, so this
				// reaches a job that is already running and does not wait behind it.
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// stopSelf asks the system to destroy the service; onDestroy then repeats the
				// cancellation for a loader or expander that is still pending or running.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
