/*
 * Runs a playlist screen that binds to an audio playback service, lists the tracks in a
 * RecyclerView and mirrors playback in a control bar with a seek bar, time labels and play, pause,
 * shuffle and repeat buttons. When the list needs expanding, it is loaded or expanded by
 * Audio55685_PlaylistManager, which answers through local broadcasts; otherwise it is built
 * directly from resource arrays. Three receivers, registered in onStart and unregistered in
 * onStop, carry service state, ringtone results and playlist manager results back to the UI. User
 * actions become intents started on the playback, cache or ringtone services, and the shuffle and
 * repeat modes persist in shared preferences. A track info dialog is filled by background lookup
 * tasks, and its fields survive rotation through the saved instance state.
 */
package syvito.swahiliradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, row click and context menu listener, so the buttons and the
 * PlaylistAdapter rows all report back to methods of this class.
 */
public class Audio55685
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        ActivityCallbacks.ActivityResultCallback,
        ActivityCallbacks.ActivityCallbackListener
{

	// Used to inspect our configuration for listed parent activities
	private static ParentChecker parentLookup = new ParentChecker();
	private static boolean isFirstRun = true;
	/**
	 * The list this screen shows. It is replaced when the playlist manager reports a load or an
	 * expansion, and swapped for the service's instance when the two match on connection.
	 */
	private Playlist playlist;
	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * Set only once the binder connects and cleared in onDestroy, so each use checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is captured in onSaveInstanceState and reapplied when
	 * the description section is shown again.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog's sections. A null or empty value hides that section, including its
	 * heading and divider line.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. It is saved as a parcelable, so a rotation during a
	 * lookup reopens the progress dialog and restarts the lookup.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with live stream URIs. When a URI equals this value, the remote lookup is skipped
	 * and the dialog opens with empty info.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a list the playlist manager must expand. It decides
	 * whether onCreate loads or builds the list, and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the list and the service are ready.
	 * refreshList and the service connection clear it after use.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spin request made before the refresh menu item exists, so onCreateOptionsMenu can
	 * start the spinner later.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh item. It is saved and restored with the instance
	 * state.
	 */
	private boolean needRefresh;
	// Retained to restore the track info dialog across screen rotations
	boolean trackInfoShowing;
	private AudioCacheNotifier cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet looked up. onCreate fills it from AppTheme, and the share fallback uses it
	 * to find the app name.
	 */
	int activityIndex = -1;
	/**
	 * Sound request held while the settings screen or the permission prompt is open, with -1
	 * meaning none. The type 1, 2 or 3 selects ringtone, notification or alarm, and
	 * pendingRingtoneType holds the playlist position of the chosen row.
	 */
	private int pendingRequestType = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint for the controls until applyThemeColors replaces it with the theme color.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Together these keep onStart from binding twice. bindingPending is set when a bind is
	 * requested and serviceConnected when the binder arrives; onStop clears both.
	 */
	private boolean serviceConnected = false;
	private boolean bindingPending = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;
	/**
	 * Phase of the paused-time blink, flipped by each blinker tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, with -1 meaning none. It is played
	 * once the list and the service are both ready, then reset to -1.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Binds the playback service. On connect, it either adopts the service's matching list or
	 * hands ours over, then performs any pending auto play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			// The service is reached through the binder's serviceRef. The checks below allow for
			// the result being null.
			audioService = (AudioService) ( (ServiceBinder) binder ).serviceRef.get();
			serviceConnected = true;
			// The controls are refreshed first, so the blink check below starts from the state the
			// service reports.
			updatePlaybackUi();

			// A paused track of this list makes the current time blink, the same as a Paused
			// broadcast does.
			if( audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
			{
				startBlink();
			}

			if( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty list, ours is replaced by it only when
				// the two match, which keeps the service's current index and state. A missing or
				// empty service list takes ours instead.
				if( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if( playlist.matches( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else
				{
					// Auto play is switched off on the service here; playback starts only through
					// the playTrackAt calls below.
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
				}

				// A launch index takes priority over the generic pending flag. For example,
				// AutoPlayTrack 3 plays row 3. Both values are then cleared, so the track starts
				// once.
				if( autoPlayIndex >= 0 )
				{
					playTrackAt( autoPlayIndex );
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				}
				else if( pendingAutoPlay )
				{
					playTrackAt( 0 );
					pendingAutoPlay = false;
				}
			}

			// The shuffle and repeat icons are redrawn, because the service's modes can now serve
			// as a fallback.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			// The cache service is bound from elsewhere. Once connected it selects the shared
			// cache file and merges the one specific to this screen into it.
			audioCacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile( "audio_cache.dat" );
			audioCacheService.loadAndMerge( "Audio55685_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};

	// Toggles the current time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer( new Runnable()
	{
		@Override
		public final void run()
		{
			if( currentTimeView != null )
			{
				if( blinkVisible )
				{
					currentTimeView.setVisibility( View.VISIBLE );
				}
				else
				{
					currentTimeView.setVisibility( View.INVISIBLE );
				}

				// The flag flips after each tick, so successive ticks alternate the time label
				// between visible and invisible.
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Reads the position from the service about once a second. It stops rescheduling itself as
	 * soon as the service reports it is not playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if( audioService != null )
			{
				if( seekBar != null )
				{
					int progress = audioService.getPosition();

					// A position of -1 means the service has none. In that case the label shows
					// 0:00 instead of a formatted time.
					if( progress != -1 )
					{
						seekBar.setProgress( progress );
						setCurrentTimeText( formatTime( progress ) );
					}
					else
					{
						seekBar.setProgress( progress );
						setCurrentTimeText( "0:00" );
					}

					// While playing, the runnable reposts itself. A pause or stop ends the loop
					// until updatePlaybackUi posts it again.
					if( audioService.isPlaying() )
					{
						// re-run after 1 second
						seekBar.postDelayed( this, 1000L );
					}
				}
			}
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio55685_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent check is delegated to the shared static ParentChecker with the key
		// "material".
		return parentLookup.isReachable( this, "material" );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * Builds the control bar and restores the dialog and menu state. It then either starts a
	 * playlist load or builds the list in place, depending on whether the playlist manager is busy
	 * and whether the list needs expanding.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Get local manager for intents specific to this app
		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio55685_activity_title );

		// The music controls layout is inflated into the stub. NO_ID leaves the inflated root with
		// the id from its own layout. If inflation yields nothing, the stub is hidden.
		final ViewStub stub = (ViewStub) findViewById( R.id.music_controls );

		if( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID );
			final View inflated = stub.inflate();

			if( inflated == null )
			{
				stub.setVisibility( View.GONE );  // Didn't work
			}
		}

		// Buttons are looked up once and cached. A listener is attached only when the view exists
		// in the inflated layout.
		if( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );

		if( prevButton != null )
		{
			prevButton.setOnClickListener( this );
		}

		ImageButton nextButton = (ImageButton) findViewById( R.id.next );

		if( nextButton != null )
		{
			nextButton.setOnClickListener( this );
		}

		ImageButton shuffleBtn = (ImageButton) findViewById( R.id.indicator_shuffle );

		if( shuffleBtn != null )
		{
			shuffleBtn.setOnClickListener( this );
		}

		ImageButton repeatBtn = (ImageButton) findViewById( R.id.indicator_repeat );

		if( repeatBtn != null )
		{
			repeatBtn.setOnClickListener( this );
		}

		// Later methods call recyclerView and its adapter getter directly, so the layout must
		// contain this view.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );

		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// The theme index is looked up only when the field still holds its initial -1.
		if( activityIndex == -1 )
		{
			activityIndex = AppTheme.getActivityIndex( this );
		}

		boolean wasShowingTrackInfo;

		// Restores the state written by onSaveInstanceState; the keys must match the ones used
		// there.
		if( savedInstanceState != null )
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			trackInfoShowing = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			// A lookup that was running at save time counts as showing info. That keeps the list
			// load below from treating this as an initial load.
			pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );

			if( pendingItem != null )
			{
				wasShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );

			// Restores the control bar's title without waiting for the service to connect.
			if( statusText != null )
			{
				setTrackTitle( statusText );
			}

			// The refresh spinner and menu flags come back so onCreateOptionsMenu can rebuild the
			// refresh item the same way.
			refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			wasShowingTrackInfo = false;
		}

		Intent startIntent = getIntent();

		// AutoPlayTrack selects a row to play once the list and the service are ready; -1 means
		// none.
		if( startIntent != null )
		{
			autoPlayIndex = startIntent.getIntExtra( "AutoPlayTrack", -1 );
			startIntent.getBooleanExtra( "fromNotification", false );
		}

		pendingAutoPlay = false;

		// Only while the playlist manager is idle does this screen choose how to get its list. If
		// the manager is busy, its broadcast delivers the list later to PlaylistManagerReceiver.
		if( !Audio55685_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio55685_track_types,
							R.array.Audio55685_track_files
					);

			// An expandable list is loaded from its saved file through the playlist manager. On a
			// fresh start, a saved copy younger than 86400000 ms (24 hours) is accepted. When the
			// info dialog was up or being fetched, a maximum age of 0 is passed.
			if( playlistExpandable )
			{
				needRefresh = true;

				boolean isInitialLoad =
						!trackInfoShowing
								&& !wasShowingTrackInfo;

				loadPlaylistIfStale( isInitialLoad ? 86400000L : 0L );
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Audio55685/playlist_24";

				Playlist.PlaylistExpander resourceExpander =
						expander.fromResources(
								this,
								R.array.Audio55685_track_files,
								R.array.Audio55685_track_titles,
								R.array.Audio55685_track_descriptions,
								R.array.Audio55685_track_types
						);

				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				// Records this activity's class name on the list.
				resourceExpander.ownerClassName = getClass().getName();

				this.playlist = resourceExpander.build();
				// refreshList attaches or updates the adapter and may start auto play.
				refreshList();
			}
		}
		else
		{
			// The manager is busy. On a fresh start the expandable flags are recomputed here;
			// after a rotation they already came from the bundle.
			if( savedInstanceState == null )
			{
				needRefresh =
						playlistExpandable =
								Playlist.isExpandable(
										this,
										R.array.Audio55685_track_types,
										R.array.Audio55685_track_files
								);
			}

			// An expansion in progress shows the spinner. startRefreshSpin only records the
			// request when the menu item does not exist yet.
			if( Audio55685_PlaylistManager.isExpanding( this ) )
			{
				startRefreshSpin();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();

		// The display rotation is recorded when it is available.
		if( display != null )
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the accent color from the toolbar theme.
		applyThemeColors( -1 );
	}

	/**
	 * Builds the share text "title (artist, album, year) uri", dropping absent parts, and falls
	 * back to the bare URI when there is no title. For example, title "Song", artist "A", no
	 * album, year "1999" and no shareable URI give "Song (A, 1999)", which is then formatted into
	 * listening_to.
	 */
	private String buildListeningText( AudioItem audioItem )
	{
		String nowPlaying = "";

		if( audioItem != null )
		{
			String title = audioItem.title;

			if( title != null && title.length() > 0 )
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, and the parts are joined with ", ".
				if( hasArtist || hasAlbum || hasYear )
				{
					// Start an opening paren
					title += " (";

					if( hasArtist )
					{
						title += artist;

						if( hasAlbum )
						{
							title += ", ";
							title += album;
						}

						if( hasYear )
						{
							title += ", ";
							title += year;
						}
					}
					else if( hasAlbum )
					{
						title += album;

						if( hasYear )
						{
							title += ", ";
							title += year;
						}
					}
					else if( hasYear )
					{
						title += year;
					}

					title += ")";
				}

				// A shareable URI is appended after a single space.
				if( audioItem.hasShareableUri() )
				{
					if( title.length() > 0 )
					{
						title += " ";
					}

					title += audioItem.uri;
				}

				nowPlaying = title;
			}
			else
			{
				String uri = audioItem.uri;

				if( uri != null && uri.length() > 0 )
				{
					nowPlaying = audioItem.uri;
				}
			}
		}

		// A null item, or one with neither a title nor a URI, formats an empty string into
		// listening_to.
		return getString( R.string.listening_to, nowPlaying );
	}

	private static String getAnalyticsEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private static String formatTime( int position )
	{
		return TimeFormatter.format( position );
	}

	/**
	 * Maps each control button to a service intent or a local list change. Play and pause reach
	 * the service only while it is bound. Previous and next reach the service only while it plays
	 * this list; otherwise they move our list's selection.
	 */
	@Override
	public void onClick( View view )
	{
		if( view != null )
		{
			switch( view.getId() )
			{
			case R.id.play:
				if( audioService != null )
				{
					// Play first hands this list to the service, then sends the play action with
					// the list's current index. For example, current index 2 gives TRACK_INDEX 2.
					// Without a playlist, index 0 is sent.
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					Intent playIntent =
							new Intent(
									audioService.getPlayAction(),
									null,
									this,
									audioService.getClass()
							);

					int trackIndex = 0;

					if( playlist != null )
					{
						trackIndex = playlist.getCurrentIndex();
					}

					playIntent.putExtra(
							"syvito.swahiliradio.extra.TRACK_INDEX",
							trackIndex
					);

					playIntent.putExtra(
							"syvito.swahiliradio.extra.PLAYER_TYPE",
							0
					);

					startService( playIntent );
					getAnalyticsEventName();

					getActivityTitleForAnalytics();
					Analytics.logEvent( "Audio", "Play", "Audio55685" );
				}

				break;

			case R.id.pause:
				if( audioService != null )
				{
					Intent pauseIntent =
							new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
							);

					startService( pauseIntent );
				}

				break;

			case R.id.stop:
				if( audioService != null )
				{
					Intent stopIntent =
							new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
							);

					startService( stopIntent );
				}

				break;

			// When the service is not playing this list, only our selection moves and the rows are
			// redrawn; no intent is sent.
			case R.id.prev:
				if( isPlayingThisPlaylist() )
				{
					Intent prevIntent =
							new Intent(
									audioService.getPreviousAction(),
									null,
									this,
									audioService.getClass()
							);

					startService( prevIntent );
				}
				else
				{
					if( playlist != null )
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						)
								.show();
					}
				}

				break;

			case R.id.next:
				if( isPlayingThisPlaylist() )
				{
					Intent nextIntent =
							new Intent(
									audioService.getNextAction(),
									null,
									this,
									audioService.getClass()
							);

					startService( nextIntent );
				}
				else
				{
					if( playlist != null )
					{
						// A manual advance moves our selection to the next track.
						playlist.advance( Playlist.AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						)
								.show();
					}
				}

				break;

			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
			// counts as on, so a click turns shuffle off.
			case R.id.indicator_shuffle:

				if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}

				break;

			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// at each step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode orm = getRepeatMode();

				switch( orm )
				{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
				}

				break;
			default:
				break;
			}
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	private boolean isPlayingThisPlaylist()
	{
		// Identity is decided by Playlist.matches, not by reference. False whenever the service
		// or the local list is missing.
		return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
	}

	/**
	 * False for a null URI. Otherwise true unless the URI equals lastBadHtml.
	 */
	private boolean differsFromLastBadHtml( String uri )
	{
		return uri != null && !uri.equals( lastBadHtml );
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists in the
	 * cache directory.
	 */
	private boolean isCachedFileAvailable( String fileName )
	{
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File( audioCacheService.getCacheDirectory(), fileName ).exists();
	}

	/**
	 * Syncs the control bar with the service. When the service plays this list, it sets the bar
	 * range, title, times and seek listener and restarts the progress loop. Otherwise it resets
	 * everything to the no-track state and redraws the rows.
	 */
	private void updatePlaybackUi()
	{
		// The seek bar is looked up again on each call, because onStop clears the cached
		// reference.
		seekBar = (SeekBar) findViewById( R.id.seekbar );

		if( seekBar != null )
		{
			if( audioService != null && isPlayingThisPlaylist() )
			{
				seekBar.setEnabled( true );

				if( audioService.hasTrack() )
				{
					seekBar.setMax( audioService.getDuration() );

					// The title is taken from the service only when no title view is cached or the
					// shown text is absent or no_track. That keeps a broadcast status or error
					// text in place.
					if( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}

					int progress = audioService.getPosition();
					String timeText;

					if( progress != -1 )
					{
						seekBar.setProgress( progress );
						timeText = TimeFormatter.format( progress );
					}
					else
					{
						seekBar.setProgress( 0 );
						timeText = "0:00";
					}

					setCurrentTimeText( timeText );
					int duration = audioService.getDuration();
					timeText = "0:00";

					// A duration of -1 means none is known, so the total time shows 0:00.
					if( duration != -1 )
					{
						timeText = TimeFormatter.format( duration );
					}

					setTotalTimeText( timeText );

					// Starts the progress loop, which keeps reposting itself while the service
					// plays.
					if( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				// Only user drags seek, and only while the service plays this list. The time label
				// follows the drag in either case.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
					{
						if( fromUser && audioService != null )
						{
							if( isPlayingThisPlaylist() )
							{
								audioService.seekTo( progress );
							}

							setCurrentTimeText( formatTime( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar bar )
					{
						// nothing to do
					}

					@Override
					public void onStopTrackingTouch( SeekBar bar )
					{
						// nothing to do
					}
				} );

				// The buttons follow the service's playing state once the bar is set up.
				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
			{
				// With no service or another list playing, the bar is disabled and every label
				// returns to its empty state.
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				stopBlink();

				// Reset the list items
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Play and pause are shown alternately. Pause appears only when the flag is true and the
	 * service is playing this list.
	 */
	private void updatePlayPauseButtons( boolean isPlaying )
	{
		boolean showPauseBtn = isPlaying && isPlayingThisPlaylist();

		if( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if( playButton != null )
		{
			if( showPauseBtn )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if( pauseButton != null )
		{
			if( showPauseBtn )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Puts the bar and the time label back to zero. The bar is looked up again if onStop cleared
	 * it.
	 */
	private void resetSeekBar()
	{
		if( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}

		if( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}

		setCurrentTimeText( "0:00" );
	}

	private void startBlink()
	{
		if( blinker != null )
		{
			blinker.start();
		}
	}

	/**
	 * Redraws both mode icons from the resolved modes: stored preference first, then the list,
	 * then the service.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}

	/**
	 * Receives playback broadcasts from the service. Every action is ignored unless the service is
	 * playing this list, so playback of another list does not change this control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( !isPlayingThisPlaylist() )
			{
				return;
			}

			if( "syvito.swahiliradio.broadcast.STATE_CHANGED".equals( action ) )
			{
				// The state arrives as an enum name; valueOf throws on a null or unknown name.
				String stateText = intent.getStringExtra( "syvito.swahiliradio.extra.STATE" );
				intent.getIntExtra( "syvito.swahiliradio.extra.PLAYER_TYPE", 0 );
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateText );

				switch( state )
				{
				// While preparing, the title comes from the service and the pause button shows at
				// once, before playback actually starts.
				case Preparing:
					if( audioService != null )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}

					updatePlayPauseButtons( true );
					stopBlink();

					if( seekBar != null )
					{
						seekBar.setProgress( 0 );
					}

					setCurrentTimeText( "0:00" );
					break;

				// On stop, a real title is blanked, but the no_track text is left as it is.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons( false );
					stopBlink();

					if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( "" );
					}

					break;

				// On playing, updatePlaybackUi also sets the range and restarts the progress loop.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons( true );
					stopBlink();
					break;

				// On pause, play is shown and the current time starts blinking.
				case Paused:
					updatePlayPauseButtons( false );
					startBlink();
					break;

				default:
					break;
				}

				// Rows are redrawn after any state change so they reflect the current track's
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if( "syvito.swahiliradio.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if( seekBar != null )
				{
					int seekPos = intent.getIntExtra( "syvito.swahiliradio.extra.SEEK_POSITION", 0 );

					seekBar.setProgress( seekPos );
					setCurrentTimeText( formatTime( seekPos ) );
				}
			}
			else if( "syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// Empty text becomes no_track. While the service is stopped, a real title already
				// on screen makes the new text blank, the same as in the Stopped branch.
				String nowPlayingText = intent.getStringExtra( "syvito.swahiliradio.extra.NOW_PLAYING_TEXT" );

				if( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString( R.string.no_track );
				}
				else if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
				{
					if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle( nowPlayingText );
			}
			else if( "syvito.swahiliradio.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if( "syvito.swahiliradio.broadcast.ERROR".equals( action ) )
			{
				// An error message from the service replaces the title; a missing message changes
				// nothing.
				String msg = intent.getStringExtra( "syvito.swahiliradio.extra.ERROR_MESSAGE" );

				if( msg != null )
				{
					setTrackTitle( msg );
				}
			}
		}
	}

	/**
	 * Negative positions are ignored. Any other position plays that row through playTrackAt and
	 * logs a Play event.
	 */
	@Override
	public final void onItemClick( int position )
	{
		if( position < 0 )
		{
			return;
		}

		playTrackAt( position );
		getAnalyticsEventName();

		getActivityTitleForAnalytics();
		Analytics.logEvent( "Audio", "Play", "Audio55685" );
	}

	/**
	 * Before API 23 (M) there is no runtime check for writing system settings, so writing counts
	 * as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			canWriteSettings = Settings.System.canWrite( this );
		}

		return canWriteSettings;
	}

	/**
	 * The menu group encodes the action and the item id carries the row position, which
	 * onContextItemSelected reads back: 6 for info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateContextMenu(
			ContextMenu menu,
			int position
	)
	{
		if( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem audioItem = playlist.getItem( position );

			if( audioItem != null )
			{
				menu.setHeaderTitle( audioItem.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// The ringtone entry needs both the flag and a device whose telephony service reports
			// a phone type other than none.
			if( ringtoneAllowed && isOnCellular() )
			{
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}

			if( notificationAllowed )
			{
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}

			if( alarmAllowed )
			{
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}

			if( shareAllowed )
			{
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Dispatches on the menu group and uses the item id as the playlist position. Items with id
	 * -1, and groups the inner switch does not know, go to the superclass; every other group
	 * returns true.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		final int itemId = item.getItemId();

		if( itemId != -1 )
		{
			final int groupId = item.getGroupId();

			switch( groupId )
			{
			// Each sound group runs at once when system settings may be written. Otherwise it asks
			// for that permission first and resumes from onActivityResult with the stored values.
			case 1:

				if( ringtoneAllowed )
				{
					if( canWriteSettings() )
					{
						setTrackAsSound( 1, itemId );
					}
					else
					{
						requestWriteSettingsPermission( 1, itemId );
					}
				}

				break;

			case 2:

				if( notificationAllowed )
				{
					if( canWriteSettings() )
					{
						setTrackAsSound( 2, itemId );
					}
					else
					{
						requestWriteSettingsPermission( 2, itemId );
					}
				}

				break;

			case 3:

				if( alarmAllowed )
				{
					if( canWriteSettings() )
					{
						setTrackAsSound( 3, itemId );
					}
					else
					{
						requestWriteSettingsPermission( 3, itemId );
					}
				}

				break;

			// Share builds the text from the row's item. If the text is empty, the app name goes
			// into listening_to instead.
			case 4:
				if( shareAllowed )
				{
					Intent sendIntent = null;

					if( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( itemId );

						if( audioItem != null )
						{
							String text = buildListeningText( audioItem );

							if( text.length() == 0 )
							{
								text =
										getString(
												R.string.listening_to,
												AppTheme.getAppName( this, activityIndex ) );
							}

							sendIntent = new Intent( Intent.ACTION_SEND );
							sendIntent.setType( "text/plain" );
							sendIntent.putExtra( Intent.EXTRA_TEXT, text );
						}
						else
						{
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
							)
									.show()
							;
						}
					}
					else
					{
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						)
								.show()
						;
					}

					if( sendIntent != null )
					{
						startActivity( sendIntent );
					}
				}

				break;

			default:
				switch( groupId )
				{
				// Info stores the row's item and opens progress dialog 3. onPrepareDialog then
				// starts the lookup for pendingItem.
				case 6:
				{
					if( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( itemId );

						if( audioItem != null )
						{
							pendingItem = audioItem;
							showDialog( 3 );
						}
					}
				}

				break;

				case 11:
				{
					// Download the track, then play it
					if( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( itemId );

						// Only downloadable items that are not live streams are fetched.
						if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive() )
						{
							// The play intent is wrapped in a PendingIntent with a fresh request
							// code, so the cache service can start playback after the download. A
							// second PendingIntent with a load request for this list's file
							// travels in the PLAYLIST_LOAD_INTENT extra.
							int useRequestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String titleText = audioItem.title;
							Intent intent =
									new Intent(
											"syvito.swahiliradio.audio.action.PLAY",
											null,
											this,
											AudioService.class
									);

							intent.putExtra( "syvito.swahiliradio.extra.TRACK_INDEX", itemId );
							intent.putExtra( "syvito.swahiliradio.extra.PLAYER_TYPE", 0 );

							if( playlist != null )
							{
								intent.putExtra( "syvito.swahiliradio.extra.PLAYLIST_ID", playlist.id );
							}

							intent.putExtra( "syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Audio55685_PlaylistManager.getActionPrefix() );

							if( titleText != null && !titleText.isEmpty() )
							{
								intent.putExtra( "syvito.swahiliradio.extra.TITLE", titleText );
							}

							Intent loadIntent = Audio55685_PlaylistManager.createLoadIntent( this, "Audio55685_playlist.json" );

							intent.putExtra(
									"syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											RequestCodes.next(),
											loadIntent,
											0
									)
							);

							PendingIntent autoPlay =
									PendingIntent.getService(
											this,
											useRequestCode,
											intent,
											0
									);

							if( autoPlay != null )
							{
								// A bound cache service is called directly. Otherwise the download
								// is requested by intent, carrying the same URI and autoplay
								// PendingIntent as extras.
								if( audioCacheService != null )
								{
									audioCacheService.startDownload(
											audioItem.uri,
											false,
											true,
											autoPlay
									);
								}
								else
								{
									Intent startCaching =
											new Intent(
													"syvito.swahiliradio.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class
											);

									startCaching.putExtra( "syvito.swahiliradio.extra.FROM_URI", audioItem.uri );
									startCaching.putExtra( "syvito.swahiliradio.extra.AUTOPLAY", true );
									startCaching.putExtra( "syvito.swahiliradio.extra.AUTOPLAY_INTENT", autoPlay );
									startService( startCaching );
								}

								getAnalyticsEventName();

								getActivityTitleForAnalytics();
								Analytics.logEvent( "Audio", "Play", "Audio55685" );
							}
							else
							{
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG
								)
										.show();
							}
						}
					}
				}

				break;

				case 12:
				{
					// Download the track without playing it
					if( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( itemId );

						if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive() )
						{
							// Same choice as above between a direct call and an intent, with
							// autoplay off.
							if( audioCacheService == null )
							{
								Intent startCaching =
										new Intent(
												"syvito.swahiliradio.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class
										);

								startCaching.putExtra( "syvito.swahiliradio.extra.FROM_URI", audioItem.uri );
								startCaching.putExtra( "syvito.swahiliradio.extra.AUTOPLAY", false );
								startService( startCaching );
							}
							else
							{
								audioCacheService.downloadFile( audioItem.uri, false );
							}
						}
					}
				}

				break;

				case 13:
				{
					// Cancelling needs a bound cache service; without one, nothing happens.
					if( playlist != null && audioCacheService != null )
					{
						AudioItem audioItem = playlist.getItem( itemId );

						if( audioItem != null )
						{
							audioCacheService.cancelDownload( audioItem.uri );
						}
					}
				}

				break;

				// Groups 14 and 15 both play the row and log a Play event.
				case 14:
				case 15:
				{
					playTrackAt( itemId );
					getAnalyticsEventName();

					getActivityTitleForAnalytics();
					Analytics.logEvent( "Audio", "Play", "Audio55685" );
				}

				break;

				case 16:
				{
					// Pause (16) and stop (17) act only when the service is playing this list and
					// the row is its current track.
					if( audioService != null && playlist != null
							&& playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						Intent pauseIntent =
								new Intent(
										audioService.getPauseAction(),
										null,
										this,
										audioService.getClass()
								);

						startService( pauseIntent );
					}
				}

				break;

				case 17:
				{
					if( audioService != null && playlist != null
							&& playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						Intent stopIntent =
								new Intent(
										audioService.getStopAction(),
										null,
										this,
										audioService.getClass()
								);

						startService( stopIntent );
					}
				}

				break;

				case 18:
				{
					// Reset the saved play position of the track
					if( audioService != null && playlist != null )
					{
						boolean didChange = false;

						// For the current track, the player also seeks to 0. For any other row,
						// only the cached progress for its URI is cleared. Either change redraws
						// the rows.
						if( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );
							audioService.seekTo( 0 );

							if( audioCacheService != null )
							{
								audioCacheService.setProgress(
										playlist.getUri( itemId ),
										0
								);
							}

							didChange = true;
						}
						else if( audioCacheService != null )
						{
							audioCacheService.setProgress(
									playlist.getUri( itemId ),
									0
							);

							didChange = true;
						}

						if( didChange )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}

				break;

				case 19:
				{
					if( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( itemId );

						if( audioItem != null )
						{
							// Deletion goes through the bound cache service, or by intent when it
							// is not bound.
							if( audioCacheService == null )
							{
								Intent deleteFile =
										new Intent(
												"syvito.swahiliradio.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class
										);

								deleteFile.putExtra( "syvito.swahiliradio.extra.FROM_URI", audioItem.uri );
								startService( deleteFile );
							}
							else
							{
								audioCacheService.deleteFile( audioItem.uri );
							}
						}
					}
				}

				break;

				default:
					return super.onContextItemSelected( item );
				}

				break;
			}

			return true;
		}

		return super.onContextItemSelected( item );
	}

	/**
	 * Maps a RingtoneManager type to its display label. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName( int type )
	{
		int id;

		switch( type )
		{
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return getString( id );
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. A dismissal
	 * by back or an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener
	)
	{
		new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, clickListener )
				.setNegativeButton( android.R.string.cancel, clickListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * Stores the request, then asks the user to open this package's system write settings screen
	 * with request code 50, where onActivityResult resumes it. Declining or cancelling clears the
	 * stored values.
	 */
	private void requestWriteSettingsPermission( int requestType, int ringtoneType )
	{
		pendingRequestType = requestType;
		pendingRingtoneType = ringtoneType;

		showConfirmDialog(
				getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch( which )
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent gotoSettings = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							gotoSettings.setData( Uri.parse( "package:syvito.swahiliradio" ) );
							startActivityForResult( gotoSettings, 50 );
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingRequestType = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	/**
	 * Sets the row's sound once external storage write permission is held. Without it, the method
	 * asks for the permission, showing a rationale dialog first when the platform suggests one.
	 * The request type 1 to 3 is used as the request code, so onRequestPermissionsResult knows
	 * which sound to set.
	 */
	private void setTrackAsSound( int requestType, int ringtoneType )
	{
		pendingRequestType = requestType;
		pendingRingtoneType = ringtoneType;

		if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog(
						getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								switch( which )
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio55685.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestType
									);

									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								pendingRequestType = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType
				);
			}

			// Returns while the prompt is open. The pending values stay set for the result
			// callback.
			return;
		}

		// Types 1, 2 and 3 map to ringtone, notification and alarm; the second argument is passed
		// on as the playlist position. The pending values are cleared after this direct run.
		switch( requestType )
		{
		case 1:
			setRingtoneOfType( ringtoneType, RingtoneManager.TYPE_RINGTONE );
			break;

		case 2:
			setRingtoneOfType( ringtoneType, RingtoneManager.TYPE_NOTIFICATION );
			break;

		case 3:
			setRingtoneOfType( ringtoneType, RingtoneManager.TYPE_ALARM );
			break;

		default:
			break;
		}

		pendingRequestType = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Counts as cellular unless the telephony service reports PHONE_TYPE_NONE. A missing telephony
	 * service also counts as cellular.
	 */
	private boolean isOnCellular()
	{
		boolean onCellular = true;
		TelephonyManager manager =
				(TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

		if( manager != null )
		{
			if( manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
			{
				onCellular = false;
			}
		}

		return onCellular;
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( "syvito.swahiliradio.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if( "syvito.swahiliradio.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Checks storage, playlist, index and item type before starting SetRingtoneService with the
	 * item, the playlist folder and the ringtone type. Each failed check shows a toast instead.
	 * Live streams are refused, and the ringtone type is refused when isOnCellular is false.
	 */
	private void setRingtoneOfType( int position, int type )
	{
		if( isExternalStorageMounted() )
		{
			AudioItem item = null;

			if( playlist != null )
			{
				if( playlist.isValidIndex( position ) )
				{
					item = playlist.getItem( position );
				}

				if( item != null )
				{
					if( item.type.isLive() )
					{
						Toast.makeText(
								Audio55685.this,
								getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ),
								Toast.LENGTH_LONG
						)
								.show();
					}
					else
					{
						boolean onCellular = isOnCellular();

						if( !onCellular && type == RingtoneManager.TYPE_RINGTONE )
						{
							Toast.makeText(
									Audio55685.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG
							)
									.show();
						}
						else
						{
							Intent intent = new Intent( Audio55685.this, SetRingtoneService.class );

							intent.putExtra( "syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", type );
							startService( intent );
						}
					}
				}
				else
				{
					Toast.makeText(
							Audio55685.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					)
							.show();
				}
			}
			else
			{
				Toast.makeText(
						Audio55685.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				)
						.show();
			}
		}
		else
		{
			Toast.makeText(
					Audio55685.this,
					getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ),
					Toast.LENGTH_LONG
			)
					.show();
		}
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced on each call. Null or empty
	 * messages show nothing.
	 */
	private void showToast( String message )
	{
		if( message != null && message.length() > 0 )
		{
			if( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * Fills the dialog fields for a live stream. With info, the title gains the current song after
	 * a blank line, and the status text lists online state, listeners, peak, maximum and bitrate,
	 * one per line. Without info, only the item title and description are used. Artist, album and
	 * year are cleared in both cases.
	 */
	private void applyShoutcastInfo( AudioItem audioItem, TrackInfo info )
	{
		String shoutcastText;

		if( info != null && info != TrackInfo.empty() )
		{
			String property = System.getProperty( "line.separator" );

			// For example, item title "Radio" and song "Tune" give "Radio", two line separators,
			// then "Tune". An empty song title leaves just "Radio".
			trackInfoTitle =
					info.getSongTitle().length() > 0
							? audioItem.title + property + property + info.getSongTitle()
							: audioItem.title;

			shoutcastText =
					new StringBuilder()
							.append( getString( info.online != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline ) )
							.append( property )
							.append( getString( R.string.metadata_current_listeners,
									Integer.valueOf( info.currentListeners ), Integer.valueOf( info.uniqueListeners ) ) )
							.append( property )
							.append( getString( R.string.metadata_peak_listeners,
									Integer.valueOf( info.peakListeners ) ) )
							.append( property )
							.append( getString( R.string.metadata_max_listeners,
									Integer.valueOf( info.maxListeners ) ) )
							.append( property )
							.append( getString( R.string.metadata_bitrate, Integer.valueOf( info.bitrate ) ) )
							.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the lookup state, then, on the handler's thread, swaps progress dialog 3 for info
	 * dialog 2. Posting lets a background callback call this method.
	 */
	void showShoutcastInfo( final AudioItem audioItem, final TrackInfo info )
	{
		trackInfoTask = null;
		pendingItem = null;

		if( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog( 3 );
					applyShoutcastInfo( audioItem, info );
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog( 2 );
					differsFromLastBadHtml( audioItem.uri );
				}
			} );
		}
	}

	/**
	 * Ends the lookup once its result is in.
	 */
	static void finishTrackInfoLookup( Audio55685 owner )
	{
		owner.trackInfoTask = null;
		owner.pendingItem = null;
	}

	/**
	 * The info dialog shows new fields from their top.
	 */
	static void applyTrackInfo( Audio55685 owner )
	{
		owner.trackInfoScrollY = 0;
	}

	/**
	 * The menu is rebuilt for the info now shown.
	 */
	static void refreshTrackInfoState( Audio55685 owner )
	{
		owner.invalidateOptionsMenu();
	}

	/**
	 * Hands a newly loaded list to the service while keeping the service's current track. If the
	 * service holds a different list object that matches the new one, the current index is carried
	 * over. It is kept when the service list's item there is the one playing; otherwise the
	 * playing item is looked up in the new list by item, then by URI. A service list that does not
	 * match leaves the service untouched.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if( servicePlaylist != null )
			{
				Playlist.prepare();

				// The audio service list may be ahead of ours
				if( !servicePlaylist.equals( (Object) playlist ) )
				{
					if( !servicePlaylist.matches( newPlaylist ) )
					{
						return;
					}

					int currentTrack = servicePlaylist.getCurrentIndex();

					if( currentTrack == -1
							|| !AudioItem.areSame(
							servicePlaylist.getItem( currentTrack ),
							audioService.getCurrentItem()
					)
					)
					{
						AudioItem audioItem = audioService.getCurrentItem();

						if( audioItem != null )
						{
							currentTrack = newPlaylist.indexOf( audioItem );

							if( currentTrack == -1 )
							{
								currentTrack = newPlaylist.indexOfUri( audioItem.uri );
							}
						}
						else
						{
							currentTrack = -1;
						}
					}

					if( newPlaylist.isValidIndex( currentTrack ) )
					{
						newPlaylist.setCurrentIndex( currentTrack );
					}
				}

				// The new list inherits the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// This is also reached when the service had no list, so in that case it simply
			// receives the new one.
			audioService.setPlaylist( newPlaylist );
			audioService.startIndex = 0;
		}
	}

	/**
	 * Background pass that reconciles cache records with the files on disk and with the playing
	 * track. It returns whether any record changed, so onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio55685 owner;

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected Object doInBackground( Object[] params )
		{
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;

			if( ownerPlaylist != null && owner.audioCacheService != null )
			{
				// Cached files count only while the network policy allows using the cache, and
				// queued downloads start only while it allows downloading.
				boolean useCacheUri = NetworkPolicy.isCacheAllowed();
				boolean canDownload = NetworkPolicy.isDownloadAllowed();

				if( owner.audioService != null )
				{
					boolean isThisPlaylist = owner.playlist.matches( owner.audioService.getPlaylist() );
					AudioItem playingItem = ( isThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty() );
					int trackCount = owner.playlist.size();

					// The loop ends early once the task is cancelled, as onStop does.
					for( int i = 0; i < trackCount && !isCancelled(); ++i )
					{
						AudioItem item = owner.playlist.getItem( i );

						if( item != null )
						{
							String key = item.uri;
							boolean isPlayingItem = item.isSameAs( playingItem );

							if( owner.audioCacheService.hasItem( key ) )
							{
								CacheItem info = owner.audioCacheService.getItem( key );

								if( info.downloaded )
								{
									// The track was downloaded at some point
									if( !( useCacheUri && owner.isCachedFileAvailable( info.fileName ) ) )
									{
										owner.audioCacheService.setItemDownloaded( key, false );
										changed = true;
									}
								}
								else if( info.state == CacheItem.CacheState.DOWNLOADED )
								{
									if( useCacheUri && owner.isCachedFileAvailable( info.fileName ) )
									{
										owner.audioCacheService.setItemDownloaded( key, true );
									}
									else
									{
										owner.audioCacheService.setItemStatus( key, CacheItem.CacheState.NONE );
									}

									changed = true;
								}

								CacheItem.CacheState status = info.state;

								// A queued item starts downloading only when downloads are allowed
								// and the item is downloadable and not live.
								if( canDownload && status == CacheItem.CacheState.QUEUED )
								{
									if( item.isDownloadable() && !item.type.isLive() )
									{
										owner.audioCacheService.downloadFile( item.uri, false );
									}
								}
								else if( ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING )
										&& ( !isThisPlaylist || !isPlayingItem ) )
								{
									// Whoever was playing is no longer -- flag them stopped
									owner.audioCacheService.setItemStatus( key, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}

							// The playing row gets STREAMING or PLAYING while the service plays,
							// or PAUSED while it is paused. Any other service state leaves the
							// row's record as it is, through continue.
							if( isThisPlaylist && isPlayingItem )
							{
								CacheItem.CacheState useState;

								if( owner.audioService.isPlaying() )
								{
									if( owner.audioService.isStreaming() )
									{
										useState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										useState = CacheItem.CacheState.PLAYING;
									}
								}
								else if( owner.audioService.isPaused() )
								{
									useState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}

								owner.audioCacheService.setItemStatus( key, useState );
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the playback service, only the downloaded flags and the DOWNLOADED
					// states are reconciled; rows with nothing to fix are skipped through
					// continue.
					int trackCount = owner.playlist.size();

					for( int i = 0; i < trackCount && !isCancelled(); ++i )
					{
						AudioItem item = owner.playlist.getItem( i );

						if( item != null )
						{
							String key = item.uri;

							if( owner.audioCacheService.hasItem( key ) )
							{
								CacheItem info = owner.audioCacheService.getItem( key );

								if( info.downloaded )
								{
									if( useCacheUri && owner.isCachedFileAvailable( info.fileName ) )
									{
										continue;
									}

									owner.audioCacheService.setItemDownloaded( key, false );
								}
								else
								{
									if( info.state != CacheItem.CacheState.DOWNLOADED )
									{
										continue;
									}

									if( useCacheUri && owner.isCachedFileAvailable( info.fileName ) )
									{
										owner.audioCacheService.setItemDownloaded( key, true );
									}
									else
									{
										owner.audioCacheService.setItemStatus( key, CacheItem.CacheState.NONE );
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if( owner.playlist != null )
			{
				AudioCacheService service = owner.audioCacheService;
			}

			return changed;
		}

		/**
		 * Redraws the rows only when the task was not cancelled and something changed.
		 */
		@Override
		protected void onPostExecute( Object result )
		{
			Boolean changed = (Boolean) result;

			if( !isCancelled() && changed && owner.recyclerView != null )
			{
				RecyclerView.Adapter adaptor = owner.recyclerView.getAdapter();

				if( adaptor != null )
				{
					adaptor.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Dialog 2 shows track info in a freshly inflated view kept in trackInfoView. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the lookup task. Other ids go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;

		switch( id )
		{
		case 2:
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			dialog =
					new AlertDialog.Builder( this )
							.setTitle( R.string.track_info )
							.setView( trackInfoView )
							.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick( DialogInterface dialogInterface, int which )
								{
									// Closing by OK or by cancel clears the flag, so the dialog is
									// not restored after a rotation.
									trackInfoShowing = false;
								}
							} )
							.setOnCancelListener( new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel( DialogInterface dialogInterface )
								{
									trackInfoShowing = false;
								}
							} )
							.create();
			break;

		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog( this );
			dialog = progressDialog;
			progressDialog.setMessage( getString( R.string.getting_track_info ) );
			progressDialog.setIndeterminate( true );
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel( DialogInterface dialogInterface )
				{
					// Cancelling while a task runs also removes the dialog, so the next request
					// recreates it.
					if( trackInfoTask != null )
					{
						trackInfoTask.cancel( true );
						trackInfoTask = null;
						pendingItem = null;
						removeDialog( 3 );
					}
				}
			} );
			break;
		}

		default:
			dialog = super.onCreateDialog( id );
			break;
		}

		return dialog;
	}

	/**
	 * For dialog 2, each section is shown only when its text is non-empty. For dialog 3, the
	 * lookup matching the pending item starts: remote status for live streams, tags from an asset
	 * file for assets, and tags from the URI otherwise.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		if( id == 2 )
		{
			if( trackInfoShowing && trackInfoView != null )
			{
				TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );

				if( titleText != null )
				{
					// An empty or missing title shows track_has_no_title instead.
					titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString( R.string.track_has_no_title ) );
				}

				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );

				// A section's heading, divider line and text are shown or hidden together; the
				// album, year, status and description sections below follow the same pattern.
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if( artistHeading != null )
					{
						artistHeading.setVisibility( View.VISIBLE );
					}

					if( artistLine != null )
					{
						artistLine.setVisibility( View.VISIBLE );
					}

					if( artistText != null )
					{
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( artistHeading != null )
					{
						artistHeading.setVisibility( View.GONE );
					}

					if( artistLine != null )
					{
						artistLine.setVisibility( View.GONE );
					}

					if( artistText != null )
					{
						artistText.setVisibility( View.GONE );
					}
				}

				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );

				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if( albumHeading != null )
					{
						albumHeading.setVisibility( View.VISIBLE );
					}

					if( albumLine != null )
					{
						albumLine.setVisibility( View.VISIBLE );
					}

					if( albumText != null )
					{
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( albumHeading != null )
					{
						albumHeading.setVisibility( View.GONE );
					}

					if( albumLine != null )
					{
						albumLine.setVisibility( View.GONE );
					}

					if( albumText != null )
					{
						albumText.setVisibility( View.GONE );
					}
				}

				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );

				if( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if( yearHeading != null )
					{
						yearHeading.setVisibility( View.VISIBLE );
					}

					if( yearLine != null )
					{
						yearLine.setVisibility( View.VISIBLE );
					}

					if( yearText != null )
					{
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( yearHeading != null )
					{
						yearHeading.setVisibility( View.GONE );
					}

					if( yearLine != null )
					{
						yearLine.setVisibility( View.GONE );
					}

					if( yearText != null )
					{
						yearText.setVisibility( View.GONE );
					}
				}

				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if( shoutcastHeading != null )
					{
						shoutcastHeading.setVisibility( View.VISIBLE );
					}

					if( shoutcastLine != null )
					{
						shoutcastLine.setVisibility( View.VISIBLE );
					}

					if( shoutcastText != null )
					{
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( shoutcastHeading != null )
					{
						shoutcastHeading.setVisibility( View.GONE );
					}

					if( shoutcastLine != null )
					{
						shoutcastLine.setVisibility( View.GONE );
					}

					if( shoutcastText != null )
					{
						shoutcastText.setVisibility( View.GONE );
					}
				}

				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );

				if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if( descriptionHeading != null )
					{
						descriptionHeading.setVisibility( View.VISIBLE );
					}

					if( descriptionLine != null )
					{
						descriptionLine.setVisibility( View.VISIBLE );
					}

					if( descriptionText != null )
					{
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );

						if( scrollView != null )
						{
							// Restore the scroll position saved with the instance state
							scrollView.post( new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if( descriptionHeading != null )
					{
						descriptionHeading.setVisibility( View.GONE );
					}

					if( descriptionLine != null )
					{
						descriptionLine.setVisibility( View.GONE );
					}

					if( descriptionText != null )
					{
						descriptionText.setVisibility( View.GONE );
					}
				}
			}
		}
		else if( id == 3 )
		{
			final AudioItem audioItem = pendingItem;

			if( audioItem != null )
			{
				if( audioItem.type.isLive() )
				{
					// Live streams get their info from the server status page
					if( differsFromLastBadHtml( audioItem.uri ) )
					{
						pendingItem = audioItem;
						RemoteInfoTask shoutcastTask = new RemoteInfoTask( new TrackInfoTask.Callback()
						{
							@Override
							public void onTrackInfoReady( TrackInfo info )
							{
								showShoutcastInfo( audioItem, info );
							}
						} );

						trackInfoTask = shoutcastTask;
						// The callback runs showShoutcastInfo, which posts the dialog swap to the
						// handler.
						shoutcastTask.execute( new String[]{ audioItem.uri } );
						return;
					}

					showShoutcastInfo( audioItem, TrackInfo.empty() );
					return;
				}

				pendingItem = audioItem;
				// One listener serves both tag tasks. It swaps the progress dialog for the info
				// dialog and clears the lookup state.
				InfoCallback tagListener = new InfoCallback()
				{
					@Override
					public void onTrackDetails( TrackDetails details )
					{
						// The tags arrive as one object. When none could be read, every field is null.
						TrackDetails tags = ( details != null ? details : new TrackDetails() );
						onTrackInfo( tags.title, tags.artist, tags.album, tags.year );
					}

					public void onTrackInfo( String title, String artist, String album, String year )
					{
						removeDialog( 3 );
						trackInfoTitle = title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						trackInfoTask = null;
						pendingItem = null;
						trackInfoShowing = true;
						showDialog( 2 );
					}
				};

				// Asset paths are prefixed with the playlist folder when it is set. For example,
				// folder "music" and file "a.mp3" give "music/a.mp3".
				if( audioItem.isAsset() )
				{
					AssetInfoTask assetTask = new AssetInfoTask( tagListener );
					trackInfoTask = assetTask;

					try
					{
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
						assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
						return;
					}
					catch( IOException e )
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;

						if( handler != null )
						{
							handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog( 3 );
								}
							} );
						}

						return;
					}
				}

				UrlInfoTask urlTask = new UrlInfoTask( tagListener );
				trackInfoTask = urlTask;
				urlTask.execute( new String[]{ audioItem.uri } );
				return;
			}

			// With no pending item, the progress dialog is removed through a posted runnable,
			// after the current prepare call returns.
			if( handler != null )
			{
				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( 3 );
					}
				} );
			}
		}
	}

	/**
	 * Removes the share item unless showShareAction is set, and the refresh item unless
	 * needRefresh is set. A spin requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if( showShareAction )
		{
			MenuItem shareItem = menu.findItem( R.id.share );

			if( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		if( needRefresh )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );

			if( refreshSpinning )
			{
				startRefreshSpin();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	/**
	 * Puts a progress view in the refresh item. Without the item, it only records the request for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpin()
	{
		if( refreshMenuItem != null )
		{
			MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Removes the progress view and clears any request that was still waiting for the menu item.
	 */
	private void stopRefreshSpin()
	{
		if( refreshMenuItem != null )
		{
			MenuItemCompat.setActionView( refreshMenuItem, (View) null );
		}

		refreshSpinning = false;
	}

	/**
	 * Checks the submenu entries that match the resolved shuffle and repeat modes. Any shuffle
	 * mode other than SEQUENTIAL checks "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		SubMenu shuffleMenu;
		MenuItem shuffleModeMenuItem = menu.findItem( R.id.shuffle_mode );

		if( shuffleModeMenuItem != null )
		{
			shuffleMenu = shuffleModeMenuItem.getSubMenu();

			if( shuffleMenu != null )
			{
				MenuItem modeItem;
				int modeItemId;
				Playlist.ShuffleMode sm = getShuffleMode();

				switch( sm )
				{
				case SEQUENTIAL:
					modeItemId = R.id.shuffle_mode_off;
					break;
				default:
					modeItemId = R.id.shuffle_mode_on;
					break;
				}

				modeItem = shuffleMenu.findItem( modeItemId );

				if( modeItem != null )
				{
					modeItem.setChecked( true );
				}
			}
		}

		SubMenu repeatMenu;
		MenuItem repeatModeMenuItem = menu.findItem( R.id.repeat_mode );

		if( repeatModeMenuItem != null )
		{
			repeatMenu = repeatModeMenuItem.getSubMenu();

			if( repeatMenu != null )
			{
				MenuItem modeItem;
				int modeItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode rm = getRepeatMode();

				switch( rm )
				{
				case ONE_TRACK:
					modeItemId = R.id.repeat_mode_single;
					break;
				case OFF:
					modeItemId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					modeItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				modeItem = repeatMenu.findItem( modeItemId );

				if( modeItem != null )
				{
					modeItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Gives the playlist manager a list built from the same path and modes, then asks it to expand
	 * the four resource arrays and save the result to Audio55685_playlist.json. The answer arrives
	 * at PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent =
				new Intent(
						"syvito.swahiliradio.Audio55685.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio55685_PlaylistManager.class
				);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Audio55685/playlist_24";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio55685_PlaylistManager.setCurrentPlaylist( expander.build() );

		expandIntent.putExtra(
				"syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio55685_track_files
		);

		expandIntent.putExtra(
				"syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio55685_track_titles
		);

		expandIntent.putExtra(
				"syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio55685_track_descriptions
		);

		expandIntent.putExtra(
				"syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio55685_track_types
		);

		expandIntent.putExtra(
				"syvito.swahiliradio.PlaylistManager.extra.FILENAME",
				"Audio55685_playlist.json"
		);

		expandIntent.putExtra(
				"syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);

		startService( expandIntent );
		startRefreshSpin();
	}

	/**
	 * msg stays null for the mode items, so mode changes made from the menu show no toast, unlike
	 * those from the indicator buttons. The shuffle items leave processed false, so the superclass
	 * also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean processed = false;

		String msg = null;

		switch( item.getItemId() )
		{
		case R.id.shuffle_mode_on:
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, msg );
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, msg );
			break;

		case R.id.repeat_mode_off:
			if( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.OFF, msg );
				processed = true;
			}

			break;

		case R.id.repeat_mode_single:
			if( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, msg );
				processed = true;
			}

			break;

		// The list position is saved first, so restoreListPosition can return to it when the
		// expanded list arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();

			getActivityTitleForAnalytics();

			Analytics.logEvent(
					"Audio",
					"Refresh",
					"Audio55685"
			);

			processed = true;
			break;

		case R.id.repeat_mode_all:
			if( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, msg );
				processed = true;
			}

			break;

		case R.id.goto_current_track:
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			processed = true;
			break;

		// With a current track in the service, the text is its now-playing text in listening_to,
		// plus any shareable URI. Otherwise the playlist's current item goes through
		// buildListeningText. An empty result falls back to the app name.
		case R.id.share:

			msg = "";

			if( audioService != null && audioService.hasTrack() )
			{
				String title = audioService.getNowPlayingText();

				if( title != null && title.length() > 0 )
				{
					if( title.equals( getString( R.string.no_track ) ) )
					{
						title = "";
					}
					else
					{
						title = getString( R.string.listening_to, title );
					}
				}
				else
				{
					title = "";
				}

				AudioItem audioItem = audioService.getCurrentItem();

				if( audioItem != null && audioItem.hasShareableUri() )
				{
					if( title.length() > 0 )
					{
						title += " ";
					}

					title += audioItem.uri;
				}

				msg = title;
			}
			else
			{
				if( playlist != null )
				{
					int idx = playlist.getCurrentIndex();

					// NO_POSITION is -1, the value getCurrentIndex has when no track is selected.
					if( idx != RecyclerView.NO_POSITION )
					{
						msg = buildListeningText( playlist.getCurrentItem() );
					}
				}
			}

			String text = msg;

			if( text.length() == 0 )
			{
				text =
						getString(
								R.string.listening_to,
								AppTheme.getAppName( this, activityIndex ) );
			}

			Intent sendIntent = new Intent( Intent.ACTION_SEND );
			sendIntent.setType( "text/plain" );
			sendIntent.putExtra( Intent.EXTRA_TEXT, text );

			startActivity( sendIntent );
			processed = true;
			break;

		case R.id.stop:
			if( audioService != null )
			{
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
				);

				startService( stopIntent );
			}

			processed = true;
			break;

		default:
			break;
		}

		return processed || super.onOptionsItemSelected( item );
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named preferences file; the list position uses
		// getPreferences instead.
		return getSharedPreferences( "syvito.swahiliradio.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * Publishes the current list to the playlist manager before starting it, then asks it to save
	 * to Audio55685_playlist.json.
	 */
	private void savePlaylist()
	{
		Intent saveIntent =
				new Intent(
						"syvito.swahiliradio.Audio55685.PlaylistManager.action.SAVE",
						null,
						Audio55685.this,
						Audio55685_PlaylistManager.class
				);

		saveIntent.putExtra(
				"syvito.swahiliradio.PlaylistManager.extra.FILENAME",
				"Audio55685_playlist.json"
		);

		Audio55685_PlaylistManager.setCurrentPlaylist( playlist );

		startService( saveIntent );
	}

	/**
	 * Falls back to OFF when nothing is stored. valueOf throws if a stored name is not a
	 * RepeatMode.
	 */
	private Playlist.RepeatMode loadStoredRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if( prefs != null )
		{
			String name = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			mode = Playlist.RepeatMode.valueOf( name );
		}

		return mode;
	}

	/**
	 * Resolution order: stored preference, then the list's mode, then the service's mode, then
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadStoredRepeatMode();

		if( mode == null )
		{
			if( playlist != null )
			{
				mode = playlist.repeatMode;
			}
			else if( audioService != null )
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				// By default, repeat mode is off
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * OFF uses the secondary tint with the plain icon, ONE_TRACK the accent tint with the
	 * repeat-one icon, and ALL_TRACKS the accent tint with the plain icon. The SRC_IN filter at
	 * the end is applied in every case.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode )
	{
		ImageView button = (ImageView) findViewById( R.id.indicator_repeat );

		if( button != null )
		{
			int tintColor;

			switch( mode )
			{
			case OFF:
				tintColor = secondaryColor;
				button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				break;

			case ONE_TRACK:
				tintColor = accentColor;
				button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );

				break;

			case ALL_TRACKS:
				tintColor = accentColor;
				button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				button.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );

				break;

			default:
				tintColor = secondaryColor;
				button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				break;
			}

			button.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Applies the mode to the service and the list, redraws the icon and stores the name with
	 * commit, which writes synchronously. The toast appears only for a non-empty message.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String msg )
	{
		if( audioService != null )
		{
			audioService.setRepeatMode( mode );
		}

		if( playlist != null )
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator( mode );

		SharedPreferences prefs = getPrefs();

		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if( msg != null && msg.length() > 0 )
		{
			showToast( msg );
		}
	}

	/**
	 * Falls back to SEQUENTIAL when nothing is stored. valueOf throws if a stored name is not a
	 * ShuffleMode.
	 */
	private Playlist.ShuffleMode loadStoredShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if( prefs != null )
		{
			String name = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			mode = Playlist.ShuffleMode.valueOf( name );
		}

		return mode;
	}

	/**
	 * Same resolution order as getRepeatMode, ending with SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadStoredShuffleMode();

		if( mode == null )
		{
			if( playlist != null )
			{
				mode = playlist.shuffleMode;
			}
			else if( audioService != null )
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				// By default, shuffle mode is off
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * SHUFFLE uses the accent tint and SEQUENTIAL the secondary tint; the SRC_IN filter is applied
	 * at the end.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode mode )
	{
		ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle );

		if( button != null )
		{
			int tintColor;

			switch( mode )
			{
			case SHUFFLE:
				tintColor = accentColor;
				break;

			case SEQUENTIAL:
				tintColor = secondaryColor;
				button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				break;

			default:
				tintColor = secondaryColor;
				button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				break;
			}

			button.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
	}

	private void setShuffleMode( Playlist.ShuffleMode mode, String msg )
	{
		if( playlist != null )
		{
			playlist.shuffleMode = mode;

			// If we are turning on shuffle for this list, stir it up now

			if( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		// The service's list gets the same mode, so both lists follow the choice.
		Playlist shufflePlaylist = ( audioService != null ? audioService.getPlaylist() : null );

		if( shufflePlaylist != null )
		{
			shufflePlaylist.shuffleMode = mode;

			if( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				// Shuffle the service list unless it holds the same items in the same order as ours
				boolean sameList = (playlist != null ? shufflePlaylist.hasSameOrder( playlist ) : false);

				if( !sameList )
				{
					shufflePlaylist.shuffle();
				}
			}
		}

		// The icon is redrawn and the mode stored before the optional toast, as in setRepeatMode.
		updateShuffleIndicator( mode );

		SharedPreferences prefs = getPrefs();

		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if( msg != null && msg.length() > 0 )
		{
			showToast( msg );
		}
	}

	/**
	 * Selects the row in our list. Then, if the adapter has an item there and the service is
	 * bound, it hands the list to the service and sends play with that index. If the binding has
	 * dropped, it rebinds with the same intent; otherwise the controls refresh at once.
	 */
	private void playTrackAt( int position )
	{
		if( playlist != null )
		{
			playlist.setCurrentIndex( position );
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// A null adapter item or an unbound service means no play intent is sent, although the
		// selection above has already moved.
		AudioItem audioItem = ( adapter != null ? (AudioItem) adapter.getItem( position ) : null );

		if( audioItem != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoPlay( false );

			Intent playIntent =
					new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);

			playIntent.putExtra(
					"syvito.swahiliradio.extra.TRACK_INDEX",
					position
			);

			startService( playIntent );
			// Clearing the cached title view makes updatePlaybackUi take the title from the
			// service.
			trackTitleView = null;

			if( !serviceConnected )
			{
				bindingPending = true;
				bindService( playIntent, audioConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private void setTotalTimeText( String timeText )
	{
		if( totalTimeView == null )
		{
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}

		if( totalTimeView != null )
		{
			totalTimeView.setText( timeText );
		}
	}

	private void setCurrentTimeText( String timeText )
	{
		if( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}

		if( currentTimeView != null )
		{
			currentTimeView.setText( timeText );
		}
	}

	/**
	 * The time label is left visible after the blink stops, because the blink may have ended in
	 * its hidden phase.
	 */
	private void stopBlink()
	{
		if( blinker != null && currentTimeView != null )
		{
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * statusText is kept even when the view is missing, so onSaveInstanceState can still save it.
	 */
	private void setTrackTitle( String title )
	{
		statusText = title;

		if( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}

		if( trackTitleView != null )
		{
			trackTitleView.setText( title );
		}
	}

	/**
	 * Saves the list scroll position each time the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * With -1, the accent becomes the toolbar theme's primary color, or keeps its current value
	 * when the theme is missing; otherwise the given color becomes the accent. The secondary color
	 * is derived from the toolbar theme and the accent, and falls back to the accent. The accent
	 * then tints the transport buttons, the title and the times, and the secondary color tints
	 * shuffle and repeat.
	 */
	private void applyThemeColors( int swatchColor )
	{
		if( swatchColor == -1 )
		{
			int toolbarThemeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );

			if( toolbarThemeResId != 0 )
			{
				swatchColor = ThemeUtils.getPrimaryColor( ThemeUtils.resolveTheme( this, toolbarThemeResId ) );
				accentColor = swatchColor;
			}
		}
		else
		{
			accentColor = swatchColor;
		}

		secondaryColor = accentColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );

		if( toolbarThemeResId != 0 )
		{
			secondaryColor =
					ThemeUtils.getSecondaryColor(
							ThemeUtils.resolveTheme( this, toolbarThemeResId ),
							accentColor
					);
		}

		ImageView playButton = (ImageView) findViewById( R.id.play );

		if( playButton != null )
		{
			playButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView pauseButton = (ImageView) findViewById( R.id.pause );

		if( pauseButton != null )
		{
			pauseButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		TextView trackTitle = (TextView) findViewById( R.id.track_title );

		if( trackTitle != null )
		{
			trackTitle.setTextColor( accentColor );
		}

		TextView currentTime = (TextView) findViewById( R.id.time_current );

		if( currentTime != null )
		{
			currentTime.setTextColor( accentColor );
		}

		ImageView prevButton = (ImageView) findViewById( R.id.prev );

		if( prevButton != null )
		{
			prevButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView nextButton = (ImageView) findViewById( R.id.next );

		if( nextButton != null )
		{
			nextButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView shuffleButton = (ImageView) findViewById( R.id.indicator_shuffle );

		if( shuffleButton != null )
		{
			shuffleButton.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );

		if( repeatButton != null )
		{
			repeatButton.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}

		TextView totalTime = (TextView) findViewById( R.id.time_total );

		if( totalTime != null )
		{
			totalTime.setTextColor( accentColor );
		}
	}

	/**
	 * Request 50 returns from the write settings screen. If writing is now allowed and a request
	 * is pending, it resumes with the stored values; otherwise the request is dropped. Every
	 * request code also reaches the superclass.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		switch( requestCode )
		{
		case 50:
			if( canWriteSettings() )
			{
				if( pendingRequestType != -1 )
				{
					if( pendingRingtoneType != -1 )
					{
						setTrackAsSound( pendingRequestType, pendingRingtoneType );
					}
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingRingtoneType = -1;
			}

			break;
		default:
			break;
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Codes 1 to 3 are the request types used by setTrackAsSound; when granted, they set the
	 * stored position's sound. Other codes go to the superclass. The pending values are cleared
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch( requestCode )
		{
		case 1:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtoneOfType( pendingRingtoneType, RingtoneManager.TYPE_RINGTONE );
			}

			break;

		case 2:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtoneOfType( pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION );
			}

			break;

		case 3:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtoneOfType( pendingRingtoneType, RingtoneManager.TYPE_ALARM );
			}

			break;

		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}

		pendingRequestType = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state that onCreate reads back, under the same keys.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onSaveInstanceState( savedInstanceState );

		if( pendingItem != null )
		{
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
		}

		savedInstanceState.putString( "LastBad7Html", lastBadHtml );

		savedInstanceState.putBoolean( "ShowingTrackInfo", trackInfoShowing );

		// The scroll offset is read and saved only while the info dialog is up.
		if( trackInfoShowing && trackInfoView != null )
		{
			View sv = trackInfoView.findViewById( R.id.scrollview );

			if( sv != null )
			{
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

		savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefresh );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		savedInstanceState.putString( "StatusText", statusText );
	}

	/**
	 * Binds the playback service unless it is already bound or binding. Then it registers the
	 * three local receivers, which are created afresh after each onStop, and refreshes the
	 * controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The play mode preference is read on every start.
		playerType = PodcastPreferences.getPlayMode( this );

		if( !serviceConnected && !bindingPending )
		{
			// Start player service so it can play in background after this activity is destroyed
			bindingPending = true;
			Intent playIntent =
					new Intent(
							"syvito.swahiliradio.audio.action.START",
							null,
							this,
							AudioService.class
					);

			playIntent.putExtra(
					"syvito.swahiliradio.extra.PLAYER_TYPE",
					0
			);

			bindService( playIntent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		if( audioServiceReceiver == null )
		{
			// The service's broadcast actions; each one matches a branch in AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter( "syvito.swahiliradio.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "syvito.swahiliradio.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "syvito.swahiliradio.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "syvito.swahiliradio.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();

			if( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver(
						audioServiceReceiver,
						intentFilter
				);
			}
		}

		if( setRingtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "syvito.swahiliradio.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "syvito.swahiliradio.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();

			if( setRingtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver,
						intentFilter
				);
			}
		}

		if( playlistManagerReceiver == null )
		{
			// The playlist manager's result actions, handled by PlaylistManagerReceiver.
			IntentFilter intentFilter = new IntentFilter( "syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver,
						intentFilter
				);
			}
		}

		// The service may not be bound yet at this point; the connection callback refreshes the
		// controls again.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable list unless the manager is already saving or
	 * expanding, cancels the cache pass, unbinds, unregisters the receivers and drops the cached
	 * views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if( playlistExpandable )
		{
			if( !Audio55685_PlaylistManager.isSavingOrExpanding( this ) )
			{
				savePlaylist();
			}
		}

		if( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		if( serviceConnected )
		{
			unbindService( audioConnection );
			serviceConnected = false;
			bindingPending = false;
		}

		if( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	/**
	 * Cancels any running info lookup and drops the references to the pending item and the service
	 * before destruction.
	 */
	@Override
	public void onDestroy()
	{
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * When returning to an expandable list, an EXPANDED status triggers a new expansion, and a
	 * SAVED status reloads the file if it is older than 24 hours.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if( playlistExpandable )
		{
			AdManager.refresh();

			PlaylistStatus status = Audio55685_PlaylistManager.getStatus( this );

			if( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if( status == PlaylistStatus.SAVED )
			{
				loadPlaylistIfStale( 86400000L );
			}
		}
	}

	/**
	 * A swatch color other than -1 paints the control bar. The text color becomes the accent, and
	 * -1 there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int actionBarLight, int toolbarTextDark )
	{
		if( actionBarLight != -1 )
		{
			toolbarSwatchColor = actionBarLight;
			LinearLayout ll = (LinearLayout) findViewById( R.id.music_controls );

			if( ll != null )
			{
				ll.setBackgroundColor( toolbarSwatchColor );
			}
		}

		applyThemeColors( toolbarTextDark );
	}

	/**
	 * Asks the playlist manager to load Audio55685_playlist.json no older than the given age in
	 * milliseconds. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an
	 * expansion.
	 */
	private void loadPlaylistIfStale( long staleAgeMilleSects )
	{
		Intent loadIntent =
				new Intent(
						"syvito.swahiliradio.Audio55685.PlaylistManager.action.LOAD",
						null,
						this,
						Audio55685_PlaylistManager.class
				);

		loadIntent.putExtra(
				"syvito.swahiliradio.PlaylistManager.extra.FILENAME",
				"Audio55685_playlist.json"
		);

		loadIntent.putExtra(
				"syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				staleAgeMilleSects
		);

		startService( loadIntent );
	}

	/**
	 * Applies playlist manager results. A loaded or expanded list replaces ours with the current
	 * modes and is synced to the service. A failed load starts an expansion, and an expansion
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( "syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				boolean isThisPlaylist = true;

				// Decided before the list is replaced. It is true when the service holds no list
				// or a matching one, and false when no service is bound.
				if( audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches( playlist ) )
				{
					isThisPlaylist = false;
				}

				Playlist.RepeatMode orm = getRepeatMode();
				Playlist.ShuffleMode osm = getShuffleMode();
				Playlist loadedPlaylist = Audio55685_PlaylistManager.getCurrentPlaylist();

				if( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					// The resolved modes, captured before the swap, override those stored in the
					// loaded file.
					playlist.repeatMode = orm;
					playlist.shuffleMode = osm;

					syncServicePlaylist( playlist );
					refreshList();
					updateModeIndicators();
					// The loaded list is saved back at once through the playlist manager.
					savePlaylist();

					if( isThisPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if( audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
					{
						startBlink();
					}
				}
			}
			else if( "syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				expandPlaylist();
			}
			else if( "syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean isThisPlaylist = true;

				// Same check as for a loaded list, made before the swap.
				if( audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches( playlist ) )
				{
					isThisPlaylist = false;
				}

				Playlist.RepeatMode orm = getRepeatMode();
				Playlist.ShuffleMode osm = getShuffleMode();
				Playlist newPlaylist = Audio55685_PlaylistManager.getCurrentPlaylist();

				if( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = orm;
					playlist.shuffleMode = osm;

					syncServicePlaylist( playlist );
					refreshList();
					updateModeIndicators();

					if( isThisPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpin();
			}
			else if( "syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if( "syvito.swahiliradio.Audio55685.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String statusString = intent.getStringExtra( "syvito.swahiliradio.PlaylistManager.extra.STATUS" );

				if( statusString != null )
				{
					// valueOf throws if the status name is not a PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );

					switch( status )
					{
					case ERROR_EXPANDING:
						stopRefreshSpin();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, or gives the existing one the new list. It then restores
	 * the scroll position and consumes any pending auto play.
	 */
	private void refreshList()
	{
		if( recyclerView == null )
		{
			return;
		}

		// Show the data
		if( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							Audio55685.this,
							playlist,
							R.layout.audio_list_row_audio55685
					)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		restoreListPosition();

		// We might have a new playlist that needs to resume playing
		if( playlist != null && audioService != null )
		{
			// Auto play starts only when the service is stopped, or paused on another list. A list
			// that is already playing or paused here is left alone, and the index is cleared
			// either way.
			if( autoPlayIndex >= 0 )
			{
				boolean isAudioServiceList = playlist.matches( audioService.getPlaylist() );

				if(
						audioService.isStopped() || (
								audioService.isPaused() && !isAudioServiceList
						)
				)
				{
					playTrackAt( autoPlayIndex );
				}

				autoPlayIndex = -1;
			}
			else
			{
				if( !pendingAutoPlay )
				{
					return;
				}

				boolean isAudioServiceList = playlist.matches( audioService.getPlaylist() );

				if(
						audioService.isStopped() || (
								audioService.isPaused() && !isAudioServiceList
						)
				)
				{
					playTrackAt( 0 );
				}
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * Reads the index written by saveListPosition from this activity's own preferences, or 0 when
	 * none is stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );

		if( prefs != null )
		{
			int listIndex = prefs.getInt( "listIndex", 0 );

			if( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * list's playback state name and current index.
	 */
	private void saveListPosition()
	{
		if( layoutManager != null )
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if( listIndex == RecyclerView.NO_POSITION )
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );

			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();

				if( editor != null )
				{
					editor.putInt( "listIndex", listIndex );

					if( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}
}
