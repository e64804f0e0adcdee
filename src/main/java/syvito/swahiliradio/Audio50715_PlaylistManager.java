/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast carrying the filename, playlist id
 * or status name. Each step writes a PlaylistStatus both to the volatile status field and to
 * private shared preferences, so other components can poll it through the static getStatus
 * helpers. A loaded or expanded playlist becomes the static current playlist, and later expand and
 * save requests work on that playlist, so a load has to succeed before either. A cancel request is
 * handled in onStartCommand, before it is queued, by flagging the running loader and expander.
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

public class Audio50715_PlaylistManager extends IntentService {

    // Intent actions, broadcasts and extras
    private static final String PLAYLIST_MGR_ACTION_PREFIX =
            "syvito.swahiliradio.Audio50715.PlaylistManager.";

    /**
     * Name of the shared preferences file that holds the last status under the key STATUS;
     * saveStatus writes it and getStatus reads it.
     */
    private static final String PLAYLIST_MGR_PREFS_NAME =
            "syvito.swahiliradio.Audio50715.PlaylistManager";

    private static final String PLAYLIST_MGR_ACTION_CANCEL =
            PLAYLIST_MGR_ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_MGR_ACTION_LOAD =
            PLAYLIST_MGR_ACTION_PREFIX + "action.LOAD";

    private static final String PLAYLIST_MGR_ACTION_SAVE =
            PLAYLIST_MGR_ACTION_PREFIX + "action.SAVE";

    private static final String PLAYLIST_MGR_ACTION_EXPAND =
            PLAYLIST_MGR_ACTION_PREFIX + "action.EXPAND";

    private static final String PLAYLIST_MGR_BROADCAST_PREFIX =
            PLAYLIST_MGR_ACTION_PREFIX + "broadcast.";

    private static final String PLAYLIST_MGR_BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MGR_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_MGR_BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_MGR_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String PLAYLIST_MGR_BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MGR_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String PLAYLIST_MGR_BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_MGR_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String PLAYLIST_MGR_BROADCAST_ERROR =
            PLAYLIST_MGR_BROADCAST_PREFIX + "ERROR";

    private static final String PLAYLIST_MGR_EXTRA_PREFIX =
            "syvito.swahiliradio.PlaylistManager.extra.";

    private static final String PLAYLIST_MGR_EXTRA_FILENAME =
            PLAYLIST_MGR_EXTRA_PREFIX + "FILENAME";

    private static final String PLAYLIST_MGR_EXTRA_STATUS =
            PLAYLIST_MGR_EXTRA_PREFIX + "STATUS";

    private static final String PLAYLIST_MGR_EXTRA_FILES_RES_ID =
            PLAYLIST_MGR_EXTRA_PREFIX + "FILES_RES_ID";

