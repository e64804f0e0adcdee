/*
 * Activity screen for one audio playlist. It builds or loads the track list, shows it in a
 * RecyclerView, and controls playback by binding to AudioService and sending it play, pause, stop,
 * next and previous intents. Loading, saving and expanding the list run in a separate
 * playlist-manager service, whose results come back as local broadcasts; these replace the
 * activity's playlist and pass it to the audio service. Playback changes come back the same way
 * and update the seek bar, title and play/pause buttons. Shuffle and repeat modes live in private
 * preferences and override the playlist's own. Receivers and the audio service binding are set up
 * in onStart and released in onStop.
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
import android.content.res.Resources;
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
 * Handles the transport button clicks itself. The row adapter calls back into onItemClick and
 * onCreateContextMenu with the adapter position, and that position is also the index into the
 * playlist.
 */
public class Audio116618 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, ActivityCallbacks.ActivityResultCallback, ActivityCallbacks.ActivityCallbackListener {
	// Permissions
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// Consts
	private static final String PREF_TAG = "syvito.swahiliradio.AudioActivity";
	/**
	 * Both mode keys store the enum constant's name() and are read back with valueOf. Renaming a
	 * RepeatMode or ShuffleMode constant therefore makes a stored value unreadable.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	// Modes
	private static final int PGM_AUDIO_MODE = 0;

	// Dialogs
	private static final int DIALOG_ID_TRACK_INFO = 2;
	/**
	 * Id of the indeterminate progress dialog. Showing it is what starts a track-info lookup,
	 * because onPrepareDialog launches the task. showTrackInfo removes it again before it opens
	 * DIALOG_ID_TRACK_INFO.
	 */
	private static final int DIALOG_ID_TRACK_INFO_WORKING = 3;

	// Parent navigation
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	// Resource ids
	int activityIndex = -1;
	/**
	 * The last real swatch colour from onToolbarSwatchReady, used as the background of the music
	 * controls.
	 */
	private int toolbarColor;

	// UI elements
	protected RecyclerView recyclerView;
	/**
	 * saveListPosition reads the first fully visible row from this manager and restoreListPosition
	 * scrolls back to it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Play and pause are looked up lazily and swapped by visibility in updatePlayPauseButtons, so
	 * only one of the pair shows once both are found.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * This is also the view that blinkHelper toggles while playback is paused. stopBlinking forces
	 * it back to visible.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The progress and maximum use the same units as audioService.getPosition and getDuration.
	 * onStop clears this reference, and updatePlayerUi looks it up again.
	 */
	private SeekBar seekBar;
	/**
	 * Cached by setTrackTitle. It is cleared in onStop and in playTrack, so the next title update
	 * finds the view afresh.
	 */
	private TextView trackTitleView;
	/**
	 * Holds the last text passed to setTrackTitle and is saved in the instance state, so a
	 * recreated activity shows the same title before the service reconnects. updatePlayerUi
	 * compares it with the no_track string to decide whether to overwrite it.
	 */
	private String statusText;

	// Track info
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and reapplied by a
	 * posted scrollTo in onPrepareDialog, and showTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track-info dialog. onPrepareDialog hides the heading, divider and text
	 * view of each field that is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is saved as a Parcelable across recreation, and
	 * onCreate treats a restored value as a lookup in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared in isNewTrackUrl: a live item whose URL equals this value skips the remote lookup
	 * and shows empty info.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is open; its OK and cancel handlers clear it. onCreate checks it
	 * and passes a max age of 0, rather than one day, to loadPlaylist.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when a refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner once it finds the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
	 * and it is saved across recreation.
	 */
	private boolean needsRefresh;

	// Pending operations
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, remembers which ringtone type to apply (1 ringtone, 2
	 * notification, 3 alarm) and to which track, once a permission answer arrives. A value of -1
	 * in both means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * One reused toast, so quick shuffle or repeat changes replace its text instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Whether the track arrays need the playlist manager to expand them. This decides whether the
	 * list is loaded and saved through the manager or built directly from resources.
	 */
	private boolean playlistExpandable;

	// Playlist
	private Playlist playlist;
	private static boolean firstRun = true;
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Service binding
	private boolean serviceBound = false;
	/**
	 * True once bindService has been called for the audio connection; onStart checks it together
	 * with serviceBound so it does not bind a second time. Both flags are reset in onStop after
	 * unbinding.
	 */
	private boolean serviceBinding = false;
	/**
	 * Each receiver is registered with the local broadcast manager in onStart and set back to null
	 * in onStop. The null checks in onStart therefore stop a double registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Taken from the binder's service reference in onServiceConnected and dropped only in
	 * onDestroy. Most playback actions check it for null and do nothing until the service is
	 * bound.
	 */
	private AudioService audioService;

	/**
	 * Set by cacheConnection. While audioCacheService is null, the download, queue and delete menu
	 * actions fall back to starting the cache service with an intent.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheNotifier downloadRequest;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	// UI colors
	private int primaryColor = -536870913;
	/**
	 * Tints for the transport controls, recomputed by applyThemeColors. The primary tint marks
	 * shuffle and repeat as on; the secondary tint marks them as off.
	 */
	private int secondaryColor = -536870913;
	/**
	 * A request to start track 0 once both the playlist and the service are ready.
	 * onServiceConnected and updateList clear it after acting on it.
	 */
	private boolean autoPlayFirst;

