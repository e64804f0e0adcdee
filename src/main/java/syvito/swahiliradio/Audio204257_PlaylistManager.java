/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file and checks its age, EXPAND
 * builds a fuller playlist from string-array resources, and SAVE writes the current playlist to a
 * file, each one intent at a time on the worker thread. Every step records its outcome through
 * setStatus, which stores it both in a volatile field and in SharedPreferences, so the static
 * helpers such as readStatus and isLoadingOrExpanding can query it without a service instance.
 * Results reach listeners only as local broadcasts. The static currentPlaylist links the actions:
 * LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL is handled in onStartCommand on
 * the main thread, where it sets flags that the running task checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio204257_PlaylistManager extends IntentService {
    /**
     * getActionPrefix returns this prefix, and each action below is built from it.
     */
    public static final String AUDIO204257_ACTION_PREFIX = "syvito.swahiliradio.Audio204257.PlaylistManager.";
    public static final String AUDIO204257_ACTION_PREFIX_BROADCAST = "syvito.swahiliradio.Audio204257.PlaylistManager.broadcast.";
    public static final String AUDIO204257_ACTION_LOAD     = AUDIO204257_ACTION_PREFIX + "action.LOAD";
    public static final String AUDIO204257_ACTION_EXPAND = AUDIO204257_ACTION_PREFIX + "action.EXPAND";
    public static final String AUDIO204257_ACTION_SAVE = AUDIO204257_ACTION_PREFIX + "action.SAVE";
    public static final String AUDIO204257_ACTION_CANCEL = AUDIO204257_ACTION_PREFIX + "action.CANCEL";

    /**
     * These go through LocalBroadcastManager, so only receivers in this app's process get them.
     */
    public static final String AUDIO204257_BROADCAST_PLAYLIST_LOADED = AUDIO204257_ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    public static final String AUDIO204257_BROADCAST_PLAYLIST_NOT_LOADED = AUDIO204257_ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String AUDIO204257_BROADCAST_PLAYLIST_EXPANDED = AUDIO204257_ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String AUDIO204257_BROADCAST_PLAYLIST_SAVED = AUDIO204257_ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    public static final String AUDIO204257_BROADCAST_ERROR = AUDIO204257_ACTION_PREFIX_BROADCAST + "ERROR";

    /**
     * Extras use their own prefix, not the action prefix, so senders should use these constants
     * rather than build keys by hand.
     */
    private static final String AUDIO204257_EXTRA_PREFIX = "syvito.swahiliradio.PlaylistManager.extra.";
    public static final String AUDIO204257_EXTRA_FILES_RES_ID = AUDIO204257_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String AUDIO204257_EXTRA_FILENAME = AUDIO204257_EXTRA_PREFIX + "FILENAME";
    public static final String AUDIO204257_EXTRA_TITLES_RES_ID = AUDIO204257_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String AUDIO204257_EXTRA_DESCRIPTIONS_RES_ID = AUDIO204257_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String AUDIO204257_EXTRA_TRACK_TYPES_RES_ID = AUDIO204257_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String AUDIO204257_EXTRA_MAX_AGE_MILLISECS = AUDIO204257_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String AUDIO204257_EXTRA_STATUS = AUDIO204257_EXTRA_PREFIX + "STATUS";
    public static final String AUDIO204257_EXTRA_PLAYLIST_ID = AUDIO204257_EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String AUDIO204257_EXTRA_SAVE_AFTER_EXPANDING = AUDIO204257_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences file where setStatus stores the status under the STATUS key for readStatus to
     * read.
     */
    private static final String AUDIO204257_PLAYLIST_MANAGER_SHARED_PREF = "syvito.swahiliradio.Audio204257.PlaylistManager";
    private static final String AUDIO204257_SHARED_PREF_STATUS = "STATUS";

    /**
     * Set in onCreate; the broadcast helpers assume it is non-null.
     */
    private LocalBroadcastManager broadcastManager;

    //use volatile because these members can me modified and read in different threads
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * loadPlaylist and savePlaylist each replace this field, so it holds whichever of the two ran
     * last, which onDestroy checks against status.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, in onStartCommand, so it stays set for the rest of this instance; a
     * new service instance starts false.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    public Audio204257_PlaylistManager() {
        super("Audio204257_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename
    ) {
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        Intent intent = new Intent(AUDIO204257_ACTION_LOAD, null, context, Audio204257_PlaylistManager.class);
        intent.putExtra(AUDIO204257_EXTRA_FILENAME, filename);
        intent.putExtra(AUDIO204257_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return AUDIO204257_ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent is handled, so the broadcast manager is
        // ready in onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy() {
    	// cancel the running or pending tasks, if any
    	if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // The loader is cancelled by setting its state directly; the expander below has a
                // cancel method instead.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
    	}

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
    	super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (AUDIO204257_ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(AUDIO204257_EXTRA_FILENAME); 
            	// default maximum age: one day
            	final long maxAgeMillis = intent.getLongExtra(AUDIO204257_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends the load before any file access; broadcastError
                // adds the filename extra only when it is non-null, so an empty name is sent but
                // null is not.
                if (filename == null || "".equals(filename) ) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
            	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Success needs a playlist and no cancel signal from the flag, the loader or the
                // expander.
                if ((playlist != null) && !cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled()) ) {
                	//**broadcast**
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(AUDIO204257_BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(AUDIO204257_EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(AUDIO204257_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }else{
                	// Cancellation wins over any other result and replaces the status that
                	// loadPlaylist set with CANCELLED_LOADING.
                	if(cancelled || ( (playlistLoader != null) && playlistLoader.isCancelled() ) || ( (playlistExpander != null) && playlistExpander.isCancelled() )) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                		
                	}else if (playlist == null){
                		// The status extra tells receivers why nothing loaded, for example STALE,
                		// NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                		Intent playlistNotLoadedIntent = new Intent();
                		playlistNotLoadedIntent.setAction(AUDIO204257_BROADCAST_PLAYLIST_NOT_LOADED);
                		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(AUDIO204257_EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(AUDIO204257_EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                	}

                }

            } else if (AUDIO204257_ACTION_EXPAND.equals(action)) {
            	// EXPAND needs a playlist already in currentPlaylist, from an earlier LOAD or
            	// EXPAND or from setCurrentPlaylist.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	Playlist sourcePlaylist = getCurrentPlaylist();
            	if (sourcePlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = sourcePlaylist.id;

            	// The cancel flag is checked once before any work; a cancel that arrives later is
            	// seen only through the expander.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	} else {
            		Resources res = getResources();
            		if (res != null) {
                        // The expander is stored in the field before it builds, so onStartCommand
                        // and onDestroy can cancel it while it runs.
                        this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            			if (this.playlistExpander != null) {
                    		// Each of the four resource ids must be supplied: a missing extra
                    		// defaults to 0, and getStringArray throws Resources.NotFoundException
                    		// for an id that does not exist.
                    		int filesResId = intent.getIntExtra(AUDIO204257_EXTRA_FILES_RES_ID, 0);
                    		String files[] = res.getStringArray(filesResId);
                    		int titlesResId = intent.getIntExtra(AUDIO204257_EXTRA_TITLES_RES_ID, 0);
                    		String titles[] = res.getStringArray(titlesResId);
                    		int descriptionsResId = intent.getIntExtra(AUDIO204257_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    		String descriptions[] = res.getStringArray(descriptionsResId);
                    		int trackTypesResId = intent.getIntExtra(AUDIO204257_EXTRA_TRACK_TYPES_RES_ID, 0);
                    		String trackTypes[] = res.getStringArray(trackTypesResId);
                    		// The expander takes the source playlist's author, description, image and
                    		// link, and the resource arrays are expanded.
                    		this.playlistExpander.author = sourcePlaylist.author;
                    		this.playlistExpander.description = sourcePlaylist.description;
                    		this.playlistExpander.image = sourcePlaylist.image;
                    		this.playlistExpander.link = sourcePlaylist.link;
                    		// If build returns null, the code falls through to ERROR_EXPANDING
                    		// below.
                    		playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            			}
                	}
            		
            	}
                // Cancellation is checked after the build, so a cancelled expander is reported as
                // CANCELLED_EXPANDING even if build returned a playlist.
                boolean expanderCancelled = ( (this.playlistExpander != null) && this.playlistExpander.isCancelled());

            	if (expanderCancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);            
            		
            	}else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService gets the expanded playlist before the broadcast goes out.
                	AudioService.onPlaylistExpanded(playlist);
                    
                	//**broadcast**
                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(AUDIO204257_BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source in currentPlaylist, so a later
                        // SAVE writes the expanded version.
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(AUDIO204257_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    
                    // save the playlist if required 
                	String filename = intent.getStringExtra(AUDIO204257_EXTRA_FILENAME);
                	// A null filename passes the empty-string test; with the flag set,
                	// savePlaylist is then called with null and reports ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(AUDIO204257_EXTRA_SAVE_AFTER_EXPANDING, false);
                	if (saveAfterExpanding) {
                    	savePlaylist(playlist, filename);
                	}

            	}else{
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
            	}
                
            } else if (AUDIO204257_ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(AUDIO204257_EXTRA_FILENAME); 
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
            	savePlaylist(playlist, filename); 
                
            } else if (AUDIO204257_ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
        	// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        	// effect at once instead of waiting behind the running task.
        	if (AUDIO204257_ACTION_CANCEL.equals(action)) {
            	// set the cancelled flags
            	cancelled = true;
            	if (playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	// stop self without waiting for the running task to complete
            	stopSelf();
        	}
        }
        // Passing to super queues the intent for onHandleIntent, CANCEL included, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null unless the file is opened, not failed, not cancelled, and fresh enough. The
	 * reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field first so a cancel from onStartCommand or onDestroy can reach the
		// loader during load.
		playlistLoader = new Playlist.PlaylistLoader(); 
		if(playlistLoader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled loader that has not failed leaves the status at LOADING;
				// onHandleIntent then detects the cancel through isCancelled.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long elapsedTimeSinceModified = now - playlistLoader.timestamp; 
					// A negative elapsed time means timestamp is in the future, which counts as
					// stale. Example: with the one-day default of 86400000 ms, a file modified
					// 90000000 ms ago is stale.
					if ((maxAgeMillis <= 0) || ((elapsedTimeSinceModified >= 0) && (elapsedTimeSinceModified <= maxAgeMillis))) {
            			playlist = playlistLoader.getPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            			// AudioService is told only about fresh playlists; a stale one is not
            			// returned.
            			AudioService.onPlaylistLoaded(playlist);
					}else{
                		setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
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
	 * Reads the stored status rather than the field, so any context can call it without the
	 * service running; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPref = context.getSharedPreferences(AUDIO204257_PLAYLIST_MANAGER_SHARED_PREF, Context.MODE_PRIVATE);
 		if (sharedPref != null) {
 			if (sharedPref.contains(AUDIO204257_SHARED_PREF_STATUS)) {
 				// Stored values come only from saveStatus, which writes enum names, so valueOf
 				// gets a known constant.
 				result = PlaylistStatus.valueOf(sharedPref.getString(AUDIO204257_SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
 			}
 		}
		return result;
	}

	
	private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(AUDIO204257_BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(AUDIO204257_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * The status extra reads the field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String path, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(AUDIO204257_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(AUDIO204257_EXTRA_STATUS, status.name());
        if (path != null) {
            errorIntent.putExtra(AUDIO204257_EXTRA_FILENAME, path);
        }
        if (playlistId != null) {
            errorIntent.putExtra(AUDIO204257_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING and the error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist for writing; onDestroy
            // then leaves it alone because status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
            try {
				playlistLoader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
	        	broadcastPlaylistSaved(filename);
	        	// Returning here keeps a successful save from reaching the error reporting below.
	        	return;
			} catch (IOException e) {
    			e.printStackTrace();
			}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	private void saveStatus(String name, PlaylistStatus status) {
        final SharedPreferences sharedPref = getSharedPreferences(AUDIO204257_PLAYLIST_MANAGER_SHARED_PREF, Context.MODE_PRIVATE);
 		if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes at once, so a readStatus call right after sees the new value.
                editor.commit();
            }
        }
		
	}
	
	/**
	 * Every status change goes through here, so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(AUDIO204257_SHARED_PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio204257_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
    	return  PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// The status is read once, so both comparisons test the same value.
		PlaylistStatus snapStatus = readStatus(context);
    	return  (PlaylistStatus.LOADING == snapStatus)
    			|| (PlaylistStatus.EXPANDING == snapStatus)
    	;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus snapStatus = readStatus(context);
    	return  (PlaylistStatus.SAVING == snapStatus)
    			|| (PlaylistStatus.EXPANDING == snapStatus)
    	;
	}


}
