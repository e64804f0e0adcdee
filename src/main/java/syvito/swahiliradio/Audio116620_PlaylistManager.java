/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread.
 * Each step writes its status to shared preferences, so getStatus and the is... helpers can report
 * it without a service instance, and each outcome is announced by local broadcast. Load reads a
 * file through Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and keeps
 * it in the static lastPlaylist. Expand rebuilds lastPlaylist from four resource string arrays and
 * can then save it. Cancel is handled on the main thread in onStartCommand, which sets volatile
 * flags that the worker checks after loading or expanding.
 */
package syvito.swahiliradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio116620_PlaylistManager extends IntentService  {
	
	/**
	 * Prefix shared by every action and broadcast name, and returned by getActionPrefix; the extra
	 * keys below use their own prefix.
	 */
	private static final String ACTION_BASE = "syvito.swahiliradio.Audio116620.PlaylistManager.";
	
	static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";			// Cancel a load or expand
	static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";				// Load from a file
	static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";			// Expand the last playlist from resource arrays
	static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";				// Save a playlist
	
	/* Notifications sent by local broadcast: */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "syvito.swahiliradio.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "syvito.swahiliradio.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives a single service instance. A successful load or expand replaces it,
	 * setLastPlaylist can set it from outside, and both expand and save read it.
	 */
	private static Playlist lastPlaylist;
	
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PREFS_NAME = "syvito.swahiliradio.Audio116620.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAge > 0; an intent without the extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio116620_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns the loaded playlist, or null when the file is stale, missing, failed or cancelled;
	 * status is updated in each case except cancellation, which leaves LOADING in place. Example:
	 * with maxAge 86,400,000 and a file timestamp 25 hours old, age is 90,000,000, which is
	 * greater than maxAge, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader == null) { return result; }

		try {
			// The time is taken before the load, so age is measured from when loading began. A
			// timestamp in the future gives a negative age, which also counts as stale.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(!loader.isCancelled() && !loader.isFailed()) {
				long age = now - loader.timestamp;
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					status = PlaylistStatus.STALE;
					saveStatus(PREF_STATUS, status);
					return result;
				}
				result = loader.getPlaylist(this);
				
				status = PlaylistStatus.FRESH;
				saveStatus(PREF_STATUS, status);	
				// AudioService hears about the playlist here, before onHandleIntent checks for
				// cancellation and broadcasts.
				AudioService.onPlaylistLoaded(result);
			} else if(loader.isFailed()) {
				status = PlaylistStatus.ERROR_LOADING;
				saveStatus(PREF_STATUS, status);
			}
		}
		catch(FileNotFoundException fe) {
			status = PlaylistStatus.NOT_FOUND;
			saveStatus(PREF_STATUS, status);
		}
		catch(IOException ie) {
			ie.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			saveStatus(PREF_STATUS, status);
		}
		
		return result;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so other components can call it.
	 * It returns UNKNOWN when nothing has been stored; saveStatus stores enum names, which valueOf
	 * maps back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The broadcast carries the current status field, so every caller sets status before calling.
	 * Filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) { intent.putExtra(EXTRA_FILENAME, filename); } 
		if(playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Mode 0 is MODE_PRIVATE. commit writes synchronously, so a getStatus call made right after
	 * this one sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without any write.
	 * Otherwise the playlist is wrapped in a new PlaylistLoader, which replaces the loader field
	 * so that onDestroy's SAVING check governs it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if(playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			saveStatus(PREF_STATUS, status);
			broadcastError(filename, null);
		} else {
			status = PlaylistStatus.SAVING;
			saveStatus(PREF_STATUS, status);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) { return; }
			try {
				loader.save(this, filename);
				status = PlaylistStatus.SAVED;
				saveStatus(PREF_STATUS, status);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_SAVING;
				saveStatus(PREF_STATUS, status);
				broadcastError(filename, null);
			}
		}
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * These three helpers read the persisted status, so they reflect whatever the last handled
	 * request wrote.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio116620_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio116620_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio116620_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio116620_PlaylistManager() {
		super("Audio116620_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not cut a save
		// short. An expander is cancelled in every case.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel(); // cancel
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// This class never clears cancelled, so any load or expand this instance handles
				// afterwards is reported as cancelled.
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
				}
				if(expander != null) {
					expander.cancel(); // cancel
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so that isLoadingOrExpanding reports true while the
				// file is read.
				status = PlaylistStatus.LOADING;
				saveStatus(PREF_STATUS, status);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); 
				if(filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					saveStatus(PREF_STATUS, status);
					broadcastError(filename, null);
					return;
				}
				final Playlist result = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after loadPlaylist returns. By then AudioService
				// may already have the playlist; this branch only stops lastPlaylist from being
				// set and the loaded broadcast from being sent.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					status = PlaylistStatus.CANCELLED_LOADING;
					saveStatus(PREF_STATUS, status);
					broadcastError(filename, null);
				}
				else {
					if(result != null) {
						if(result != null) {
							Intent i = new Intent();
	    					i.setAction(BROADCAST_PLAYLIST_LOADED);
	    					i.addCategory(Intent.CATEGORY_DEFAULT);
	    					lastPlaylist = result;
	    					i.putExtra(EXTRA_FILENAME, filename);
	    					i.putExtra(EXTRA_PLAYLIST_ID, result.id);
	    					broadcastManager.sendBroadcast(i);
						}
					}
					else {
						// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart, as well as a load cancelled inside the loader.
						Intent i = new Intent();
    					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    					i.addCategory(Intent.CATEGORY_DEFAULT);
    					i.putExtra(EXTRA_STATUS, status.name());
    					i.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(i);
					}
				}
				return;
			} else if(ACTION_EXPAND.equals(action)) {
				status = PlaylistStatus.EXPANDING;
				saveStatus(PREF_STATUS, status);
				// Expanding needs a playlist from an earlier load, expand or setLastPlaylist;
				// without one it reports ERROR_EXPANDING.
				Playlist playlist = lastPlaylist;
				Playlist result = null;
				if(playlist == null) {
					status = PlaylistStatus.ERROR_EXPANDING;
					saveStatus(PREF_STATUS, status);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still allows it, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean save = "".equals(filename)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					saveStatus(PREF_STATUS, status);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null) {
					final Resources res = getResources();
					if(res != null) {
						// The new playlist keeps the id, name and metadata of lastPlaylist, and
						// its tracks come from four parallel resource arrays.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.link = playlist.link;
							expander.author = playlist.author;
							expander.image = playlist.image;
							result = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, so a cancel that arrives during expansion throws away the
				// result.
				if((expander != null && expander.isCancelled())) {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					saveStatus(PREF_STATUS, status);
					broadcastError(null, playlistId);
				}
				else if(result != null) {
					status = PlaylistStatus.EXPANDED;
					saveStatus(PREF_STATUS, status);
					// The service, receivers and lastPlaylist all get the expanded result.
					AudioService.onPlaylistExpanded(result);
					if(result != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = result;
						i.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(i);
					}
					// Saving happens after the EXPANDED broadcast, so receivers see that first.
					// Status then moves on to SAVING, and finally to SAVED or ERROR_SAVING.
					if(save) {
						savePlaylist(result, filename);
					}
				}
				else {
					status = PlaylistStatus.ERROR_EXPANDING;
					saveStatus(PREF_STATUS, status);
					broadcastError(null, playlistId);
					return;
				}
			} else if(ACTION_SAVE.equals(action)) {
				status = PlaylistStatus.SAVING;
				saveStatus(PREF_STATUS, status);
				// Saves whatever lastPlaylist holds when this request is handled, not when it was
				// sent.
				Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
}