	// Context menu
	private boolean ringtoneEnabled = false;
	/**
	 * Each flag decides both whether its context-menu entry is added and whether
	 * onContextItemSelected acts on that entry's group.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;

	// Options menu
	private boolean shareMenuEnabled = false;

	// Ui state
	private boolean blinkVisible = false;
	/**
	 * The refresh item of the current options menu. It is null when the menu has none or has not
	 * been created yet. The spinner methods swap its action view.
	 */
	private MenuItem refreshMenuItem;

	// Configuration change
	private boolean retainingConfig;

	// Handler
	private final Handler handler = new Handler();

	// Rotation change support
	private int lastRotation = -1;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Track indicators
	private int autoPlayTrack = -1;

	// Counters and timers
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service position once a second. It reposts itself only while isPlaying is
			// true, so it stops by itself after a pause or stop; updatePlayerUi starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has no position yet, so the label shows
					// 0:00 instead of a formatted -1.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, which makes the time
	 * blink. It is started on a Paused state and stopped by stopBlinking.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Service connection listening
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The binder must be a ServiceBinder whose serviceRef holds an AudioService; any other
			// binder makes the cast throw. If get() returns null, audioService stays null and the
			// blocks below that need it are skipped.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
			serviceBound = true;

			// The player UI is refreshed before the playlists are reconciled, so the seek bar and
			// buttons first reflect whatever the service is already doing.
			updatePlayerUi();