    private static final String PLAYLIST_MGR_EXTRA_TITLES_RES_ID =
            PLAYLIST_MGR_EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String PLAYLIST_MGR_EXTRA_DESCRIPTIONS_RES_ID =
            PLAYLIST_MGR_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String PLAYLIST_MGR_EXTRA_TRACK_TYPES_RES_ID =
            PLAYLIST_MGR_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Only honoured when the expand intent's filename is not the empty string; a null filename
     * still passes that check and then fails inside savePlaylist.
     */
    private static final String PLAYLIST_MGR_EXTRA_SAVE_AFTER_EXPANDING =
            PLAYLIST_MGR_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MGR_EXTRA_PLAYLIST_ID =
            PLAYLIST_MGR_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * A value of zero or less turns off the staleness check in loadPlaylist.
     */
    private static final String PLAYLIST_MGR_EXTRA_MAX_AGE_MS =
            PLAYLIST_MGR_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Returns the prefix of every action name; the broadcast names are built from it too, but the
     * extra names use their own prefix.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MGR_ACTION_PREFIX;
    }

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent changes them on the worker thread; status also supplies the STATUS extra of
     * the error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status     = PlaylistStatus.UNKNOWN;
    private volatile boolean        cancelled  = false;
    private volatile Playlist.PlaylistLoader loader     = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set in onCreate, so it exists before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager   broadcaster = null;

    /**
     * Static, so it is shared by every instance of the service in the process; it is replaced only
     * after a successful load or expansion and is the input for expand and save requests.
     */
    private static Playlist currentPlaylist = null;
    
    static Playlist  getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist( final Playlist playlist ) {
        currentPlaylist = playlist;
    }

    public Audio50715_PlaylistManager() {
        super(Audio50715_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age of zero means the loaded file is accepted however old its timestamp is.
     */
    static Intent   createLoadIntent( final Context context, final String filename ) {
        
        final Intent loadIntent = new Intent( PLAYLIST_MGR_ACTION_LOAD,
                                              null,
                                              context,
                                              Audio50715_PlaylistManager.class );
        loadIntent.putExtra( PLAYLIST_MGR_EXTRA_FILENAME, filename );
        loadIntent.putExtra( PLAYLIST_MGR_EXTRA_MAX_AGE_MS, 0L );
        return loadIntent;
    }
    
    /**
     * Returns null when the loader is cancelled or failed, when the file is stale, or when reading
     * fails; in those cases the status field says which.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMs ) {

        Playlist loadedPlaylist = null;
        
        // A new loader is created for each call and stored in the field, so that onStartCommand
        // and onDestroy act on the loader that is running now.
        loader = new Playlist.PlaylistLoader();
        
        if( loader != null ) {
            
            try {
                // The current time is read before loading, so time spent reading the file does not
                // add to its age.
                final long timeNow = System.currentTimeMillis();
                loader.load( this, filename );

                if( loader.isCancelled() || loader.isFailed() ) {
                    // A cancelled loader is reported as CANCELLED_LOADING rather than
                    // ERROR_LOADING.
                    setStatus( loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING );
                    return null;
                }

                // Example: with maxAgeMs 86400000 and a timestamp 90000000 ms before timeNow,
                // elapsedMs is 90000000, which is over the limit, so the status is STALE and null
                // is returned; with maxAgeMs 0 the check is skipped.
                final long elapsedMs = ( timeNow - loader.timestamp );
                // a modification time in the future also counts as stale
                final boolean isStale = ( ( maxAgeMs > 0 ) && ( ( elapsedMs < 0 ) || ( elapsedMs > maxAgeMs ) ) );

                if( isStale ) {
                    setStatus( PlaylistStatus.STALE );
                }
                else {
                    // Only a fresh playlist is built and passed to AudioService; a stale one
                    // leaves loadedPlaylist null, and onHandleIntent reports that as not loaded.
                    loadedPlaylist = loader.getPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    AudioService.onPlaylistLoaded( loadedPlaylist );
                }
            }
            catch( FileNotFoundException e ) {
                // FileNotFoundException is caught before its IOException superclass, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return loadedPlaylist;
    }

    
    /**
     * Reads the persisted status, so it reflects the last setStatus call of any instance, even one
     * that has since been destroyed; returns UNKNOWN if nothing is stored.
     */
    static PlaylistStatus getStatus( final ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = context.getSharedPreferences( PLAYLIST_MGR_PREFS_NAME, Context.MODE_PRIVATE );
        
        if( prefs != null ) {
            if( prefs.contains( "STATUS" ) ) {
                final String name = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf( name );
            }
        }       
        return status;
    }

    
    static boolean isExpanding( final ContextWrapper context ) {
        return ( getStatus(context) == PlaylistStatus.EXPANDING );
    }

    
    private void setStatus( final PlaylistStatus status ) {

        // Both copies are kept: the field feeds this instance's broadcasts, and the preference
        // serves the static queries.
        this.status = status;
        
        saveStatus( "STATUS", status );
    }
    
    
    static boolean  isLoadingOrExpanding( final ContextWrapper context ) {
        final PlaylistStatus currentStatus = getStatus(context);
        // Reads the persisted value, so a LOADING or EXPANDING status left by a service that
        // stopped mid-request still counts here; the same holds for isSavingOrExpanding.
        return ( ( currentStatus == PlaylistStatus.LOADING ) ||
                 ( currentStatus == PlaylistStatus.EXPANDING ) );
    }


    static boolean  isSavingOrExpanding( final ContextWrapper context ) {
        final PlaylistStatus currentStatus = getStatus(context);
        return ( ( currentStatus == PlaylistStatus.SAVING ) ||
                 ( currentStatus == PlaylistStatus.EXPANDING ) );
    }

    
    private void saveStatus( final String key, final PlaylistStatus status ) {

        final SharedPreferences prefs = getSharedPreferences( PLAYLIST_MGR_PREFS_NAME, Context.MODE_PRIVATE );
        
        if( prefs != null ) {
            final SharedPreferences.Editor editor = prefs.edit();
            
            if( editor != null ) {
                editor.putString( key, status.name() );
                // commit writes synchronously, so the status is stored before the worker moves on
                // to the next step.
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate () {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    
    private void broadcastPlaylistSaved( final String filename ) {
        final Intent localIntent = new Intent();
        localIntent.setAction( PLAYLIST_MGR_BROADCAST_PLAYLIST_SAVED );
        localIntent.addCategory( Intent.CATEGORY_DEFAULT );
        localIntent.putExtra( PLAYLIST_MGR_EXTRA_FILENAME, filename );
        broadcaster.sendBroadcast( localIntent );
    }

    
    /**
     * Takes the status from the field, so callers set the failing status first; a null filename or
     * playlist id leaves that extra out.
     */
    private void broadcastError( final String filename, final String playlistId ) {
        
        final Intent localIntent = new Intent();
        localIntent.setAction( PLAYLIST_MGR_BROADCAST_ERROR );
        localIntent.addCategory( Intent.CATEGORY_DEFAULT );
        localIntent.putExtra( PLAYLIST_MGR_EXTRA_STATUS, status.name() );
        
        if( filename != null ) {
            localIntent.putExtra( PLAYLIST_MGR_EXTRA_FILENAME, filename );
        }
        if( playlistId != null ) {
            localIntent.putExtra( PLAYLIST_MGR_EXTRA_PLAYLIST_ID, playlistId );
        }

        broadcaster.sendBroadcast( localIntent );
    }

    
    @Override
    protected void onHandleIntent( final Intent intent ) {

        if( intent == null ) {
            return;
        }

        final String action = intent.getAction();

        if( PLAYLIST_MGR_ACTION_LOAD.equals( action ) ) {

            setStatus( PlaylistStatus.LOADING );

            final String filename = intent.getStringExtra( PLAYLIST_MGR_EXTRA_FILENAME );
            // defaults to one day
            final long   maxAgeMs = intent.getLongExtra( PLAYLIST_MGR_EXTRA_MAX_AGE_MS, 86400000L );
            Playlist     playlist = null;

            // A missing or empty filename is reported as ERROR_LOADING before any loader is
            // created.
            if( ( filename == null ) || "".equals(filename) ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );
                return;
            }
            playlist = loadPlaylist( filename, maxAgeMs );

            // A cancel that arrived during loading overrides whatever loadPlaylist reported,
            // including a success, and that playlist is then not made current even though
            // AudioService has already received it; an expander left from an earlier cancelled
            // expansion on this instance also counts.
            if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );
                return;
            }

            // The broadcast carries the status set in loadPlaylist, such as STALE, NOT_FOUND or
            // ERROR_LOADING, so receivers can tell why nothing loaded.
            if( playlist == null ) {
                final Intent localIntent = new Intent();
                localIntent.setAction( PLAYLIST_MGR_BROADCAST_PLAYLIST_NOT_LOADED );
                localIntent.addCategory( Intent.CATEGORY_DEFAULT );
                localIntent.putExtra( PLAYLIST_MGR_EXTRA_STATUS, status.name() );
                localIntent.putExtra( PLAYLIST_MGR_EXTRA_FILENAME, filename );
                broadcaster.sendBroadcast( localIntent );
            }
            else {
                final Intent localIntent = new Intent();
                localIntent.setAction( PLAYLIST_MGR_BROADCAST_PLAYLIST_LOADED );
                localIntent.addCategory( Intent.CATEGORY_DEFAULT );
                // The playlist becomes current before the broadcast goes out, so receivers that
                // call getCurrentPlaylist get the new one.
                setCurrentPlaylist( playlist );
                localIntent.putExtra( PLAYLIST_MGR_EXTRA_FILENAME, filename );
                localIntent.putExtra( PLAYLIST_MGR_EXTRA_PLAYLIST_ID, playlist.id );
                broadcaster.sendBroadcast( localIntent );
            }
        }
        else if( PLAYLIST_MGR_ACTION_EXPAND.equals( action ) ) {

            setStatus( PlaylistStatus.EXPANDING );

            // Expansion works on the playlist made current by an earlier load; if there is none,
            // it fails with ERROR_EXPANDING.
            final Playlist playlistBeforeExpand = Audio50715_PlaylistManager.getCurrentPlaylist();
            String playlistId = (playlistBeforeExpand != null) ? playlistBeforeExpand.id : null;

            Playlist expandedPlaylist = null;

            if( playlistBeforeExpand == null ) {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }

            // Each of these ids has to name a string array resource; if an extra is absent, its id
            // defaults to 0, which names no resource, and getStringArray then throws
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra( PLAYLIST_MGR_EXTRA_FILES_RES_ID, 0 );
            final int titlesResId = intent.getIntExtra( PLAYLIST_MGR_EXTRA_TITLES_RES_ID, 0 );
            final int descResId = intent.getIntExtra( PLAYLIST_MGR_EXTRA_DESCRIPTIONS_RES_ID, 0 );
            final int trackTypesResId = intent.getIntExtra( PLAYLIST_MGR_EXTRA_TRACK_TYPES_RES_ID, 0 );
            final String filename = intent.getStringExtra( PLAYLIST_MGR_EXTRA_FILENAME );
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra( PLAYLIST_MGR_EXTRA_SAVE_AFTER_EXPANDING, false );

            // A cancel received before expansion starts ends the request before any resources are
            // read.
            if( cancelled ) {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, playlistBeforeExpand.id );
                expandedPlaylist = null;
                return;
            }
            else {
                final Resources resources = getResources();

                if( resources == null ) {
                    expandedPlaylist = null;
                }
                else {
                    // The expander is stored in the field before use, so a cancel that arrives
                    // during addTracks or build reaches it through onStartCommand.
                    expander = new Playlist.PlaylistExpander( playlistBeforeExpand.id, playlistBeforeExpand.name );

                    if( expander == null ) {
                        expandedPlaylist = null;
                    } else {
                        final String[] files = resources.getStringArray( filesResId );
                        final String[] titles = resources.getStringArray( titlesResId );
                        final String[] descriptions = resources.getStringArray( descResId );
                        final String[] trackTypes = resources.getStringArray( trackTypesResId );

                        // The expander starts from the loaded playlist's author, description, image
                        // and link and adds the resource arrays to them.
                        expander.author = playlistBeforeExpand.author;
                        expander.description = playlistBeforeExpand.description;
                        expander.image = playlistBeforeExpand.image;
                        expander.link = playlistBeforeExpand.link;

                        expandedPlaylist =
                                expander.addTracks( files, titles, descriptions, trackTypes )
                                        .build();
                    }
                }
            }

            // Checked after build, so a cancel that came in while tracks were being added takes
            // priority over the result.
            if( ( expander != null ) && expander.isCancelled() ) {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, playlistId );
                return;
            }

            if( expandedPlaylist != null ) {
                setStatus( PlaylistStatus.EXPANDED );
                // AudioService is told first, and only then does the playlist become current and
                // the EXPANDED broadcast go out.
                AudioService.onPlaylistExpanded( expandedPlaylist );

                if( expandedPlaylist == null ) {
                    return;
                }
                final Intent localIntent = new Intent();
                localIntent.setAction( PLAYLIST_MGR_BROADCAST_PLAYLIST_EXPANDED );
                localIntent.addCategory( Intent.CATEGORY_DEFAULT );
                setCurrentPlaylist( expandedPlaylist );
                localIntent.putExtra( PLAYLIST_MGR_EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                broadcaster.sendBroadcast( localIntent );

                // The save runs in the same request, so the status moves on from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if( saveAfterExpanding ) {
                    savePlaylist( expandedPlaylist, filename );
                }
            }
            else {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, playlistId );
            }
        }
        else if( PLAYLIST_MGR_ACTION_SAVE.equals( action ) ) {
            setStatus( PlaylistStatus.SAVING );
            // Writes whatever playlist is current; with none loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist( getCurrentPlaylist(), intent.getStringExtra( PLAYLIST_MGR_EXTRA_FILENAME ) );
        }
        else if( PLAYLIST_MGR_ACTION_CANCEL.equals( action ) ) {
            // cancelling is handled in onStartCommand
        }
    }

    
    /**
     * A null playlist, a null or empty filename, or an IOException during the write all end in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist( final Playlist playlist, final String filename ) {

        boolean saved = false;

        if( (playlist != null) && (filename != null) && !"".equals(filename) ) {

            setStatus( PlaylistStatus.SAVING );
            // The loader now wraps the playlist being saved; onDestroy skips the loader while the
            // status is SAVING, but a cancel request still marks it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if( loader == null ) {
                return;
            }
            try {
                loader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                broadcastPlaylistSaved( filename );
                saved = true;
            }
            catch( final IOException e ) {
                e.printStackTrace();
            }
        }
        if( !saved ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * takes effect while an earlier request is still running on the worker thread.
     */
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {

        if( intent != null ) {
            final String action = intent.getAction();

            if( PLAYLIST_MGR_ACTION_CANCEL.equals( action ) ) {
                // These flags are what loadPlaylist, the expander and the checks in onHandleIntent
                // see; the cancelled flag stays set for the rest of this instance's life.
                cancelled = true;
                if( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand( intent, flags, startId );
    }


    @Override
    public void onDestroy () {
        // While a save is in progress, the loader is not marked cancelled, so the write can
        // finish; the expander is cancelled in every case if it is pending or running.
        if( status != PlaylistStatus.SAVING ) {
            if( (loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
