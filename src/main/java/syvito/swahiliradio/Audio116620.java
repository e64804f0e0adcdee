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

public class Audio116620 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
		ActivityCallbacks.ActivityResultCallback, ActivityCallbacks.ActivityCallbackListener {
	private static boolean initialized = true;

	// Helper that determines whether the parent activity is reachable
	private static ParentChecker parentChecker = new ParentChecker();

	int activityIndex = -1;

	@SuppressWarnings({"SameReturnValue", "BooleanMethodIsAlwaysInverted"})
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Return whether or not the activity supports the toolbar.
	 * @return true if the activity supports the toolbar, otherwise false.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return an array containing the class names of the activity's parent
	 * activities.
	 *
	 * @return An array of class name strings.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Return whether or not the activity is a detail activity.
	 * @return true if the activity is a detail activity, otherwise false.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Return whether or not the activity supports altering the foreground,
	 * toolbar and status bar colors based on the prominent color of the
	 * current page's featured image.
	 * @return true if the activity alters the foreground, toolbar and status
	 * bar colors, otherwise false.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int toolbarColor;

	/** Connection to the audio service */
	private ServiceConnection serviceConnection;
	/** Connection to the audio cache service */
	private ServiceConnection cacheConnection;
	/** Local broadcast manager */
	private LocalBroadcastManager broadcastManager;
	/** Local broadcast receiver for broadcasts from the audio service */
	private AudioServiceReceiver audioServiceReceiver;
	/** Local broadcast receiver for SetRingtoneService broadcasts */
	private SetRingtoneReceiver ringtoneReceiver;
	/** Local broadcast receiver for PlaylistManager broadcasts */
	private PlaylistManagerReceiver playlistReceiver;
	/** The audio service instance */
	private AudioService audioService;
	/** The cache service instance */
	private AudioCacheService cacheService;
	/** Whether or not we are bound to the cache service */
	private boolean cacheBound;
	/** The playlist the user is currently working with */
	private Playlist playlist;
	/** List displaying the playlist tracks */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean progressRunning;
	/** True if this activity should display a refresh action */
	private boolean needRefresh;
	/** Text that describes the current track */
	private String statusText;

	// Info about the current track that is displayed in a dialog
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	volatile String lastBadHtml;

	// Whether the playlist can be refreshed
	private boolean playlistExpandable;
	private boolean resumeAfterLoad;

	/** Code of most recent ring/alarm/notification tone permission request */
	private int pendingRequestCode = -1;
	/** Index of new ring/alarm/notification tone */
	private int pendingItemIndex = -1;
	/** Type of player to use when playing the audio */
	private PlayerType playerType = PlayerType.STREAM;
	/** Used to display toasts */
	private Toast toast = null;

	/**
	 * Return the activity title for analytics.
	 * @return the analytics activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio116620_activity_title);
	}

	/**
	 * Return the activity type for analytics.
	 * @return the analytics activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Colors applied to the playback controls
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;


	boolean showingTrackInfo;
	private View trackInfoView;
	// True if we are bound to the audio service
	private boolean serviceBound = false;
	// True if we are waiting to be bound to the audio service
	private boolean bindPending = false;
	// Whether the output is enabled for various audio features
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	// Playlist view seekbar
	private SeekBar seekBar;
	// Playlist view current time text view
	private TextView currentTimeView;
	// Playlist view total time text view
	private TextView totalTimeView;
	// Playlist view track title
	private TextView titleView;
	// Playlist view Play and Pause buttons
	private ImageButton playButton, pauseButton;
	// Timer used to blink the currentTimeView
	private BlinkTimer blinker;
	// Current visibility state of the blinking time view
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	// Set to a non-negative index to start playing the track relative to the
	// beginning of the playlist, otherwise no specific track is played
	private int autoPlayTrack = -1;

	// Display rotation when the activity was created
	private int lastRotation = -1;
	private AudioCacheNotifier pendingRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio116620_activity_title);

		// Inflate music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Setup the playback control buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Setup the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the screen's place in the list of screens
		if (activityIndex == -1) {
			activityIndex = AppTheme.getActivityIndex(this);
		}

		boolean restoringInfo = false;

		if (savedInstanceState != null) {
			// We're being recreated so restore the data
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// A non-null pending item means a track info lookup was in progress when the
				// activity was destroyed. This flag forces the zero maximum age used further down.
				restoringInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Visibility of refresh action
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Was an autoplay track supplied?
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		resumeAfterLoad = false;
		// When the playlist manager is already loading or expanding, no new request is started
		// here. The playlist arrives later through the PLAYLIST_LOADED or PLAYLIST_EXPANDED
		// broadcast.
		if (!Audio116620_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine if this playlist is expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio116620_track_types, R.array.Audio116620_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// Use a maximum age of zero when track info is being shown or restored
				long validityPeriod = 24 * 60 * 60 * 1000; // One day
				if (showingTrackInfo || restoringInfo) {
					// A maximum age of zero makes the load step reject any saved copy, so a fresh
					// playlist is fetched while the track info dialog is open or being restored.
					validityPeriod = 0;
				}
				loadPlaylist(validityPeriod);
			}
			else {
				// Build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This cache folder must match the one used in expandPlaylist, so both paths
				// resolve tracks to the same place.
				expander.path = "Audio116620/playlist_18";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio116620_track_files, R.array.Audio116620_track_titles,
						R.array.Audio116620_track_descriptions, R.array.Audio116620_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// We are already loading or expanding so let the receiver handle this
			if (savedInstanceState == null) {
				// On a cold start with a load already running, expandability is not in the saved
				// state, so it is recomputed here. It decides whether the refresh action is shown.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio116620_track_types, R.array.Audio116620_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio116620_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Initialize the audio service connection
		serviceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// We've bound to the audio service, cast the IBinder and get the service's instance
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				// Update display
				updatePlaybackUi();
				if (audioService != null && isPlayingPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// Blink the current time text view
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				// Do we need to adopt the audio service's playlist?
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service has no playlist or an empty one, it takes ours. If it already
					// has a related one, we adopt the service's instance, so both share the same
					// current index and state.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// The audio service does not have a playlist or it is
						// empty so give it the active playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else {
						// Both playlists exist, ensure that they're related
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// Autoplay the track if we are supposed to
					if (autoPlayTrack >= 0) {
						// Start playing the track
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						resumeAfterLoad = false;
					}
					else if (resumeAfterLoad) {
						playTrack(0);
						resumeAfterLoad = false;
					}
				}
				// Update the shuffle and repeat indicators
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}
			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				serviceBound = false;
			}
		};
		// Initialize the cache service connection
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				// The service's shared cache file is selected first, then this activity's own
				// cache file is merged into it. The order matters.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Audio116620_cache.dat");
			}
			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				cacheBound = false;
				// A pending cache request is dropped when the service disconnects, because it was
				// tied to that service instance.
				pendingRequest = null;
			}
		};
		// Setup blink timer
		blinker = new BlinkTimer(new Runnable() {
					@Override
					public final void run() {
						if (currentTimeView != null) {
							// Each tick toggles visibility, so the elapsed time flashes while
							// playback is paused. stopBlink leaves the view visible.
							currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
							blinkState = !blinkState;
						}
					}
				});

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation at creation is recorded so later code can compare it against the
			// current rotation.
			lastRotation = display.getRotation();
		}

		// Apply initial theme colors
		applyThemeColors(-1);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle in) {
		super.onRestoreInstanceState(in);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared whatever the outcome, so a later permission callback
		// cannot reuse a stale track index.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist can be stale after a restart. A finished expansion is
		// replayed in full, and a saved one is reloaded if it is under 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio116620_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist using a 24-hour cutoff period
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Start expanding the entire playlist
	 */
	private void expandPlaylist() {
		// Start the playlist expander
		Intent intent = new Intent("syvito.swahiliradio.Audio116620.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio116620_PlaylistManager.class);
		// Set the expander parameters
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio116620/playlist_18";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The expander is handed over through a static slot rather than the intent. The intent
		// carries only resource IDs and the file name.
		Audio116620_PlaylistManager.setLastPlaylist(expander.build());
		// Use the intent to source the expansion data
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio116620_track_files);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio116620_track_titles);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio116620_track_descriptions);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio116620_track_types);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116620_playlist.json");
		// Saving after expansion writes the same file that loadPlaylist reads, so the next start
		// can skip expansion.
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Display the refresh animation
		startRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only when non-null. Its presence on restore marks an
		// unfinished track info lookup.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Save the last bad URL
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view. Without the view, the last stored
		// value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Save the track info for restoration
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Store the track title to restore it later
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode is re-read on every start so that preference changes made elsewhere take
		// effect.
		playerType = PodcastPreferences.getPlayMode(this);

		// bindPending stops a second bind while the first connection is still outstanding. onStop
		// clears both flags.
		if (!serviceBound && !bindPending) {
			// Start the audio service and bind to it
			bindPending = true;
			Intent intent = new Intent("syvito.swahiliradio.audio.action.START", null, this, AudioService.class);
			// The extra names a player type of 0 while the playerType field is not consulted, so
			// the service always receives 0 from this activity.
			intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so start/stop cycles never register twice.
		if (audioServiceReceiver == null) {
			// Start listening to audio service broadcasts
			IntentFilter filter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
			filter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
			filter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
			filter.addAction("syvito.swahiliradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Start listening to ring/alarm/notification tone setting broadcasts
			IntentFilter filter = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Start listening to PlaylistManager broadcasts
			IntentFilter filter = new IntentFilter("syvito.swahiliradio.Audio116620.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("syvito.swahiliradio.Audio116620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("syvito.swahiliradio.Audio116620.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("syvito.swahiliradio.Audio116620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("syvito.swahiliradio.Audio116620.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update display
		updatePlaybackUi();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				// The inflated view is kept in a field so that onPrepareDialog and
				// onSaveInstanceState can fill it in and read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Either dismissing or cancelling clears the flag, so the dialog
								// is not reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running lookup and forgets
						// the item. removeDialog then forces a fresh lookup next time, because
						// onPrepareDialog starts one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (v != null) {
							String title = trackInfoTitle;
							// A null or empty title falls back to the "no title" string. The other
							// fields are hidden along with their heading and divider when empty.
							if (title == null || title.length() <= 0) {
								title = getString(R.string.track_has_no_title);
							}
							v.setText(title);
						}
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						v = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (v != null) {
								v.setText(trackInfoArtist);
								v.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (v != null) {
								v.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						v = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (v != null) {
								v.setText(trackInfoAlbum);
								v.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (v != null) {
								v.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						v = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (v != null) {
								v.setText(trackInfoYear);
								v.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (v != null) {
								v.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (v != null) {
								v.setText(trackInfoShoutcast);
								v.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (v != null) {
								v.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						v = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (v != null) {
								v.setText(trackInfoDescription);
								v.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted because the ScrollView has no laid-out
									// content yet at this point. Scrolling immediately would be
									// clamped to zero.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (v != null) {
								v.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				if (pendingItem != null) {
					AudioItem item = pendingItem;
					// Live streams get a remote lookup only if their URL differs from the last URL
					// marked bad. Otherwise only the basic info is shown, without a network
					// request.
					if (item.type.isLive()) {
						if (differsFromLastBad(item.uri)) {
							pendingItem = item;
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new TrackInfoTask.Callback() {
								@Override
								public void onTrackInfoReady(TrackInfo trackInfo) {
									showTrackInfo(item, trackInfo);
								}
							});
							pendingTask = remoteInfoTask;
							remoteInfoTask.execute(item.uri);
						} else {
							// Same URL as the last bad page, so only show the basic track info
							showTrackInfo(item, TrackInfo.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfoReady(TrackInfo trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						};
						if (item.isAsset()) {
							// The item is an asset
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder when there is
								// one. For example, folder "music" and url "a.mp3" give
								// "music/a.mp3". A null or empty folder uses the url alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								AssetFileDescriptor descriptor = getAssets().openFd(path);
								assetTask.execute(descriptor);
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									final AudioItem trackItem = item;
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(trackItem, TrackInfo.empty());
										}
									});
								}
							}
						} else {
							// Assume that the item is a URL/file
							UrlInfoTask urlTask = new UrlInfoTask(listener);
							pendingTask = urlTask;
							urlTask.execute(item.uri);
						}
					}

				} else {
					// Without a pending item there is nothing to look up. The progress dialog is
					// removed on the next loop pass, not while it is being prepared.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	private boolean differsFromLastBad(String url) {
		// A null URL never counts as different, so a live stream without a URL always takes the
		// basic info path.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Ends the lookup once its result is in.
	 */
	void resetTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * The info dialog shows new fields from their top.
	 */
	void populateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * The menu is rebuilt for the info now shown.
	 */
	void refreshTrackInfoViews() {
		invalidateOptionsMenu();
	}

	/**
	 * Fill in the track info fields and display the track info dialog
	 * @param item the track
	 * @param info the retrieved track info
	 */
	void showTrackInfo(AudioItem item, TrackInfo info) {
		// Reset pending fields
		pendingTask = null;
		pendingItem = null;
		// Post a Runnable to the UI thread
		if (handler != null) {
			final AudioItem trackItem = item;
			final TrackInfo trackInfo = info;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String cr = System.getProperty("line.separator");
					// Did we get back something?
					String status = "";
					// The comparison is by identity with the shared empty instance. A null result
					// is treated the same way.
					if (trackInfo == null || trackInfo == TrackInfo.empty()) {
						// We didn't get anything back, so use the track name only
						trackInfoTitle = trackItem.title;
					} else {
						String trackText = trackInfo.getSongTitle();
						if (trackText.length() > 0) {
							// The track title and the retrieved text are separated by a blank
							// line. For example, "Title", a blank line, then "Now: X".
							trackInfoTitle = trackItem.title + cr + cr + trackText;
						}
						else {
							trackInfoTitle = trackItem.title;
						}
						// Stream status and listener statistics
						status = getString(trackInfo.online != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
						status += (cr + getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners));
						status += (cr + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
						status += (cr + getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
						status += (cr + getString(R.string.metadata_bitrate, trackInfo.bitrate));
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					// Fresh info always opens at the top, overriding any restored offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(trackItem.uri);
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Store the index of the top visible item
		saveListPosition();

		// It is cleared on every pause and set again only when a configuration change retains
		// state.
		retainedConfig = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable and no save or expansion is already
		// running, so two writes do not collide.
		if (playlistExpandable && !Audio116620_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any pending cache tasks
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			// bindPending is cleared together with serviceBound so that the next onStart binds
			// again.
			bindPending = false;
		}

		// Stop listening to broadcasts
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear UI references
		titleView = null;
		seekBar = null;

		// Stop the refresh animation
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancelling the lookup on destroy stops its callback from posting into a dead activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("syvito.swahiliradio.Audio116620.PlaylistManager.action.LOAD", null, this, Audio116620_PlaylistManager.class);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116620_playlist.json");
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("syvito.swahiliradio.Audio116620.PlaylistManager.action.SAVE", null, this, Audio116620_PlaylistManager.class);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116620_playlist.json");
		// The playlist to save goes through the manager's static slot. The intent carries only the
		// file name.
		Audio116620_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	// The user is leaving the activity, possibly by pressing HOME.
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Activate a shuffle mode menu item
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = null;
				// Any shuffle mode other than SEQUENTIAL checks the "on" item.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					modeItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					modeItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// Activate a repeat mode menu item
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = null;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
				default:
					modeItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					modeItem = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					modeItem = subMenu.findItem(R.id.repeat_mode_all);
					break;
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Update the current time and seek bar
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position. The bar is set to -1 and
					// the label to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Wake up again to update the label, if needed
					if (audioService.isPlaying()) {
						// The updater posts itself again every 1000 ms, but only while playing. It
						// stops rescheduling once playback pauses or stops, and updatePlaybackUi
						// restarts it.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onItemClick(int position) {
		// Negative positions come from clicks that no longer map to a row and are ignored.
		if (position < 0) {
			return;
		}
		// Start playing the track
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio116620");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The context menu encodes the action in the group ID and the track position in
				// the item ID: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info.
				// onContextItemSelected decodes both.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony. setRingtone repeats this check for
			// requests that arrive another way.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Item ID -1 cannot be a track position and is passed to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Setting a tone first needs permission to write system settings. Without it,
					// the system settings screen is requested, and onActivityResult continues with
					// request code 50.
					if (canWriteSettings()) {
						handleSetRingtone(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleSetRingtone(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleSetRingtone(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4: // Share playlist item
				if (shareEnabled) {
					Intent shareIntent = null;
					int toastMsgId = -1;
					String url;
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null) {
							url = describeTrack(playlistItem);
							// describeTrack always wraps its result in the "listening to" string.
							// The length check only applies to an empty value, which is replaced
							// by the app name.
							if (url.length() == 0) {
								url = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
							}
							// Create an intent to share the item's description
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, url);
						} else {
							toastMsgId = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						toastMsgId = R.string.error_no_playlist;
					}
					if (toastMsgId != -1) {
						Toast.makeText(Audio116620.this, toastMsgId, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // Display track info
				if (this.playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						pendingItem = playlistItem;
						Audio116620.this.showDialog(3);
					}
				}
				break;
			case 11: // Download the item, then play it
				if (this.playlist != null) {
					// Ensure the item is cacheable and is not a live stream
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
						// Each download gets a fresh request code, so separate play-after-download
						// PendingIntents do not replace each other.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = getLocalPlayIntent(playlistItem, index, requestCode);
						if (autoplayIntent != null) {
							if (cacheService != null) {
								// With the cache service bound, the download is started directly.
								// Otherwise the same request goes through a DOWNLOAD intent to the
								// service.
								cacheService.startDownload(playlistItem.uri, false, true, autoplayIntent);
							}
							else {
								// Start the download service intent
								Intent downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", playlistItem.uri);
								downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio116620");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // Download the item
				if (this.playlist != null) {
					// Ensure the item is cacheable and is not a live stream
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
						if (cacheService == null) {
							// Start the download service intent
							intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("syvito.swahiliradio.extra.FROM_URI", playlistItem.uri);
							intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
						}
						else {
							cacheService.downloadFile(playlistItem.uri, false);
						}
					}
				}
				break;
			case 13: // Cancel the item's download
				if (this.playlist != null && cacheService != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						cacheService.cancelDownload(playlistItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Start playing the track
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio116620");
				break;
			case 16:
				if (audioService != null) {
					// Only pause if the track being paused is the current track
					if (this.playlist != null && (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Pause the track
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
				}
				break;
			case 17:
				if (audioService != null) {
					// Only stop if the track being stopped is the current track
					if (this.playlist != null && (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
				}
				break;
			case 18: { // Reset item playback position
				if (audioService != null) {
					if (this.playlist != null) {
						// Reset the playback position in the audio service if this is
						// its current track, and in the cache service if we have one
						boolean handled = false;
						if (this.playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							handled = true;
						} else if (cacheService != null) {
							// Reset the cache service item's position to 0
							cacheService.setProgress(playlist.getUri(index), 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
			break;
			case 19: // Delete the cached file
				if (this.playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						if (cacheService == null) {
							// Start the delete service intent
							intent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("syvito.swahiliradio.extra.FROM_URI", playlistItem.uri);
						}
						else {
							cacheService.deleteFile(playlistItem.uri);
						}
					}
				}
				break;
			default: // Return the call to the super class
				return super.onContextItemSelected(item);
		}

		if (intent != null) {
			startService(intent);
		}
		// Every group handled above reports the item as consumed, even when its conditions were
		// not met.
		return true;
	}

	// Creates the pending intent that plays the given track once it has been downloaded
	private PendingIntent getLocalPlayIntent(AudioItem item, int index, int requestCode) {
		// The play intent carries the track index, playlist ID and a nested load intent, so the
		// service can rebuild the playlist when the download completes.
		Playlist currentPlaylist = playlist;
		String title = item.title;
		Intent playIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, this, AudioService.class);
		playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", index);
		playIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
		if (currentPlaylist != null) {
			playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", currentPlaylist.id);
		}
		playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX",
				Audio116620_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("syvito.swahiliradio.extra.TITLE", title);
		}
		Intent loadIntent = Audio116620_PlaylistManager.createLoadIntent(this, "Audio116620_playlist.json");
		// The nested load PendingIntent gets its own new request code, separate from the outer
		// one.
		playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
		return PendingIntent.getService(this, requestCode, playIntent, 0);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		// Play, pause, prev and next buttons
		int id = view.getId();
		if (id == R.id.play) {
			// Start or resume playing
			if (audioService != null) {
				// Play always hands this activity's playlist to the service and starts at its
				// current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio116620");

			}
		} else if (id == R.id.pause) {
			// Pause playing
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			// Stop playing
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous button
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				// Decrement the playlist position and update the display
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Next button
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				// Increment the playlist position and update the display
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle the shuffle mode
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Toggle the repeat mode
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	private void playTrack(int position) {
		// Start playing the track
		if (playlist != null) {
			// The index is set before the adapter lookup, so the playlist position changes even if
			// no item or service is available.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", position);
			startService(intent);

			// Force the title view to be looked up again
			titleView = null;
			if (!serviceBound) {
				// Bind to the service when it starts playing
				bindPending = true;
				// When not bound, the play intent itself is used to bind. bindPending keeps
				// onStart from binding a second time.
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				// Update the display
				updatePlaybackUi();

			}
		}
	}

	// Brings the cache states of the playlist items in line with the cache
	// files and the audio service's playback state
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * The owning activity must be assigned before execute. doInBackground reads it without a
		 * null check.
		 */
		Audio116620 activity;

		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Boolean doInBackground(Object... nothing) {
			boolean refresh = false;
			// Don't do anything if we have no playlist or cache
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {

				}
				return refresh;
			}
			boolean cacheOnWifiOnly = NetworkPolicy.isCacheAllowed();
			boolean playOnWifiOnly = NetworkPolicy.isDownloadAllowed();
			if (activity.audioService != null) {
				boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
				// When the service is on another playlist, the empty item is used, so no row here
				// counts as current.
				AudioItem audioServiceItem = playlistMatches ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
				int count = activity.playlist.size();
				for (int index = 0; index < count && !isCancelled(); ++index) {
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String url = item.uri;
						boolean currentItem = item.isSameAs(audioServiceItem);
						if (activity.cacheService.hasItem(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.downloaded) {
								// A downloaded entry keeps its flag only if caching is Wi-Fi only
								// and the file exists. Otherwise the flag is cleared.
								if (!cacheOnWifiOnly || !activity.isCachedFile(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(url, false);
									refresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheOnWifiOnly && activity.isCachedFile(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								refresh = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries under Wi-Fi only playback start their download,
							// unless they are live streams. Any other PLAYING or STREAMING entry
							// that is not the service's current track becomes STOPPED.
							if (!playOnWifiOnly || cacheState != CacheItem.CacheState.QUEUED) {
								// Mark items as stopped if they are not the audio service's current track
								if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistMatches || !currentItem) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										refresh = true;
									}
								}
							} else {
								// Start the queued download if this is not a live stream
								if (item.isDownloadable() && !item.type.isLive()) {
									activity.cacheService.downloadFile(item.uri, false);
								}
							}
						}
						// If the track is the one in the audio service, update its state
						if (playlistMatches && currentItem) {
							AudioCacheService service = activity.cacheService;
							CacheItem.CacheState state;

							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// state unchanged.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
								service.setItemStatus(url, state);
								refresh = true;
							}
							else if (activity.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
								service.setItemStatus(url, state);
								refresh = true;
							}
						}
					}
				}
			}
			else {
				int count = activity.playlist.size();
				for (int index = 0; index < count && !isCancelled(); ++index) {
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String url = item.uri;
						if (!activity.cacheService.hasItem(url)) {
							continue;
						}
						CacheItem cacheItem = activity.cacheService.getItem(url);
						if (cacheItem.downloaded) {
							if (cacheOnWifiOnly && activity.isCachedFile(cacheItem.fileName)) {
								continue;
							}
							else {
								activity.cacheService.setItemDownloaded(url, false);
							}
						} else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
							continue;
						}
						else if (cacheOnWifiOnly && activity.isCachedFile(cacheItem.fileName)) {
							activity.cacheService.setItemDownloaded(url, true);
						}
						else {
							activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
						}
						refresh = true;
					}
				}
			}
			return refresh;
		}

		@Override
		protected final void onPostExecute(Boolean refresh) {
			// A cancelled task never touches the adapter.
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	private CacheSyncTask cacheTask;

	private boolean retainedConfig;

	private Playlist.ShuffleMode readShufflePref() {
		SharedPreferences prefs = getAppPrefs();
		// The stored name must match a ShuffleMode constant, because valueOf throws on any other
		// name. A null preference store returns null, which makes getShuffleMode fall back.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode readRepeatPref() {
		SharedPreferences prefs = getAppPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readShufflePref();
		// Only a null preference store falls through here. Otherwise the stored or default value
		// wins over the playlist and the service.
		if (mode == null) {
			// Get the shuffle mode from the current playlist and/or audio service
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readRepeatPref();
		if (mode == null) {
			// Get the repeat mode from the current playlist and/or audio service
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void saveListPosition() {
		// Store the index of the top visible item
		if (layoutManager != null) {
			// If no row is fully visible, index 0 is saved.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// may be killed.
					ed.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		// Get the saved index of the most recent top visible item (if any)
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int index = 0;
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// Set the adapter
		if (recyclerView.getAdapter() == null) {
			// Create the adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio116620));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// If we were waiting for the playlist before playing a track,
		// handle it now
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				// A pending autoplay starts only if the service is stopped, or paused on a
				// different playlist. Either way the request is consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				resumeAfterLoad = false;
			}
			else if (resumeAfterLoad) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
				resumeAfterLoad = false;
			}
		}
	}

	private void adoptPlaylist(Playlist playlist) {
		if (audioService == null || playlist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// The current index is transferred only when the service playlist does not already
			// match ours. It comes from the service's current item, then from its URL, and an
			// index of -1 leaves the index unchanged.
			if (!servicePlaylist.equals((Object) this.playlist)) {
				// The playlists must be related
				if (!servicePlaylist.matches(playlist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = playlist.indexOf(item);
						// Use the current track's URL if we can't find it
						if (index == -1) {
							index = playlist.indexOfUri(item.uri);
						}
					} else {
						index = -1;
					}
				}
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}
			// The playback state is copied whenever the service has a playlist, even a related
			// one.
			playlist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
	}

	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service playing this playlist, the controls are reset to an idle state
			// showing 0:00 and "no track".
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				// Duration and position are read only after the service is prepared. Before that
				// the bar stays at 0.
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// Check if the title is still set to "none" and reset it if so
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int time = audioService.getPosition();
					String timeText;
					if (time != -1) {
						seekBar.setProgress(time);
						timeText = TimeFormatter.format(time);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					time = audioService.getDuration();
					if (time != -1) {
						timeText = TimeFormatter.format(time);
					}
					else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar arg0, int progress,
							boolean fromUser) {
						// Only user drags seek, and only when the service is playing this
						// playlist. Otherwise the label moves without any seek.
						if (fromUser && audioService != null) {
							// Seek to the chosen point in the
							// song if this is the current track
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeText = TimeFormatter.format(progress);
							setCurrentTimeText(timeText);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar arg0) {
					}
				});

				// Show the pause button if the audio service is playing
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// "This playlist" means related by matches, not the same instance.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void startRefreshAnimation() {
		// When the menu item does not exist yet, progressRunning records the request.
		// onCreateOptionsMenu replays it once the item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		progressRunning = false;
	}

	// Stops blinking the current time and leaves it visible
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Process item selection
		boolean handled;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle choices return false so the superclass also sees the selection.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.refresh:
				// Record the current list position and refresh the playlist
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio116620");
				handled = true;
				break;
			case R.id.share:
				String url = "";
				// A prepared service is shared as its now-playing text plus a shareable URL.
				// Otherwise the selected playlist track is shared, and an empty result becomes the
				// app name.
				if (audioService != null && audioService.hasTrack()) {
					// Share the track that the audio service has
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						url = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasShareableUri()) {
						if (url.length() > 0) {
							url += ' ';
						}
						url += item1.uri;
					}
				} else if (playlist != null) {
					// Share the selected track with details
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem playlistItem = playlist.getCurrentItem();
						url += describeTrack(playlistItem);
					}
				}
				if (url.length() == 0) {
					url = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
				}

				// Create an intent to share the description
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, url);
				// Show the share dialog
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				// Stop the audio service
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		// Call super to handle all other cases
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This marks that state is being kept across a configuration change. onPause clears the
		// flag again.
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Creates the menu items
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// This is the replay of a refresh animation requested before the menu existed.
			if (progressRunning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Checks for phones and content tablets */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	@Override
	protected void onToolbarSwatchReady(int foregroundColor, int selectedColor) {
		// Set the music control bar background color with the swatch color if it's valid
		if (foregroundColor != -1) {
			toolbarColor = foregroundColor;
			LinearLayout ml = (LinearLayout) findViewById(R.id.music_controls);
			if (ml != null) {
				ml.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(selectedColor);
	}

	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("syvito.swahiliradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean canWriteSettings() {
		// Before API 23, writing system settings needs no runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Audio116620.this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// Start a system settings activity to allow
								// the user to grant the WRITE_SETTINGS permission.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is opened for this package. Its result comes
								// back with request code 50.
								intent.setData(Uri.parse("package:syvito.swahiliradio"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Tone types are 1, 2 and 4, while menu groups and request codes are 1, 2 and 3. Group 3 maps
	 * to TYPE_ALARM.
	 */
	private final static int TYPE_RINGTONE = 1;
	private final static int TYPE_NOTIFICATION = 2;
	private final static int TYPE_ALARM = 4;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Did we get a callback from the system settings activity?
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The stored request runs only if both pending values survived. The -1 sentinels
				// mean it was cancelled.
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					handleSetRingtone(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void handleSetRingtone(int requestCode, int index) {
		// The pending values are stored first, because the rationale dialog's callback requests
		// permission with pendingRequestCode.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have the permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before requesting the permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio116620.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			// No explanation needed, we can request the permission.
			// The callback method gets the result of the request.
			ActivityCompat.requestPermissions(Audio116620.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		switch (requestCode) {
			case 1:
				setRingtone(index, TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	// Asks the SetRingtoneService to use the given track as a ringtone, notification or alarm sound
	private void setRingtone(int index, int type) {
		// The checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and telephony for ringtones. The first failure shows a toast and stops.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
				.show();
	}

	private String getRingtoneTypeName(int type) {
		int nameId;
		// Only the three tone types are accepted. Any other value throws IllegalArgumentException.
		if (type != TYPE_ALARM) {
			switch (type) {
				case TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private boolean isCachedFile(String fileName) {
		// A null or empty name, or a missing cache service, counts as not cached.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
		// Set the repeat mode for the audio service and playlist
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Make the setting persist across sessions
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		// Show the announcement toast if one was provided
		if (announcement != null && announcement.length() > 0) {
			showToast(announcement);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String announcement) {
		// Set the shuffle mode for the playlist and audio service
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Switching to SHUFFLE reshuffles the local playlist.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean clearSeed = true;
				if (playlist != null) {
					// The service playlist is reshuffled only when its order differs from ours, so
					// a related playlist stays in step.
					clearSeed = !servicePlaylist.hasSameOrder(playlist);
				}
				if (clearSeed) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Make the setting persist across sessions
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (announcement != null && announcement.length() > 0) {
			showToast(announcement);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
			// Any mode other than SHUFFLE is drawn as sequential, in the secondary color.
			default:
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			int color;
			switch (mode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int indicatorColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				image.setColorFilter(indicatorColor);
				color = accentColor;
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			}
			// The final filter replaces any filter set earlier in the switch, so the ALL_TRACKS
			// primary color does not remain.
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean currentTime) {
		// Update the play and pause buttons if they exist
		boolean currentTab = currentTime && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(currentTab ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(currentTab ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Show the specified text in a toast, reusing a single Toast instance.
	 * @param text the text to display
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				// One Toast is reused so that repeated announcements replace each other rather
				// than queue up.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Updates the total time text
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	// Updates the elapsed time text
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// Stores and displays the track title
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Apply the current theme colors to the various theme-capable views.
	 * @param selectedColor the color applied to the controls or -1 if
	 *        the color should be derived from the toolbar theme
	 */
	private void applyThemeColors(int selectedColor) {
		// -1 means the accent color is derived as the contrast of the toolbar theme color. If the
		// theme attribute is missing, the previous accent is kept.
		if (selectedColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				selectedColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
				accentColor = selectedColor;
			}
		}
		else {
			accentColor = selectedColor;
		}

		secondaryColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// The secondary color is derived from the toolbar color and the accent. It marks
			// inactive shuffle and repeat indicators.
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
		}

		// Adjust the color of the images displayed in the controls bar
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Adjust the color of the text displayed in the controls bar
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	private String describeTrack(AudioItem item) {
		String info = "";
		if (item != null) {
			String description = item.title;
			if (description != null && description.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				// The details in brackets list album, artist and year in that order, skipping
				// empty ones. For example, title "Song", album "A" and year "2001" give "Song (A,
				// 2001)".
				boolean hasExtendedDescriptions =
						(album != null && album.length() > 0) || (artist != null && artist.length() > 0) ||
								(year != null && year.length() > 0);
				// Compose the description using the track title
				// and any extended information
				if (hasExtendedDescriptions) {
					description += " (";
					if (album != null && album.length() > 0) {
						description += album;
						if (artist != null && artist.length() > 0) {
							description += ", " + artist;
						}
						if (year != null && year.length() > 0) {
							description += ", " + year;
						}
					}
					else if (artist != null && artist.length() > 0) {
						description += artist;
						if (year != null && year.length() > 0) {
							description += ", " + year;
						}
					}
					else if (year != null && year.length() > 0) {
						description += year;
					}
					description += ")";
				}
				// Add the link if the item has one to share
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += ' ';
					}
					description += item.uri;
				}
				info = description;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				info = item.uri;
			}
		}
		return getString(R.string.listening_to, info);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("syvito.swahiliradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("syvito.swahiliradio.Audio116620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the audio service should be given the loaded playlist
				boolean startPlaying = true;
				// The loaded playlist is pushed to the service only when the service has none, or
				// has a related one, so unrelated playback is left alone.
				if (audioService == null ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
					startPlaying = false;
				}
				// Keep the current repeat and shuffle settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use the playlist we just loaded
				Playlist localPlaylist = Audio116620_PlaylistManager.getLastPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptPlaylist(playlist);
					refreshPlaylistView();

					// Update the shuffle and repeat indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The freshly loaded playlist is saved again right away.
					savePlaylist();
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();

					// Make sure the blink timer is in the right state
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							// Blink the current time text view
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("syvito.swahiliradio.Audio116620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist could not be loaded, start expanding it
				expandPlaylist();
			}
			else if ("syvito.swahiliradio.Audio116620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Whether the audio service should be given the expanded playlist
				boolean startPlaying = true;
				if (audioService == null ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
					startPlaying = false;
				}
				// Keep the current repeat and shuffle settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use the playlist we just expanded
				Playlist localPlaylist = Audio116620_PlaylistManager.getLastPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptPlaylist(playlist);
					refreshPlaylistView();

					// Update the shuffle and repeat indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("syvito.swahiliradio.Audio116620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("syvito.swahiliradio.Audio116620.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The status must name a PlaylistStatus constant, because valueOf throws
					// otherwise. Only ERROR_EXPANDING stops the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// BroadcastReceiver to receive playback-state-related broadcasts from the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {

		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore broadcasts unless the audio service is using this activity's playlist
			if (isPlayingPlaylist() == false) {
				return;
			}
			// Handle the broadcast
			if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
				intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
				// The state extra must be present and name a PlaybackState constant, because
				// valueOf throws on null or an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Perform the operation for the received state
				switch (state) {
					case Preparing:
						// Show the new item title
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Show the pause button
						updatePlayPauseButtons(true);
						// Stop blinking the current time
						stopBlink();
						// Reset the seek bar
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Update the playback controls
						updatePlaybackUi();
						// Show the pause button
						updatePlayPauseButtons(true);
						// Stop blinking the current time
						stopBlink();
						break;
					case Paused:
						// Show the play button
						updatePlayPauseButtons(false);
						// Blink the current time
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
						seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						// Show the play button
						updatePlayPauseButtons(false);
						// Stop blinking the current time
						stopBlink();
						// When stopped, the title is cleared unless it already shows the "no
						// track" text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					default:
						// Do nothing
						break;
				}
				// Notify the adapter that the row state has changed to update the track state icon
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra is treated as 0.
					int time = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
					// Update the seek progress and time text views
					seekBar.setProgress(time);
					String text = TimeFormatter.format(time);
					setCurrentTimeText(text);
				}
			}
			else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String info = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");
				// Was the text valid?
				if (info == null || info.length() == 0) {
					// No, so use the 'none' text
					info = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// Clear the title while stopped unless it is the 'none' text
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							info = "";
						}
					}
				}
				setTrackTitle(info);
			}
			else if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
				// Show the error text in place of the track title
				String errorMessage = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