			if (audioService != null) {
				// A service already paused on this list starts the blinking time as soon as the
				// bind completes.
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list takes this activity's list without playing it. A service
				// holding a matching list keeps it, and the activity and adapter adopt that same
				// object, so both share one current index and playback state. A service playing
				// some other list is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A track index from the launch intent takes priority over autoPlayFirst. Both are
				// cleared after one use, so a later rebind does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// The icons follow getShuffleMode and getRepeatMode, which read the stored preferences
			// before anything else.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The shared cache data file is selected first, and then this screen's own cache file
			// is merged into it.
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio116618_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			downloadRequest = null;
		}
	};

	/*
	 * Event name for analytics.
	 */
	private static String getEventName() {
		// Evaluates to "audio_event": the fixed word is lowercased and then given the suffix.
		return "Audio".toLowerCase() + "_event";
	}

	/*
	 * Get details for an Audio Item.
	 */
	private String describeItem(AudioItem audioItem) {
		// Builds the share text for one item. The result always passes through the listening_to
		// format string, so callers get that formatted text even for a null item or an item
		// without title or URI.
		String audioMessage = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Blank parts are left out, and commas appear only between parts that exist. For
				// example, title Song, no artist, album Best and year 1999 give "Song (Best,
				// 1999)". A title with no metadata gives just "Song".
				if (hasArtist || hasAlbum || hasYear) {
					audioMessage = title + " (";

					if (hasArtist) {
						audioMessage += artist;
						if (hasAlbum) {
							audioMessage += ", " + album;
						}
						if (hasYear) {
							audioMessage += ", " + year;
						}
					} else if (hasAlbum) {
						audioMessage += album;
						if (hasYear) {
							audioMessage += ", " + year;
						}
					} else if (hasYear) {
						audioMessage += year;
					}

					audioMessage += ")";
				} else {
					audioMessage = title;
				}

				// A shareable URI is appended after a single space, or stands alone when there was
				// no text before it.
				if (audioItem.hasShareableUri()) {
					if (audioMessage.length() > 0) {
						audioMessage += " ";
					}

					audioMessage += audioItem.uri;
				}
			} else {
				// With no title, the URI alone describes the item if it is non-empty; otherwise
				// the message stays blank.
				String urlText = audioItem.uri;
				if (urlText != null && urlText.length() > 0) {
					audioMessage = audioItem.uri;
				}
			}
		}

		// The message is passed as the format argument even when it is blank.
		return getString(R.string.listening_to, audioMessage);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio116618_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handle result
		switch (requestCode) {
			// Return from the system write-settings screen. Only the current canWrite state is
			// checked, not resultCode. When access is granted, the stored ringtone request is
			// replayed; otherwise it is discarded.
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						// setRingtoneWithPermission then runs the storage-permission step, which
						// may defer the request once more.
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		// Pass to superclass
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Handle back button
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Handle clicks
		if (view != null) {
			switch (view.getId()) {
				// Play goes to the list's current index, or 0 without a playlist, by sending an
				// intent. The service is therefore started rather than only bound.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", PGM_AUDIO_MODE);
						startService(intent);

						// Analytics
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio116618");
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// When the service plays this list, previous and next go to the service. Otherwise
				// only the local list's current index moves and the rows redraw, without starting
				// playback.
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				// Any mode other than SEQUENTIAL counts as on, so a click switches between
				// SEQUENTIAL and SHUFFLE.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing each new mode
					// in a toast.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
							break;

						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
							break;

						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle context menu item selected
		int trackIndex = item.getItemId();

		// Context items carry the track index as the item id and the action as the group id, as
		// onCreateContextMenu sets them. An id of -1 is passed straight to the superclass.
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// Ringtone, notification and alarm share one flow. With write-settings access, the
				// storage-permission step runs at once. Otherwise the user is first asked to grant
				// write settings, and the request resumes in onActivityResult.
				case 1:
					// Set ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case 2:
					// Set notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3:
					// Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4:
					// Share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String audioMessage = describeItem(audioItem);
								// A blank description falls back to a "listening to" message that
								// names the app.
								if (audioMessage.length() == 0) {
									audioMessage = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, audioMessage);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6:
					// Get track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// The lookup starts indirectly: pendingItem is stored, and showing the
							// progress dialog makes onPrepareDialog launch the task.
							pendingItem = audioItem;
							showDialog(DIALOG_ID_TRACK_INFO_WORKING);
						}
					}
					break;

				case 11:
					// Start download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable()) {
							// Live streams are never downloaded. The play intent becomes a
							// PendingIntent that the cache service receives for autoplay. That
							// intent carries the track index, the playlist id, the manager prefix
							// and a second PendingIntent that reloads the saved playlist file.
							if (!audioItem.type.isLive()) {
								// Each PendingIntent takes a fresh code from RequestCodes.next.
								// Two PendingIntents whose intents match and whose codes are equal
								// would otherwise resolve to the same one.
								int requestCode = RequestCodes.next();

								Playlist audioPlaylist = playlist;
								String audioTitle = audioItem.title;

								// Setup play intent
								Intent playIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", PGM_AUDIO_MODE);
								if (audioPlaylist != null) {
									playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", audioPlaylist.id);
								}
								playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Audio116618_PlaylistManager.getActionPrefix());
								if (audioTitle != null && !audioTitle.isEmpty()) {
									playIntent.putExtra("syvito.swahiliradio.extra.TITLE", audioTitle);
								}

								// Setup load intent
								Intent loadIntent = Audio116618_PlaylistManager.createLoadIntent(this, "Audio116618_playlist.json");
								playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								// Setup download intent
								PendingIntent downloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (downloadIntent != null) {
									// Start download
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri, false, true, downloadIntent);
									} else {
										// Without a bound cache service, the same download is
										// requested with a start intent that carries the URI, the
										// autoplay flag and the play PendingIntent.
										Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
										intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
										intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", downloadIntent);
										startService(intent);
									}

									// Analytics
									getEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Audio", "Play", "Audio116618");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;

				case 12:
					// Queue download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.type.isLive()) {
								// Queues the file for download without autoplay. It uses the bound
								// service when there is one, otherwise a start intent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri, false);
								} else {
									Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				case 13:
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Cancelling needs a bound cache service; there is no intent fallback.
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Groups 14 and 15 fall through to the same playTrack call and analytics event.
				case 14:
					// Play the stream
				case 15:
					// Play the file
					playTrack(trackIndex);

					// Analytics
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio116618");
					break;

				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						// Pause and stop act only when the chosen row is the current track of the
						// list the service is playing. For any other row the choice does nothing.
						if (playlist.matches(currentPlaylist) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if (playlist.matches(currentPlaylist) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 18:
					// Mark as played
					if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						boolean fileChanged;

						// Marking a track as played rewinds it. The service seeks to 0 when this
						// is its current track, and the cache's stored progress for the URI is
						// reset to 0 when the cache service is bound. Rows redraw only if one of
						// these happened.
						if (playlist.matches(currentPlaylist) && playlist.isCurrentIndex(trackIndex)) {
							fileChanged = true;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
						} else if (audioCacheService != null) {
							fileChanged = true;
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						} else {
							fileChanged = false;
						}

						if (fileChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Deletion goes through the cache service, directly when it is bound or
						// otherwise by a DELETE start intent carrying the URI.
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					// Unknown groups go to the superclass and are not consumed here.
					return super.onContextItemSelected(item);
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Handle create
		super.onCreate(savedInstanceState);

		// Get local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Audio116618_activity_title);

		// Inflate the music controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub. NO_ID leaves the inflated root with the
		// id set in its own layout. If inflation yields nothing, the stub is hidden.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View viewStubInflater = viewStub.inflate();
			if (viewStubInflater == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// This activity becomes the click listener for each control that exists; missing views are
		// skipped.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not resize the list, so RecyclerView can skip a full relayout when items
		// change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The screen's place in the list of screens
		if (activityIndex == -1) {
			activityIndex = AppTheme.getActivityIndex(this);
		}

		boolean gettingTrackInfo;
		// Restores the track-info and refresh state. A saved pendingItem counts as a lookup in
		// progress even when the dialog flag was false.
		if (savedInstanceState != null) {
			// Track information
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// New intent
		Intent intent = getIntent();
		if (intent != null) {
			// The launch intent may name a track to start once the service is bound; -1 means
			// none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Initialize playlist
		autoPlayFirst = false;
		// While the playlist manager is already loading or expanding, no new load or build is
		// started.
		if (!Audio116618_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is idle, an expandable list is loaded from its saved JSON file
			// through the manager, and its broadcast fills the list later. A fixed list is built
			// at once from the resource arrays with the stored modes and shown straight away.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio116618_track_types, R.array.Audio116618_track_files);
			if (playlistExpandable) {
				// Load the saved playlist, accepting one up to a day old unless track info is being shown
				needsRefresh = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Set the data file names
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio116618/playlist_17";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio116618_track_files, R.array.Audio116618_track_titles, R.array.Audio116618_track_descriptions, R.array.Audio116618_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				updateList();
			}
		} else {
			// On a fresh start while the manager is busy, there is no saved state, so the
			// expandable and refresh flags are worked out here. The list itself arrives later in a
			// manager broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio116618_track_types, R.array.Audio116618_track_files);
				needsRefresh = playlistExpandable;
			}

			// Check if refreshing
			if (Audio116618_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad support
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors use the theme's toolbar colour until
		// onToolbarSwatchReady supplies another one.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Handle create dialog
		Dialog dialog;
		// Each managed dialog is built only once here; onPrepareDialog fills in its content every
		// time it is shown.
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept so that onPrepareDialog and onSaveInstanceState can reach its
				// fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_ID_TRACK_INFO_WORKING:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the task with interruption and removes
				// the dialog, so it is rebuilt fresh next time. If no task is set, the cancel
				// changes nothing else.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ID_TRACK_INFO_WORKING);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Handle create options menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share
		if (shareMenuEnabled) {
			// The share item stays as an always-visible action with its icon only when
			// shareMenuEnabled is set; otherwise it is removed.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/*
	 * Delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		// Handle ad load
		super.onDelayedAdLoad();

		// Initialize ads
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Handle destroy

		// Kill the task
		if (infoTask != null) {
			// The info lookup is cancelled and its item cleared. Unbinding has already happened in
			// onStop, so only the reference is dropped.
			infoTask.cancel(true);
			infoTask = null;
		}

		// Clear pending item
		pendingItem = null;

		// Release the service
		audioService = null;

		// Pass to superclass
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Handle options menu item selected
		boolean result = false;

		switch (menuItem.getItemId()) {
			case R.id.share: {
				String audioMessage = "";
				// When the service has a track, it shares the service's now-playing text, unless
				// that text is the no_track placeholder, plus the current item's shareable URI.
				// Without a track it describes the list's current item. With neither, it names the
				// app.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						audioMessage = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (audioMessage.length() > 0) {
							audioMessage += " ";
						}

						audioMessage += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						audioMessage = describeItem(audioItem);
					}
				}

				if (audioMessage.length() == 0) {
					audioMessage = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
				}

				// Share
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, audioMessage);
				this.startActivity(intent);
				result = true;
				break;
			}

			// The list position is saved first, so updateList can scroll back to it once the
			// expanded list arrives.
			case R.id.refresh: {
				// Refresh
				saveListPosition();

				expandPlaylist();

				// Analytics
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio116618");
				result = true;
				break;
			}

			// Choosing a mode from the menu applies it without a toast.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			// Repeat choices take effect only while a playlist exists.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			// This item only reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
		}

		// Items consumed above return true; all others go to the superclass.
		return result || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		// Handle pause
		super.onPause();

		// Save list position
		saveListPosition();

		// Reset here, then set again by onRetainCustomNonConfigurationInstance during a
		// configuration change.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Handle prepare dialog
		// Pass to superclass
		super.onPrepareDialog(id, dialog);

		// Set up dialog
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				// Each optional field shows its heading, divider and text only when non-empty. The
				// title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView infoTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (infoTitle != null) {
						infoTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View infoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View infoArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView infoArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (infoArtistHeading != null) {
							infoArtistHeading.setVisibility(View.VISIBLE);
						}
						if (infoArtistLine != null) {
							infoArtistLine.setVisibility(View.VISIBLE);
						}
						if (infoArtist != null) {
							infoArtist.setText(trackInfoArtist);
							infoArtist.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoArtistHeading != null) {
							infoArtistHeading.setVisibility(View.GONE);
						}
						if (infoArtistLine != null) {
							infoArtistLine.setVisibility(View.GONE);
						}
						if (infoArtist != null) {
							infoArtist.setVisibility(View.GONE);
						}
					}

					View infoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View infoAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView infoAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (infoAlbumHeading != null) {
							infoAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (infoAlbumLine != null) {
							infoAlbumLine.setVisibility(View.VISIBLE);
						}
						if (infoAlbum != null) {
							infoAlbum.setText(trackInfoAlbum);
							infoAlbum.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoAlbumHeading != null) {
							infoAlbumHeading.setVisibility(View.GONE);
						}
						if (infoAlbumLine != null) {
							infoAlbumLine.setVisibility(View.GONE);
						}
						if (infoAlbum != null) {
							infoAlbum.setVisibility(View.GONE);
						}
					}

					View infoYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View infoYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView infoYear = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (infoYearHeading != null) {
							infoYearHeading.setVisibility(View.VISIBLE);
						}
						if (infoYearLine != null) {
							infoYearLine.setVisibility(View.VISIBLE);
						}
						if (infoYear != null) {
							infoYear.setText(trackInfoYear);
							infoYear.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoYearHeading != null) {
							infoYearHeading.setVisibility(View.GONE);
						}
						if (infoYearLine != null) {
							infoYearLine.setVisibility(View.GONE);
						}
						if (infoYear != null) {
							infoYear.setVisibility(View.GONE);
						}
					}

					View infoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View infoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView infoShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (infoShoutcastHeading != null) {
							infoShoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (infoShoutcastLine != null) {
							infoShoutcastLine.setVisibility(View.VISIBLE);
						}
						if (infoShoutcast != null) {
							infoShoutcast.setText(trackInfoShoutcast);
							infoShoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoShoutcastHeading != null) {
							infoShoutcastHeading.setVisibility(View.GONE);
						}
						if (infoShoutcastLine != null) {
							infoShoutcastLine.setVisibility(View.GONE);
						}
						if (infoShoutcast != null) {
							infoShoutcast.setVisibility(View.GONE);
						}
					}

					View infoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View infoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView infoDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (infoDescriptionHeading != null) {
							infoDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (infoDescriptionLine != null) {
							infoDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (infoDescription != null) {
							infoDescription.setText(trackInfoDescription);
							infoDescription.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (infoDescriptionHeading != null) {
							infoDescriptionHeading.setVisibility(View.GONE);
						}
						if (infoDescriptionLine != null) {
							infoDescriptionLine.setVisibility(View.GONE);
						}
						if (infoDescription != null) {
							infoDescription.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_ID_TRACK_INFO_WORKING:
				// Starting the lookup here ties it to the dialog. A live item queries its stream
				// URL with RemoteInfoTask unless isNewTrackUrl rejects it. An asset item opens its
				// file descriptor, and any other item is read from its URI. Each result, error or
				// rejection ends in showTrackInfo.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.type.isLive()) {
						String url = item.uri;
						if (isNewTrackUrl(url)) {
							pendingItem = item;
							RemoteInfoTask task = new RemoteInfoTask(new TrackInfoTask.Callback() {
								public void onPreExecute(String url) {
								}

								public void onTrackInfoReady(TrackInfo info) {
									showTrackInfo(item, info);
								}

								public void onTrackInfoError(String message) {
									showTrackInfo(item, null);
								}
							});
							infoTask = task;
							task.execute(url);
						} else {
							showTrackInfo(item, TrackInfo.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback() {
							public void onPreExecute(AssetFileDescriptor assetFd) {
							}

							public void onTrackInfoReady(TrackInfo info) {
								showTrackInfo(item, info);
							}

							public void onTrackInfoError(String message) {
								showTrackInfo(item, null);
							}
						};

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callbacks);
							infoTask = task;

							try {
								// Get file path
								String itemUrl = item.uri;
								String itemPrefix = playlist != null ? playlist.folder : null;
								// With folder "tracks" and uri "a.mp3", the asset path becomes
								// "tracks/a.mp3". A null or empty folder leaves the uri unchanged.
								if (itemPrefix != null && !"".equals(itemPrefix)) {
									itemUrl = itemPrefix + "/" + itemUrl;
								}

								AssetFileDescriptor fileDescriptor = getAssets().openFd(itemUrl);
								task.execute(fileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_ID_TRACK_INFO_WORKING);
											showTrackInfo(item, TrackInfo.empty());
										}
									});
								}
								break;
							}
						} else {
							UrlInfoTask task = new UrlInfoTask(callbacks);
							infoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With nothing pending, the progress dialog is removed on a later pass of the
					// handler's loop.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_ID_TRACK_INFO_WORKING);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Handle prepare options menu
		// Shuffle Mode submenu
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		// The submenu items that match the stored shuffle and repeat modes are checked each time
		// the menu opens. An unmatched repeat mode maps to off.
		SubMenu subMenu = menuItem != null ? menuItem.getSubMenu() : null;
		if (subMenu != null) {
			MenuItem menuItem1 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (menuItem1 != null) {
				menuItem1.setChecked(true);
			}
		}

		// Repeat Mode submenu
		menuItem = menu.findItem(R.id.repeat_mode);
		subMenu = menuItem != null ? menuItem.getSubMenu() : null;
		if (subMenu != null) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			int menuId;
			switch (repeatMode) {
				default:
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
			}

			MenuItem menuItem1 = subMenu.findItem(menuId);
			if (menuItem1 != null) {
				menuItem1.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Handle permissions
		switch (requestCode) {
			// Codes 1 to 3 are the ringtone types that setRingtoneWithPermission used as request
			// codes. On a grant, setRingtone runs for the remembered track. Whatever the outcome,
			// the pending values are cleared afterwards.
			case 1:
				// Permission request to set ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// Permission request to set notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// Permission request to set alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Reset pending values
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Handle restart
		super.onRestart();
		// Check if refreshing
		if (playlistExpandable) {
			AdManager.refresh();

			// Returning from the background, an expandable list follows the manager's stored
			// status. EXPANDED starts a fresh expansion, and SAVED reloads the saved file with a
			// one-day max age.
			PlaylistStatus playlistStatus = Audio116618_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Handle restore instance state
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Handle resume
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Handle Retain Non-configuration Instance Data
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Handle save instance state
		super.onSaveInstanceState(outState);

		// Objects
		if (pendingItem != null) {
			// The keys written here must match those that onCreate reads back, or the state is
			// silently lost on recreation.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Track information
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is open; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View infoScroll = trackInfoView.findViewById(R.id.scrollview);
			if (infoScroll != null) {
				int scrollY = infoScroll.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Handle start
		super.onStart();

		// Player type
		playerType = PodcastPreferences.getPlayMode(this);

		// Media player
		if (!serviceBound && !serviceBinding) {
			// BIND_AUTO_CREATE creates the service if needed, and the service receives the START
			// action and player type with its bind intent.
			serviceBinding = true;
			Intent intent = new Intent("syvito.swahiliradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", PGM_AUDIO_MODE);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Three local receivers: playback broadcasts from AudioService, results from
		// SetRingtoneService, and load, save and expand results from the playlist manager. Because
		// they are unregistered in onStop, none of them reacts while the activity is stopped.
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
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

		// Ringtone
		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Playlist
		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("syvito.swahiliradio.Audio116618.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("syvito.swahiliradio.Audio116618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("syvito.swahiliradio.Audio116618.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("syvito.swahiliradio.Audio116618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("syvito.swahiliradio.Audio116618.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// UI
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		// Handle stop
		super.onStop();

		// Save library
		if (playlistExpandable && !Audio116618_PlaylistManager.isSavingOrExpanding(this)) {
			// The save is skipped while the manager is already saving or expanding, so a new save
			// is not started on top of one in progress.
			savePlaylist();
		}

		// Cache
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Media player
		if (serviceBound) {
			// Unbinding resets both binding flags, so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Variables
		trackTitleView = null;
		// These view references are cleared so that updatePlayerUi and setTrackTitle look them up
		// again after a restart.
		seekBar = null;

		// Spinner
		stopRefreshSpinner();
	}

	// Hierarchy support
	/*
	 * Returns the list of parent class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		String[] classesArray = resources.getStringArray(R.array.activity_000_classes);
		return classesArray;
	}

	/*
	 * Whether the parent is reachable.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/*
	 * Whether the activity handles the custom window color.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/*
	 * Whether the toolbar is enabled.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/*
	 * Whether this is a detail or master activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/*
	 * Handle Toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		// A value of -1 means no swatch colour, and the controls keep their background. The title
		// text colour then becomes the base for the control tints, and -1 there falls back to the
		// theme colour.
		if (rgb != -1) {
			// Controls
			toolbarColor = rgb;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 * Sets up the player user interface.
	 */
	private void updatePlayerUi() {
		// When the service plays this list, the player is filled from it: the maximum from the
		// duration, the position, both times, the title and a progress poll while playing.
		// Otherwise the controls reset to 0:00 and no_track, the blinking stops and the rows
		// redraw.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no title view is cached,
					// nothing has been shown yet, or the placeholder is showing. A title or error
					// message already set by a broadcast is otherwise kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					String time;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						time = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call. Only a user drag seeks, and only when the
				// service plays this list; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/*
	 * Applies the theme colors to the controls.
	 */
	private void applyThemeColors(int baseColor) {
		// Toolbar
		if (baseColor == -1) {
			// Use theme standard color
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// With -1, the primary colour comes from the toolbar theme attribute. Without that
			// attribute, primaryColor keeps its previous value.
			if (themeId != 0) {
				int color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
				baseColor = color;
				primaryColor = baseColor;
			}
		} else {
			// Use custom color
			primaryColor = baseColor;
		}

		// Controls
		secondaryColor = primaryColor;
		// The secondary tint is derived from the theme and the primary colour. It equals the
		// primary colour when no toolbar theme is set.
		int baseThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (baseThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, baseThemeId), primaryColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView preButton = (ImageView)findViewById(R.id.prev);
		if (preButton != null) {
			preButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/*
	 * Returns the shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference comes first. The playlist, then the service, then SEQUENTIAL are
		// used only if no preferences object is returned.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/*
	 * Loads the shuffle mode from the shared preferences.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// A missing entry reads as SEQUENTIAL. A stored name that matches no constant makes
			// valueOf throw IllegalArgumentException.
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/*
	 * Returns the repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/*
	 * Loads the repeat mode from the shared preferences.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/*
	 * Returns the shared preferences.
	 */
	private SharedPreferences getPrefs() {
		// One private file named by PREF_TAG holds both modes.
		return getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
	}

	/*
	 * Restores the list.
	 */
	private void restoreListPosition() {
		// The list position uses the activity's own preferences file, which is separate from the
		// mode file returned by getPrefs.
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/*
	 * Saves the list.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// A result of -1, meaning no fully visible row, is stored as 0. The playback state
			// name and current index are stored alongside it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/*
	 * Updates the list.
	 */
	private void updateList() {
		// List adapter
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on first use, with this activity as both click and context-menu
		// listener; later calls only swap its playlist. The scroll position is then restored and
		// any pending auto-play is handled.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, Audio116618.this, Audio116618.this, playlist, R.layout.audio_list_row_audio116618));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.matches(audioService.getPlaylist());
				// Since && binds tighter than ||, this reads as stopped, or paused on a different
				// list. A list that is playing, or paused on the same list, is not interrupted.
				// The pending request is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isSameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/*
	 * Expands the playlist.
	 */
	private void expandPlaylist() {
		// The manager gets a playlist built from a bare expander with this screen's path and
		// modes, then an EXPAND intent with the resource array ids and the JSON file name.
		// SAVE_AFTER_EXPANDING asks it to write the result to that file. A PLAYLIST_EXPANDED or
		// ERROR broadcast later stops the spinner started here.
		Intent intent = new Intent("syvito.swahiliradio.Audio116618.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio116618_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio116618/playlist_17";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio116618_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio116618_track_files);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio116618_track_titles);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio116618_track_descriptions);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio116618_track_types);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116618_playlist.json");
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/*
	 * Determines whether the services are playing the current list.
	 */
	private boolean isPlayingThisPlaylist() {
		// True when the service's list matches this one. It need not be the same object, and the
		// service need not actually be playing.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/*
	 * Saves the playlist.
	 */
	private void savePlaylist() {
		// The list travels through the manager's static current-playlist slot, not the intent, so
		// it is set before the SAVE intent is sent.
		Intent intent = new Intent("syvito.swahiliradio.Audio116618.PlaylistManager.action.SAVE", null, this, Audio116618_PlaylistManager.class);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116618_playlist.json");
		Audio116618_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/*
	 * Loads the playlist.
	 */
	private void loadPlaylist(long milliseconds) {
		// Load
		Intent intent = new Intent("syvito.swahiliradio.Audio116618.PlaylistManager.action.LOAD", null, this, Audio116618_PlaylistManager.class);
		// The manager answers with PLAYLIST_LOADED, whose list the receiver takes from
		// getCurrentPlaylist, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the
		// list instead.
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116618_playlist.json");
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
		startService(intent);
	}

	/*
	 * Hands a loaded playlist to the service, keeping the current track where possible.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		// If the service already holds a different list object that matches the new one, its
		// current track is found in the new list so playback keeps its place. If the service's
		// list does not match, the method returns without touching the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Example: if the service's index 3 still holds the playing item, 3 is kept.
					// If the index is -1 or points at another item, the playing item is searched
					// in the new list, first as an item and then by URI. Only a valid index is
					// applied.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied onto the new list before the list is
				// installed.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/*
	 * Starts the refresh spinner in the toolbar.
	 */
	private void startRefreshSpinner() {
		// Without a refresh item, the request is remembered in startProgressWhenReady and carried
		// out later by onCreateOptionsMenu.
		boolean startLater;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	/*
	 * Stops the refresh spinner in the toolbar.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		startProgressWhenReady = false;
	}

	/*
	 * Can write settings.
	 */
	private boolean canWriteSettings() {
		boolean result;

		// Before API 23 there is no separate write-settings grant to check, so access counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/*
	 * Set ringtone with permission check.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		// The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code,
		// so onRequestPermissionsResult can map the answer back to a ringtone type.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		// Check storage permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a dialog explains first and only OK sends the request. The
			// cancel button or dismissing the dialog clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Build message
				String message = getString(R.string.file_save_permission_request);

				// Show dialog
				showPermissionRationale(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request write permissions
								ActivityCompat.requestPermissions(Audio116618.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Request write permissions
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
				return;
			}
		} else {
			// Set the ringtone
			switch (type) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Storage permission was already granted, so the change went ahead and nothing stays
			// pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/*
	 * Request permissions to write settings
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		// OK opens the system write-settings screen for this package. onActivityResult, under
		// REQUEST_WRITE_SETTINGS_PERMISSION, checks access again and resumes the request.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		// Build message
		String message = getString(R.string.write_settings_permission_request);

		// Show dialog
		showPermissionRationale(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:syvito.swahiliradio"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;

					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/*
	 * Shows a permission request.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/*
	 * Sets the track as a ringtone, notification or alarm sound.
	 */
	private void setRingtone(int trackIndex, int type) {
		// Checks run in order: storage mounted, playlist present, valid track, not a live stream,
		// and for ringtones a phone radio. Each failure shows its own toast. Otherwise
		// SetRingtoneService receives the item, folder and type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
		// phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/*
	 * Whether a cached file exists on storage.
	 */
	private boolean cachedFileExists(String fileName) {
		// False without a bound cache service or a non-empty name; otherwise it checks for the
		// file in the service's cache directory.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	@Override
	public void onItemClick(int position) {
		// Handle item click
		if (position < 0) {
			// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
			return;
		}

		// Play the track
		playTrack(position);

		// Analytics
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio116618");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Handle create context menu
		if (playlist != null) {
			// Entries use the action as group id and the row position as item id, which
			// onContextItemSelected decodes. Track info is offered only for an existing item, and
			// the ringtone entry also needs a phone radio.
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Set ringtone
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}

				// Set notification sound
				if (notificationEnabled) {
					menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}

				// Set alarm sound
				if (alarmEnabled) {
					menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}

				// Share
				if (shareEnabled) {
					menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// Message
	private String getRingtoneTypeName(int type) {
		int resId;

		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	// Track info

	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		// Get info from task
		infoTask = null;
		// The lookup state is cleared at once. The dialog work is posted to the handler, which was
		// created on the main thread with the activity.
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_TRACK_INFO_WORKING);

					// Set strings for dialog
					String shoutcastInfo;
					// Null or empty info shows only the item title and no status text. Otherwise
					// the song title follows two line breaks, for example "Station", a blank line,
					// then "Song". The status lines list online state, current and unique
					// listeners, peak, maximum and bitrate.
					if (info != null && info != TrackInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;

					// Artist, album and year are set blank here, so onPrepareDialog hides those
					// rows. The description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);

					isNewTrackUrl(item.uri);
				}
			});
		}
	}

	// Track info helpers

	private boolean isNewTrackUrl(String url) {
		// False for a null URL or for the URL held in lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	/*
	 * Ends the lookup once its result is in.
	 */
	void resetTrackInfo() {
		// Performs the same clearing as the start of showTrackInfo, but without showing a dialog.
		infoTask = null;
		pendingItem = null;
	}

	/*
	 * The info dialog shows new fields from their top.
	 */
	void populateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/*
	 * The menu is rebuilt for the info now shown.
	 */
	void refreshTrackInfoViews() {
		// invalidateOptionsMenu makes the system call onPrepareOptionsMenu again.
		invalidateOptionsMenu();
	}

	// UI

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the title is still restored
		// and saved later.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while the service plays this list. Otherwise play shows, even if the
		// service is playing some other list.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * Sets the shuffle icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Off resets the shuffle drawable and uses the secondary tint. On keeps the current
		// drawable and uses the primary tint.
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/*
	 * Sets the repeat icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// OFF shows the repeat icon in the secondary tint. ONE_TRACK shows the repeat-one icon and
		// ALL_TRACKS the repeat icon, both in the primary tint.
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				default:
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Playlist

	/*
	 * Sets the shuffle mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
		// Turning shuffle on reshuffles the local list. Turning it off only changes the mode and
		// keeps the current order. The mode is then stored, so getShuffleMode returns it from now
		// on.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when its order differs from the local list.
			// When both are the same object after adoption, the order matches, so the list is not
			// shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/*
	 * Sets the repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
		// The mode goes to the service through its setter and onto the local list directly, and is
		// then shown and stored.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/*
	 * Shows a status update.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Playing

	/*
	 * Plays the track.
	 */
	private void playTrack(int trackIndex) {
		// Get track
		if (playlist != null) {
			// The current index is set on the local list before the item is read through the
			// adapter, whose rows follow the same list. Without a service or an item nothing
			// plays.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// If the service is not bound, the same play intent is used to bind, and
		// onServiceConnected later refreshes the UI; otherwise the UI refreshes now.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			// Start playing
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start service and play track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	// Cache download

	/*
	 * Syncs the cache states with the playlist.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * doInBackground dereferences this field, so it must be set before execute.
		 */
		Audio116618 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Reconciles each track's cache entry with storage. A downloaded entry whose file is
			// missing is marked not downloaded. An entry in the DOWNLOADED state is confirmed or
			// reset to NONE. Returns TRUE when any entry changed, so onPostExecute redraws the
			// list.
			Playlist currentPlaylist = activity.playlist;
			Boolean result = Boolean.FALSE;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				// The network policy decides whether cached files may be checked and whether
				// queued downloads may start. With cache use off, canPlay stays false, so every
				// downloaded entry is marked not downloaded.
				boolean cacheReadable = NetworkPolicy.isCacheAllowed();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

				AudioItem syncItem;
				boolean isSync;

				// With a service, this pass also restarts queued downloads when the policy allows.
				// It marks PLAYING or STREAMING entries STOPPED unless they are the service's
				// current item on this list, and writes STREAMING, PLAYING or PAUSED for that
				// current item.
				if (activity.audioService != null) {
					isSync = activity.playlist.matches(activity.audioService.getPlaylist());
					syncItem = isSync ? activity.audioService.getCurrentItem() : AudioItem.empty();

					String url;
					int itemCount = activity.playlist.size();
					// isCancelled is checked on each pass, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							boolean isSyncPosition = item.isSameAs(syncItem);

							if (activity.audioCacheService.hasItem(url)) {
								boolean canPlay = false;

								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (cacheReadable) {
										canPlay = activity.cachedFileExists(cacheItem.fileName);
									}

									if (!canPlay) {
										activity.audioCacheService.setItemDownloaded(url, false);
										result = Boolean.TRUE;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheReadable) {
											canPlay = activity.cachedFileExists(cacheItem.fileName);
										}

										if (canPlay) {
											activity.audioCacheService.setItemDownloaded(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}

										result = Boolean.TRUE;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLive()) {
											activity.audioCacheService.downloadFile(item.uri, false);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isSync || !isSyncPosition) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										result = Boolean.TRUE;
									}
								}
							}

							if (isSync && isSyncPosition) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									state = null;
								}

								if (state != null) {
									activity.audioCacheService.setItemStatus(url, state);
									result = Boolean.TRUE;
								}
							}
						}
					}
				} else {
					// Update cache item status
					String url;
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;

							if (activity.audioCacheService.hasItem(url)) {
								boolean canPlay = false;

								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (cacheReadable) {
										canPlay = activity.cachedFileExists(cacheItem.fileName);
									}

									if (!canPlay) {
										activity.audioCacheService.setItemDownloaded(url, false);
										result = Boolean.TRUE;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheReadable) {
											canPlay = activity.cachedFileExists(cacheItem.fileName);
										}

										if (canPlay) {
											activity.audioCacheService.setItemDownloaded(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}

										result = Boolean.TRUE;
									}
								}
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean resultFlag = (Boolean)result;

			// Only a run that finished uncancelled and changed something redraws the rows.
			if (!isCancelled() && resultFlag) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Broadcast receivers
	/*
	 * Service receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this list, so playback of another
			// list never changes this player.
			if (isPlayingThisPlaylist()) {
				if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
					intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", PGM_AUDIO_MODE);
					// The state extra must hold a PlaybackState name; valueOf throws on null or an
					// unknown name.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing already shows pause and resets the time, so the controls react
						// before audio starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();

							// Stopping blanks a real title but keeps the no_track placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							updatePlayerUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						// Paused shows play and starts the blinking time.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;

						default:
							break;
					}

					// Rows redraw after every state change so each row's state indicator follows
					// it.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int audioSeekPosition = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(audioSeekPosition);
						setCurrentTimeText(TimeFormatter.format(audioSeekPosition));
					}
				} else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");
					// An empty text shows the placeholder. A non-empty text is blanked while the
					// service is stopped and a real title is showing.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/*
	 * Cache service receiver.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * Playlist manager receiver.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.swahiliradio.Audio116618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Before the list is replaced, this records whether the service has no list or one
				// that matches the old list; only then is the new list pushed to the service
				// again. The stored modes are copied onto the loaded list, so the preferences win.
				boolean playbackEquivalent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Load the playlist
				Playlist loadedPlaylist = Audio116618_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					updateList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is saved back at once, carrying the current modes.
					savePlaylist();

					if (playbackEquivalent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkHelper != null) {
									blinkHelper.start();
								}
							}
						}
					}
				}
			} else if ("syvito.swahiliradio.Audio116618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager could not load a saved list, it is expanded from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("syvito.swahiliradio.Audio116618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check if playing list will be changed
				boolean playbackEquivalent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get pointer to list in playlist manager
				Playlist loadedPlaylist = Audio116618_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					updateList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playbackEquivalent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stop the refresh spinner
				stopRefreshSpinner();
			} else if ("syvito.swahiliradio.Audio116618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("syvito.swahiliradio.Audio116618.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// An unknown status name makes valueOf throw. Only ERROR_EXPANDING is acted
					// on, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop the refresh spinner
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/*
	 * Set ringtone receiver.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("syvito.swahiliradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
