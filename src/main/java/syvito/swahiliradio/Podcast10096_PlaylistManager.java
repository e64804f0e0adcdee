/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A LOAD reads a stored playlist and keeps it only
 * if it is fresh enough, an EXPAND rebuilds the current playlist with tracks from four
 * string-array resources, and a SAVE writes the current playlist to a file. The playlist last
 * loaded or expanded sits in a static field, so later requests and other classes see it. Every
 * status change is also committed to private shared preferences, which lets the static isLoading,
 * isSaving and isExpanding checks answer without a service instance. A CANCEL is acted on in
 * onStartCommand before it is queued, flagging cancellation and cancelling any loader or expander
 * in use.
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

public class Podcast10096_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, which getPrefix exposes so other
	 * classes can build matching strings.
	 */
	static final private String PREFIX = "syvito.swahiliradio.Podcast10096.PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts.
	static final private String EXTRA_PREFIX = "syvito.swahiliradio.PlaylistManager.";
	/**
	 * Name of the private preferences file that holds the persisted status under the SAVE_STATUS
	 * key.
	 */
	static final private String PREFERENCES_NAME = "syvito.swahiliradio.Podcast10096.PlaylistManager";
	
	public static String getPrefix() {
		return PREFIX;
	}

	static final private String ACTION_CANCEL = PREFIX + "action.CANCEL";
	static final private String ACTION_LOAD = PREFIX + "action.LOAD";
	static final private String ACTION_SAVE = PREFIX + "action.SAVE";
	static final private String ACTION_EXPAND = PREFIX + "action.EXPAND";
	
	static final private String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final private String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final private String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final private String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final private String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	static final private String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final private String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final private String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final private String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final private String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final private String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final private String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final private String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final private String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	static final private String SAVE_STATUS = "STATUS";
	
	/**
	 * Shared by all requests and instances: set after a successful load or expand and read by
	 * EXPAND and SAVE, so one of those or setCurrentPlaylist has to run first.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no limit, so a stored copy is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast10096_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Reads the persisted status instead of an instance field, so it works from any context even
	 * when no service is running; it returns UNKNOWN when nothing has been stored. A stored string
	 * that names no constant makes valueOf throw.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(SAVE_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(SAVE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Last status set on this instance; broadcastError and the not-loaded broadcast report its
	 * name, so setStatus must run before them.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the request in progress; onStartCommand and onDestroy on the main thread may mark
	 * it cancelled while the worker thread uses it.
	 */
	volatile private Playlist.PlaylistLoader playlistStorage;
	volatile private Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL and not cleared afterwards; LOAD checks it after loading and EXPAND
	 * checks it before expanding.
	 */
	volatile private boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Podcast10096_PlaylistManager() {
		super("Podcast10096_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and its timestamp
	 * lies within maxAgeMillis of the time read before loading; 0 or less turns the age check off.
	 * With a limit of 86400000, a copy saved two days earlier gives loadAge 172800000, sets STALE
	 * and returns null, and a timestamp later than now does the same.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage == null) return null;
		Playlist playlist = null;
		try {
			long now = System.currentTimeMillis();
			playlistStorage.load(this, filename);
			// A cancelled load that has not failed keeps the status at LOADING and returns null;
			// onHandleIntent then reports the cancellation.
			if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
				long loadAge = now - playlistStorage.timestamp;
				if (maxAgeMillis <= 0L || (loadAge >= 0L && loadAge <= maxAgeMillis)) {
					playlist = playlistStorage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service learns of a fresh playlist here, while currentPlaylist is
					// set later by onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistStorage.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it stands, so each caller sets its specific error status
		// first.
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
	 * commit writes synchronously, so the status is stored before the caller goes on.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A missing playlist or a null or empty filename is rejected with ERROR_SAVING before anything
	 * is written. Success sets SAVED and broadcasts the filename; an IOException sets ERROR_SAVING
	 * and sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage == null) return;
		try {
			playlistStorage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here, so the field and the persisted copy stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SAVE_STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving; an expand can be followed by a
	 * save when that is requested.
	 */
	static boolean isLoading(android.content.ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(android.content.ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left as it is; a pending or running expander is cancelled
		// either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the age limit defaults to 86400000 ms, one day;
				// createLoadIntent always passes 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and takes precedence over a loaded
					// playlist, which is then neither stored nor broadcast.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only when a load succeeds and was not
							// cancelled.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Expanding starts from currentPlaylist, so a LOAD or setCurrentPlaylist must come
				// first.
				Playlist newPlaylist = Podcast10096_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = newPlaylist.id;
					// Each of the four resource ids is 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylist.id);
						return;
					} else if (newPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes id and name from the current playlist, then its
							// description, author, image and category, and builds a new playlist
							// with the four resource arrays as tracks.
							expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = newPlaylist.description;
								expander.author = newPlaylist.author;
								expander.image = newPlaylist.image;
								expander.category = newPlaylist.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation that arrived while the expander ran is checked before the
					// result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service, currentPlaylist and the broadcast all get the
						// expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist becomes the expanded playlist before any save, so
							// later SAVE requests write the expanded version.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; with no current playlist the
				// request ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Podcast10096_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread before it is queued, since a queued intent
			// is only seen after the running request finishes; stopSelf then stops the service.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
