/*
 * Runs playlist loading, expansion and saving as queued background work: onHandleIntent dispatches
 * LOAD, EXPAND, SAVE and CANCEL actions, each named by appending to getActionPrefix(). Every stage
 * change goes through setStatus, which keeps the status in a field and in a private
 * SharedPreferences file, so the static readStatus helpers can query it from any ContextWrapper.
 * Results travel as local broadcasts carrying filename, playlist id or status extras. The static
 * currentPlaylist links the steps: a successful LOAD or EXPAND stores its result there, and EXPAND
 * and SAVE take their input from it, so one of those or setCurrentPlaylist must run first.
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

import syvito.swahiliradio.Playlist.PlaylistExpander;
import syvito.swahiliradio.Playlist.PlaylistLoader;
import syvito.swahiliradio.Playlist.PlaylistLoader.LoaderState;

public class Audio116539_PlaylistManager
	extends IntentService
{
	/**
	 * Shared by all service instances and callers; while it is null, EXPAND ends in
	 * ERROR_EXPANDING and SAVE ends in ERROR_SAVING.
	 */
	private static Playlist
		currentPlaylist;
		        
	/**
	 * Last status set by this instance, read by onDestroy on the main thread and copied into error
	 * broadcasts; readStatus sees the persisted copy, not this field.
	 */
	private volatile
		PlaylistStatus
			status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager
		broadcastManager;
	        
	/**
	 * Holds the loader most recently made on the worker thread, for either a load or a save, so
	 * onStartCommand and onDestroy on the main thread can mark it CANCELLED while it runs.
	 */
	private volatile PlaylistLoader
		loader;
	        
	/**
	 * Set by a CANCEL intent in onStartCommand, ahead of the intent queue; once true it stays true
	 * for this instance, so any LOAD or EXPAND handled afterwards reports cancellation.
	 */
	private volatile boolean
		cancelRequested;
	        
	/**
	 * Made for each EXPAND and kept so CANCEL or onDestroy can cancel it and onHandleIntent can
	 * check isCancelled afterwards.
	 */
	private volatile PlaylistExpander
		expander;

	/**
	 * Action names, broadcast names and the preferences file name all derive from this string; the
	 * preferences name drops its trailing dot.
	 */
	public static String getActionPrefix()
	{
		return "syvito.swahiliradio.Audio116539.PlaylistManager.";
	}

	/**
	 * Sets MAX_AGE to 0, which makes loadPlaylist skip the staleness check; onHandleIntent falls
	 * back to 86400000 ms only when the extra is absent.
	 */
	static Intent createLoadIntent(Context c,String playlistFileName)
	{
		Intent i =
			new Intent(getActionPrefix() + "action.LOAD",null,c,Audio116539_PlaylistManager.class);
		i.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME",playlistFileName);
		i.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
		return i;
	}

	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when the preferences hold no STATUS
	 * key yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
			c.getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sp.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastPlaylistSaved(String playlistFileName)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME",playlistFileName);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String playlistFileName,String playlistId)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS",status.name());
		if (playlistFileName != null)
		{
			i.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME",playlistFileName);
		}
		if (playlistId != null)
		{
			i.putExtra("syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Moves status from SAVING to SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or
	 * empty name, or an IOException from save ends in ERROR_SAVING with an error broadcast
	 * instead.
	 */
	private void savePlaylist(Playlist playlist,String playlistFileName)
	{
		if
		((playlist == null) || (playlistFileName == null) || ("".equals(playlistFileName)) || ((loader = new PlaylistLoader(playlist)) == null))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName,null);
		}
		else
		{
			try
			{
				setStatus(PlaylistStatus.SAVING);
				loader.save(this,playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName,null);
			}
		}
	}

	/**
	 * Returns the loaded playlist, or null with the reason left in status: STALE, ERROR_LOADING or
	 * NOT_FOUND, or status unchanged when the loader was cancelled, which onHandleIntent then
	 * reports as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName,long maxAge)
	{
		Playlist playlist = null;
		if ((loader = new PlaylistLoader()) != null)
		{
			try
			{
				long loadStartedAt = System.currentTimeMillis();
				loader.load(this,playlistFileName);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Age counts from when this load began. Example: maxAge 86400000 and a
					// timestamp 90000000 ms before the start exceed the limit, giving STALE; a
					// timestamp after the start gives a negative age, also STALE.
					long loadedAge = loadStartedAt - loader.timestamp;
					if (maxAge > 0L)
					{
						if ((loadedAge < 0L) || (loadedAge > maxAge))
						{
							setStatus(PlaylistStatus.STALE);
							return playlist; // skip reading from stale playlist
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent
					// broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so this clause has to stay
				// ahead of the general one for a missing file to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void saveStatus(String keyName,PlaylistStatus status)
	{
		SharedPreferences sp =
			getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length() - 1),Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(keyName,status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Each change is committed synchronously to preferences, so readStatus elsewhere sees the new
	 * stage as soon as it is set.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS",status);
	}

	public Audio116539_PlaylistManager()
	{
		super("Audio116539_PlaylistManager");
	}

	/**
	 * These checks read the persisted status rather than a field, so they need no service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts stay inside the app's process, so only receivers registered through
		// LocalBroadcastManager get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader used for saving is left to finish; one still pending or running for a load is
		// marked CANCELLED, and a running or pending expander is cancelled.
		if
		(
			(status != PlaylistStatus.SAVING)
			&&
			(loader != null)
			&&
			(loader.isPending() || loader.isRunning())
		)
		{
			loader.state = LoaderState.CANCELLED;
		}
		if
		(
			(expander != null)
			&&
			(expander.isRunning() || expander.isPending())
		)
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// CANCEL is acted on here on the main thread, at once rather than behind queued intents;
		// the intent still reaches onHandleIntent, where it does nothing.
		if ((intent != null) && (Audio116539_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelRequested = true;
			if (loader != null)
			{
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf(); // stop service ASAP after cancel requested
		}
	        
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((Audio116539_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
			{
				// LOADING is persisted before validation, so a null or empty filename moves status
				// straight on to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				if ((playlistFileName == null) || "".equals(playlistFileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName,null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFileName,maxAge);
				// Cancellation is checked after the load returns, so a cancel overrides any
				// result; otherwise a non-null playlist becomes currentPlaylist and is broadcast,
				// and null gives PLAYLIST_NOT_LOADED carrying whatever status loadPlaylist left,
				// such as STALE or NOT_FOUND.
				if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName,null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME",playlistFileName);
						i.putExtra("syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS",status.name());
					i.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME",playlistFileName);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if ((Audio116539_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
			{
				// Builds a new playlist from currentPlaylist's id, name and metadata plus tracks
				// read from four string-array resources whose ids arrive as extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist inputPlaylist = currentPlaylist;
				String debugPlaylistId = null;
				final String playlistFileName;
				final boolean saveAfterExpanding;
				if (inputPlaylist != null)
				{
					debugPlaylistId = inputPlaylist.id; // for error reporting
					int
						filesResId,
						trackTypesResId,
						titlesResId,
						descriptionsResId;
					String[]
						filesArray,
						trackTypesArray,
						titlesArray,
						descriptionsArray;
					final Resources
						resources = getResources();
					filesResId =
						intent.getIntExtra
						(
							"syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID",
							0
						);
					titlesResId =
						intent.getIntExtra
						(
							"syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID",
							0
						);
					descriptionsResId =
						intent.getIntExtra
						(
							"syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
						);
					trackTypesResId =
						intent.getIntExtra
						(
							"syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
						);
					playlistFileName =
						intent.getStringExtra
						(
							"syvito.swahiliradio.PlaylistManager.extra.FILENAME"
						);
					// Saving afterwards needs both the flag extra and a filename that is not
					// empty.
					saveAfterExpanding =
						!"".equals(playlistFileName)
						&&
						intent.getBooleanExtra
						(
							"syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false
						);
					// If a cancel was already requested, don't continue processing
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,inputPlaylist.id);
						playlist = null;
						return;
					}
					else if
					(
						(inputPlaylist == null)
						||
						(resources == null)
						||
						(
							(expander = new PlaylistExpander(inputPlaylist.id,inputPlaylist.name)) == null
						)
					)
					{
						playlist = null;
					}
					else
					{
						// The four arrays go to addTracks together; author, description, image and
						// link carry over from the input playlist before build.
						filesArray = resources.getStringArray(filesResId);
						titlesArray = resources.getStringArray(titlesResId);
						descriptionsArray = resources.getStringArray(descriptionsResId);
						trackTypesArray = resources.getStringArray(trackTypesResId);
						PlaylistExpander currentExpander = expander;
						currentExpander.author = inputPlaylist.author;
						currentExpander.description = inputPlaylist.description;
						currentExpander.image = inputPlaylist.image;
						currentExpander.link = inputPlaylist.link;
						playlist =
							currentExpander
							.addTracks
							(
								filesArray,
								titlesArray,
								descriptionsArray,
								trackTypesArray
							)
							.build();
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,debugPlaylistId);
					return;
				}
				// A cancel that arrived during addTracks or build is checked before the result is
				// used, so a cancelled expansion never replaces currentPlaylist.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,debugPlaylistId);
					return;
				}
				if (playlist != null)
				{
					// EXPANDED is set and AudioService told before the broadcast; when a save
					// follows, savePlaylist then moves status on through SAVING to SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					if (saveAfterExpanding)
					{
						savePlaylist(playlist,playlistFileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,debugPlaylistId);
				}
			}
			else if ((Audio116539_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
			{
				// SAVE writes whatever currentPlaylist holds when this intent reaches the front of
				// the queue.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist
				(
					currentPlaylist,
					intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME")
				);
			}
			else if ((Audio116539_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
				// already done in onStartCommand
			}
		}
	}
}
