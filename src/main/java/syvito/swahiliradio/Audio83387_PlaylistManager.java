/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and reports each
 * outcome through local broadcasts. It also persists a status string in shared preferences so that
 * other components can poll it through the static helpers. A load reads a file through
 * Playlist.PlaylistLoader, rejects it as STALE when it is older than the requested age, and then
 * notifies AudioService. An expansion takes the static currentPlaylist, adds tracks from four
 * string-array resources through Playlist.PlaylistExpander, and can then save the result. A save
 * writes currentPlaylist to a named file, so EXPAND and SAVE depend on an earlier successful load
 * or on setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread, so the
 * volatile flags and the loader and expander references are shared across the two threads.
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
 * IntentService handles queued intents one at a time on a single worker thread, so a LOAD, EXPAND
 * and SAVE in one instance never run at the same moment.
 */
public class Audio83387_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = 
			"syvito.swahiliradio.Audio83387.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = 
			"syvito.swahiliradio.Audio83387.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = 
			"syvito.swahiliradio.Audio83387.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL =
			"syvito.swahiliradio.Audio83387.PlaylistManager.action.CANCEL";

	/**
	 * Names the shared-preferences file where the status is stored under KEY_STATUS; both
	 * getStatus and saveStatus open this same file.
	 */
	private static final String PLAYLIST_KEY =
			"syvito.swahiliradio.Audio83387.PlaylistManager";
	
	private static final String EXTRA_FILENAME = 
			"syvito.swahiliradio.PlaylistManager.extra.FILENAME";
	
	/**
	 * Maximum age of file on disk that counts as recent, indicating that it's
	 * okay to use the playlist stored therein, in milliseconds. 
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = 
			"syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			"syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	protected static final String BROADCAST_PLAYLIST_LOADED = 
			"syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.PLAYLIST_LOADED";

	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	protected static final String BROADCAST_PLAYLIST_SAVED = 
			"syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.PLAYLIST_SAVED";

	protected static final String BROADCAST_PLAYLIST_EXPANDED =
			"syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	protected static final String BROADCAST_ERROR =
			"syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = 
    		"syvito.swahiliradio.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
    		"syvito.swahiliradio.PlaylistManager.extra.PLAYLIST_ID";

    private static final String KEY_STATUS = "STATUS";

	/**
	 * Replaced on every load or save, and volatile because onStartCommand and onDestroy read it on
	 * the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;

	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ever set to true, so after one cancel intent every later LOAD or EXPAND handled by this
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives the service instance; it is replaced only by a successful load, a
	 * successful expansion or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status, used for broadcast extras; other components read the
	 * persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio83387_PlaylistManager() {
		super("Audio83387_PlaylistManager");
	}
    
	/**
	 * Creates an intent that asks the service to load the playlist from the
	 * given file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness test in loadPlaylist, because that test only
		// applies when the max age is positive.
		Intent loadIntent = new Intent(ACTION_LOAD, null, 
				context, Audio83387_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Every action and broadcast name declared in this class starts with this prefix, so a
	 * receiver can match on it.
	 */
	public static String getActionPrefix() {
		return "syvito.swahiliradio.Audio83387.PlaylistManager.";
	}
	
	/**
	 * Returns a playlist only when the status ends as FRESH; otherwise it returns null, with the
	 * status set to NOT_FOUND, ERROR_LOADING or STALE, or left at LOADING when the read was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMilliseconds) {
		this.store = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (store != null) {
    		try {
	    		long now = System.currentTimeMillis();
	    		store.load(this, filename);
	    		
	    		// A cancelled read returns null without setting a status, leaving LOADING in
	    		// place for the caller's checks to resolve; a failed read records ERROR_LOADING.
	    		if (store.isCancelled() || store.isFailed()) {
	    			if (store.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	    			return playlist;
	    		}
	    		
	    		// The age is the current time minus the saved timestamp. For example, with a max
	    		// age of 3600000 and a file saved two hours ago, the age is 7200000, which exceeds
	    		// the limit and gives STALE. A negative age, meaning a timestamp in the future, is
	    		// also treated as stale.
	    		long lastSavedMilliseconds = now - store.timestamp;
	    		if ((maxAgeMilliseconds > 0) && 
	    				((lastSavedMilliseconds < 0) ||
	    				 (lastSavedMilliseconds >
	    				 	maxAgeMilliseconds))
	    			) {
	    			setStatus(PlaylistStatus.STALE);
					return playlist;
	    		}
	    		
				playlist = store.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		
	    		// AudioService is told about the playlist here on the worker thread, before
	    		// onHandleIntent sends the LOADED broadcast.
	    		AudioService.onPlaylistLoaded(
	    				playlist
	    				);
			} catch (FileNotFoundException fnfe) {
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
    	return playlist;
	}
	
	/**
	 * Reads the persisted status so that callers need no running service instance; it returns
	 * UNKNOWN when nothing has been stored, and otherwise maps the stored name back with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = contextWrapper.getSharedPreferences(
				PLAYLIST_KEY,
				Context.MODE_PRIVATE
				);
		if ((p != null) && (p.contains(KEY_STATUS))) {
			status = PlaylistStatus.valueOf(
				p.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
				);
		}
		return status;
	}

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * Carries the current status so that receivers can tell which failure or cancellation
	 * happened; the filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename,
			String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * commit writes synchronously, so the new status is on disk before the next step, and a static
	 * status check from another component sees it at once.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences(
				PLAYLIST_KEY,
				Context.MODE_PRIVATE
				);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(name, status.name());
				e.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails straight away with ERROR_SAVING; otherwise
	 * the status moves through SAVING to SAVED, or to ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) ||
			(filename == null) ||
			("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is recorded before the write begins, so onDestroy leaves this store running
			// instead of cancelling it mid-write.
			setStatus(PlaylistStatus.SAVING);
			this.store = new Playlist.PlaylistLoader(playlist);
			if (store == null) return;
    		try {
	    		store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	    		broadcastSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Remembers the status in this service and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
    	/*
    	 * If we're not saving, cancel the playlist store or 
    	 * expander, if it's running. 
    	 * 
    	 */
    	if ((status != PlaylistStatus.SAVING) &&
    		(store != null) &&
       		((store.isPending()) ||
       		 (store.isRunning())))
    		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	// Unlike the store, the expander is cancelled whatever the current status is.
    	if ((expander != null) && 
    	(	(expander.isPending()) ||
    		(expander.isRunning())
    	))
    		expander.cancel();
    	super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // Returning on a null intent keeps the action dispatch below from running with no action
        // to match.
        if (intent == null) return;

        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole time
        	// the file is being read.
        	setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMilliseconds =
            		intent.getLongExtra(
            				EXTRA_MAX_AGE_MILLISECS,
            				86400000L
            		);
            if ((filename == null) ||
                ("".equals(filename))) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);                
                return;
            }
            
            Playlist playlist =
            		loadPlaylist(filename, maxAgeMilliseconds);
            
            // Cancellation is checked after the read because a cancel can arrive during it. It
            // takes precedence over a loaded playlist, so even a FRESH load is reported as
            // CANCELLED_LOADING. An expander left over from an earlier expansion in this instance
            // also counts.
            if ((cancelled) || 
            		((store != null) &&
            		 (store.isCancelled())) ||
            		((expander != null) &&
            		 (expander.isCancelled()))) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
				return;
            }
            
            if (playlist == null) {
               Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);
            	return;
            }
            
            if (playlist != null) {
               Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored only on success, so a failed or stale load leaves the previous playlist
                // in place for EXPAND and SAVE.
                currentPlaylist = playlist;
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(localIntent);
            }
        } else
        if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = 
        			currentPlaylist;
        	if (playlist == null) {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
        		return;
        	}
        	String playlistId =
        			 playlist.id;
        	// A missing resource id defaults to 0 and is still passed to getStringArray below.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = 
        			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = 
        			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename =
        			intent.getStringExtra(EXTRA_FILENAME);
        	
        	// An empty filename turns off the save after expanding; a null filename still reads
        	// the flag, and savePlaylist then rejects it with ERROR_SAVING.
        	boolean savePlaylistAfterExpanding =
        			("".equals(filename)) ?
        			 false : 
        			 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	
        	Playlist expandedPlaylist = null;
        	
        	/*
        	 * Check to see that the expansion hasn't been cancelled 
        	 * before it started; otherwise try to expand the playlist.
	         * 
	         */
        	if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
        	} else if (playlist != null) {
        		Resources resources = getResources();
	        	if (resources != null) {
	        		// The expander is created from the playlist's id and name, then given its
	        		// description, image, author and link, so the expanded playlist keeps the same
	        		// metadata.
	        		expander =
	        				new Playlist.PlaylistExpander(
	        						playlist.id,
	        						playlist.name
	        				);
	        		if (expander != null) {
	        			String[] filenames =
	            				resources.getStringArray(filesResId);
	            		String[] titles =
	            				resources.getStringArray(titlesResId);
	            		String[] descriptions =
	            				resources.getStringArray(descriptionsResId);
	            		String[] trackTypes =
	            				resources.getStringArray(trackTypesResId);
	            		
						expander.description = 
								playlist.description;
						expander.image = 
								playlist.image;
						expander.author = 
								playlist.author;
						expander.link = 
								playlist.link;
	        			// The four arrays are passed in a fixed order: file names, titles,
	        			// descriptions, track types.
	        			expandedPlaylist = expander.addTracks(
	        					filenames, 
	        					titles, 
	        					descriptions, 
	        					trackTypes
	        			).build();
	        		}
	        	}
        	}
        	/*
	         * Check to see that the expansion hasn't been cancelled 
	         * during the (expensive) expansion operation.  
	         * 
	         */
        	if ((expander != null) &&
        		(expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
                return;
        	}
        	
        	// A null result here means the resources were unavailable or the builder produced
        	// nothing, and either case is reported as ERROR_EXPANDING.
        	if (expandedPlaylist == null) {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
        		return;
        	}
        	
    		/*
	         * We're done expanding --- announce the new playlist.
    		 * 
    		 */
			setStatus(PlaylistStatus.EXPANDED);

	        // AudioService receives the expanded playlist before currentPlaylist is replaced and
	        // before the EXPANDED broadcast goes out.
	        AudioService.onPlaylistExpanded(
	        		expandedPlaylist
	        		);
	        
	        if (expandedPlaylist != null) {
	           Intent localIntent = new Intent();
	            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            currentPlaylist = expandedPlaylist;
	            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	            broadcaster.sendBroadcast(localIntent);
	        }
	        
	        // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
	        // SAVING and ends at SAVED or ERROR_SAVING.
	        if (savePlaylistAfterExpanding) {
	        	/*
		         * Save the expanded playlist to persistent storage
		         * (as the designated file).
		         * 
		         */
	        	savePlaylist(expandedPlaylist, filename);
	        }
        } else
		if (ACTION_SAVE.equals(action)) {
        	// The save always uses the static currentPlaylist; if nothing has been loaded or set,
        	// savePlaylist records ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	Playlist playlist = 
        			currentPlaylist;
        	String filename =
        			intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
		} else
		if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand.
		}
	}

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running work. stopSelf then asks the service to stop, and the
     * CANCEL intent is still passed on to super, where onHandleIntent treats it as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && 
        	(ACTION_CANCEL.equals(intent.getAction()))) {
        	cancelled = true;
        	if (store != null)
        		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (expander != null)
        		expander.cancel();
        	stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

}
