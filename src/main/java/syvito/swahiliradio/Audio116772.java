/*
 * Shows an audio playlist with player controls and hands playback to a bound AudioService,
 * downloads to AudioCacheService, and playlist loading, expanding and saving to
 * Audio116772_PlaylistManager through intents. onCreate either builds the playlist at once from
 * resource arrays or asks the manager to load a saved JSON copy, which comes back through
 * PlaylistManagerReceiver and is synced with the service's queue. onStart binds the player and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them. The playlist field, audioService and the stored shuffle and repeat preferences
 * are shared by every handler. The UI follows the service through the connection callback, state
 * broadcasts and a one-second progress poller, while context menu groups trigger track info
 * dialogs, ringtone setting behind a two-step permission flow, sharing and cache actions.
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
 * Serves as its own click, row, context menu and activity callback listener, so the adapter and
 * buttons all report back into the methods below.
 */
public class Audio116772 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, ActivityCallbacks.ActivityResultCallback, ActivityCallbacks.ActivityCallbackListener {

	private static boolean startupFlag = true;
	/**
	 * One static checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * Background colour from the toolbar swatch, painted onto the music controls bar in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether service text may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; until then almost every
	 * handler checks it for null and skips service work.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * When this is null, the download and delete actions fall back to starting AudioCacheService
	 * with explicit intents instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so no background sync outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;

	// Track info
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text shown in dialog 2; onTrackInfoLoaded fills them and they
	 * are written to and read from the saved instance state so a recreated dialog shows the same
	 * values.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(3), read by onPrepareDialog to pick
	 * a task, and cleared when the result arrives or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Volatile because TrackLoadCallback.onError writes it from the task side while isNewHtml
	 * reads it on the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need the playlist manager to expand them; it decides between
	 * loading or expanding through the manager and building the playlist in place, and whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started as soon as both the service and the playlist are ready, in
	 * onServiceConnected or refreshList, and then cleared.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem exists only after onCreateOptionsMenu; refreshAnimating remembers a spinner
	 * request made before that, and needRefresh decides whether the refresh item stays in the menu
	 * at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheNotifier connectionHolder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet looked up; onCreate fills it from AppTheme only once so a value set earlier
	 * is kept.
	 */
	int activityIndex = -1;
	/**
	 * Request kind (1 ringtone, 2 notification, 3 alarm) and row position carried across the
	 * settings screen and permission dialogs; -1 means nothing is pending, and every result or
	 * cancel path resets both.
	 */
	private int pendingRequest = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast so quick mode changes replace the text instead of
	 * stacking messages.
	 */
	private Toast toast = null;
	/**
	 * Both colours are replaced by applyToolbarColors during onCreate and again when a toolbar
	 * swatch arrives.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * bindRequested stops a second bindService between asking to bind and the connection callback;
	 * onStop clears both flags after unbinding so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the context menu entries and the matching actions in onContextItemSelected;
	 * shareMenuAllowed only controls the toolbar share item.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuAllowed = false;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables such as the track info
	 * UI run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it
	 * is consumed once by onServiceConnected or refreshList.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when the player service binds: stores the service, refreshes the controls, reconciles
	 * which playlist instance both sides use, then performs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder only holds a reference to the service, so audioService can still be null
			// here and the code below checks it before use.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Refreshed first so the seek bar, times and buttons reflect what the service is
			// already doing before the queue is touched.
			refreshPlayerUi();

			// Blink the elapsed time while our playlist is paused.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// If the service already holds a non-empty playlist that matches ours, its instance is
			// adopted so the current index and state are shared; if it holds a different non-empty
			// playlist, nothing is replaced and the service keeps playing that list; only an empty
			// or missing queue gets ours.
			if (playlist != null && audioService != null) {
				// Check if the service already has a playlist queued up.
				Playlist queuedPlaylist = audioService.getPlaylist();

				if (queuedPlaylist != null && queuedPlaylist.size() != 0) {
					if (playlist.matches(queuedPlaylist)) {
						// The queued playlist is our playlist so use the service's copy.
						playlist = queuedPlaylist;

						// Reset service so it knows playlist has changed but don't start playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(queuedPlaylist);
						}
					}
				}
				else {
					// Service doesn't have a playlist.  Queue ours up.
					audioService.setPlaylist(playlist);

					// Reset service so it knows playlist has changed but don't start playback.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the intent wins over the generic start-at-zero request;
				// both flags are cleared so a later reconnect does not restart playback, e.g.
				// AutoPlayTrack=3 plays index 3 and then autoPlayTrack becomes -1.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// The indicator icons are redrawn after connecting because the modes may now come from
			// the service when no preference or playlist supplies them.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at one data file and then told to load and merge a
	 * second one; on disconnect cacheService itself stays set, only cacheBound and
	 * connectionHolder are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio116772_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			connectionHolder = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible while playback is
	 * paused; stopBlinking puts it back to visible because a stop can land on the hidden phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and moves the seek bar and elapsed time; a position of -1
	 * means the service has none and is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// The next poll is scheduled only while the service reports playing, so
						// the chain ends on its own after pause or stop and refreshPlayerUi starts
						// it again.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Row tap from the adapter; a negative index such as RecyclerView.NO_POSITION (-1) is ignored
	 * before any playback or analytics work.
	 */
	@Override
	public final void onItemClick(int index) {
		// Check for invalid index.
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		// The play event is logged after the request whether or not playTrackAt found an item or a
		// service.
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio116772");
	}

	/**
	 * Moves the local current index first, then, only when both the adapter row and the service
	 * exist, hands the playlist to the service and sends a play intent carrying the index;
	 * otherwise only the local selection changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			// Pass playlist to service.
			audioService.setPlaylist(playlist);

			// Reset service so it knows playlist has changed but don't start playback.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// The action and class come from the bound service, so the play command goes to the
			// same service the activity is bound to.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Dropping the cached title view makes the next setTrackTitle look the view up again.
			titleView = null;

			// If the service is not bound yet, binding with the same intent lets
			// onServiceConnected refresh the UI once it connects; when bound, the UI is refreshed
			// at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Builds the long-press menu: the group id encodes the action and the item id carries the row
	 * position, which onContextItemSelected reads back, e.g. sharing row 4 adds group 4 with item
	 * id 4.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		// Out-of-range positions get no menu entries at all.
		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			// Get Info
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both the flag and telephony; hasTelephony also returns true
		// when no TelephonyManager is available.
		if (ringtoneAllowed) {
			// Set as Ringtone only on devices with telephony
			if (hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			// Set as Notification Sound
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			// Set as Alarm Sound
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			// Share
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the menu group id and treats the item id as the playlist row; an item id of -1
	 * or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		int index = -1;
		boolean handled = true;

		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int group = menuItem.getGroupId();
			switch (group) {
			// Remembers the item and opens the progress dialog; onPrepareDialog for id 3 then
			// starts the actual fetch.
			case 6:
				// Fetch and Display Track Metadata
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						pendingItem = item;
						showDialog(3);
					}
				}
				break;

			// Each sound type has two steps: without system-settings write access the user is
			// first sent to the settings screen, otherwise the storage permission step runs; codes
			// 1, 2 and 3 map to ringtone, notification and alarm later.
			case 1:
				// Set as Ringtone if allowed
				if (ringtoneAllowed) {
					index = itemId;
					if (canWriteSettings()) {
						requestPermissionAndSet(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				// Set as Notification Sound if allowed
				if (notificationAllowed) {
					index = itemId;
					if (canWriteSettings()) {
						requestPermissionAndSet(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				// Set as Alarm Sound if allowed
				if (alarmAllowed) {
					index = itemId;

					if (canWriteSettings()) {
						requestPermissionAndSet(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			// Builds a text/plain send intent from describeItem; without a playlist or item a
			// toast is shown and no intent is started.
			case 4:
				// Share if allowed
				if (shareAllowed) {
					intent = null;

					if (playlist != null) {
						int messageId = 0;
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							String title = describeItem(item);

							final String playingText;
							if (title.length() == 0) {
								playingText = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
							}
							else {
								playingText = title;
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playingText);
						}
						else {
							messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					}
					else {
						int messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Groups 14 and 15 behave like a row tap: play that row and log the event.
			case 14:
			case 15:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio116772");
				break;

			// Pause is sent only when the service is playing this playlist and the row is its
			// current track; any other row is ignored.
			case 16:
				if (audioService != null && playlist != null) {
					boolean playingList = playlist.matches(audioService.getPlaylist());

					if (playingList && playlist.isCurrentIndex(itemId)) {
						// Reset service so it knows playlist has changed but don't start playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Stop follows the same rule as pause: only the current row of the playlist the
			// service is playing reacts.
			case 17:
				if (audioService != null && playlist != null) {
					boolean playingList = playlist.matches(audioService.getPlaylist());

					if (playingList && playlist.isCurrentIndex(itemId)) {
						// Reset service so it knows playlist has changed but don't start playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Rewind clears the stored progress for the row's uri; if the row is the current track
			// of the playing list the service also seeks to 0. index is set only when something
			// changed, and only then is the list redrawn.
			case 18:
				if (audioService != null && playlist != null) {
					boolean playingList = playlist.matches(audioService.getPlaylist());

					if (playingList && playlist.isCurrentIndex(itemId)) {
						// Reset service so it knows playlist has changed but don't start playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Rewind the current track.
						audioService.seekTo(0);

						if (cacheService != null) {
							String uri = playlist.getUri(itemId);
							cacheService.setProgress(uri, 0);
						}

						index = itemId;
					}
					else {
						// For a row that is not playing, the reset depends on the cache service
						// being bound; without it nothing happens.
						if (cacheService != null) {
							String uri = playlist.getUri(itemId);
							cacheService.setProgress(uri, 0);
							index = itemId;
						}
					}

					if (index != -1) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Download-then-play builds a pending play intent, with playlist id, manager prefix,
			// title and a nested pending intent that reloads the playlist JSON, and gives it to
			// the cache service to fire once the file is ready; live or non-downloadable items are
			// skipped.
			case 11:
				// Download and play when done
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						// Each PendingIntent gets its own code from RequestCodes.next(), so the
						// play and reload intents are not merged with each other or with earlier
						// ones.
						int requestCode = RequestCodes.next();

						// Set up params for loading the playlist
						String audioFilename = "Audio116772_playlist.json";
						Playlist queue = playlist;
						final String playlistTitle = item.title;

						Intent playIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);

						if (queue != null) {
							playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", queue.id);
						}
						playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Audio116772_PlaylistManager.actionPrefix());
						if (playlistTitle != null && !playlistTitle.isEmpty()) {
							playIntent.putExtra("syvito.swahiliradio.extra.TITLE", playlistTitle);
						}

						Intent loadIntent = Audio116772_PlaylistManager.createLoadIntent(this, audioFilename);
						playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
								this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise the same pending
							// intent rides on a DOWNLOAD intent that starts the service.
							if (cacheService != null) {
								cacheService.startDownload(item.uri, false, true, playPendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio116772");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Plain download with autoplay off, again via the bound service or a DOWNLOAD intent
			// when it is not bound.
			case 12:
				// Download
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(item.uri, false);
						}
						else {
							Intent cacheIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent fallback here.
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			// Deleting the cached file works bound or unbound, using a DELETE intent in the second
			// case.
			case 19:
				// Delete downloaded file
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteFile(item.uri);
						}
						else {
							Intent cacheIntent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", item.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio116772_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Delegates to the shared static checker with the "material" parent name.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up views, restores saved state, then picks how the playlist is obtained: the manager if
	 * it is busy, a load or expand through it if the track arrays are expandable, or a direct
	 * build from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio116772_activity_title);

		// The controls layout is inflated into the stub before the play, pause and other buttons
		// are looked up, since those views live in it; with NO_ID the inflated root keeps the id
		// from its own layout.
		ViewStub musicViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicViewStub != null) {
			musicViewStub.setLayoutResource(R.layout.music_controls);
			musicViewStub.setInflatedId(View.NO_ID);
			View controlsView = musicViewStub.inflate();
			if (controlsView == null) {
				musicViewStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The recycler view is assumed present; later code calls getAdapter on it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityIndex == -1) {
			activityIndex = AppTheme.getActivityIndex(this);
		}

		// lastShowingTrackInfo is also set when an info fetch was pending, so a recreated activity
		// that was busy with track info does not count as needing new data.
		boolean lastShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastShowingTrackInfo = showingTrackInfo;
			// Keys here must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				lastShowingTrackInfo = true;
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

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A launching intent may name a track to start; -1 means none.
		Intent intent = getIntent();
		if (intent != null) {
			// Check if we need to start playback of a specific track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// Only one request is made while the manager is idle; an expandable playlist is loaded
		// from JSON with a one-day maximum age on a fresh start (1000*60*60*24 = 86,400,000 ms),
		// or 0 when track info was showing.
		if (!Audio116772_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio116772_track_types, R.array.Audio116772_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				boolean needNewData = !showingTrackInfo && !lastShowingTrackInfo;
				long maxAge = needNewData ? (1000 * 60 * 60 * 24) : 0;

				loadPlaylist(maxAge);
			}
			else {
				// Build the playlist from the title, file, description and audio type arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The non-expandable path builds the playlist synchronously from the title, file,
				// description and type arrays and fills the list at once.
				expander.path = "Audio116772/playlist_21";

				expander = expander.fromResources(this, R.array.Audio116772_track_files, R.array.Audio116772_track_titles, R.array.Audio116772_track_descriptions, R.array.Audio116772_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}
		else {
			// If the manager is already busy, as after recreation during a load, no new request is
			// sent; the result arrives through PlaylistManagerReceiver, and the expandable flag is
			// recomputed only when there is no saved state to restore it from.
			if (savedInstanceState == null) {
				// Check whether or not our playlist is expandable and keep that around.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio116772_track_types, R.array.Audio116772_track_files);
				needRefresh = playlistExpandable;
			}

			// Keeps the refresh spinner running for an expansion already under way.
			if (Audio116772_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume controls should be for audio, not ringtones.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// The display rotation is captured once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the colours from the toolbar theme until a swatch
		// arrives.
		applyToolbarColors(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode is re-read on each start so a changed preference takes effect.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binds only if neither bound nor already waiting for a connection.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("syvito.swahiliradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so every start/stop cycle registers each exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
			filter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
			filter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
			filter.addAction("syvito.swahiliradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshing here reattaches the seek bar that onStop dropped.
		refreshPlayerUi();
	}

	/**
	 * On return from the background an expandable playlist is re-expanded if the manager reports
	 * EXPANDED, or reloaded with a one-day maximum age (86,400,000 ms) if it reports SAVED; other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio116772_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is written to preferences on every pause so restoreScroll can return
		// to it.
		saveScroll();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager reports it is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio116772_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancel cache sync asynctask.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind AudioService if necessary.
		if (serviceBound) {
			// Unbinding resets both flags so onStart binds again next time.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next refreshPlayerUi and setTrackTitle look them up
		// again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels an info fetch still running and drops the pending item and service reference
		// before the activity is destroyed.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 means no swatch colour, so the controls bar keeps its current
		// background; the foreground value is always passed on.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	/**
	 * Handles the control buttons; play, pause and stop need a bound service and do nothing
	 * without one.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the local playlist to the service and starts at its current index, or
				// 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio116772");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When the service is playing this playlist it moves tracks itself; otherwise only the
			// local index steps and the list redraws, and without a playlist a toast is shown.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast text.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (getRepeatMode()) {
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is kept and pinned to the bar only when allowed, otherwise removed.
		if (shareMenuAllowed) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh is possible; a spinner requested before the
		// menu existed is started now that refreshItem is set.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (this.refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the current shuffle and repeat modes; any repeat
		// mode other than ONE_TRACK or ALL_TRACKS shows as off.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				int modeId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeId = R.id.shuffle_mode_off;
				}
				else {
					modeId = R.id.shuffle_mode_on;
				}

				menuItem = subMenu.findItem(modeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int modeId;
				switch (mode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;

					default:
						modeId = R.id.repeat_mode_off;
						break;
				}

				menuItem = subMenu.findItem(modeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode;
		String toastString;
		boolean handled = true;

		// Shuffle cases leave handled false but still apply the mode after the switch, so the
		// superclass also sees the item; repeat changes need a playlist.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			else {
				handled = false;
			}
			break;

		// Share text prefers the service's now-playing text plus a shareable uri, then the local
		// current item, then a generic line with the app name, e.g. now playing X with shareable
		// uri U gives the listening_to text for X followed by a space and U.
		case R.id.share:
			// Build the "Listening to" string.
			toastString = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				// Now-playing text equal to the no_track string is treated as empty.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					toastString = getString(R.string.listening_to, title);
				}

				// Append the URI when the item allows it.
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (toastString.length() > 0) {
						toastString += " ";
					}
					toastString += audioItem.uri;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					toastString = describeItem(item2);
				}
			}

			// Fall back to a generic text.
			if (toastString.length() == 0) {
				toastString = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, toastString);
			startActivity(intent);
			break;

		// The scroll position is saved before expanding so refreshList can restore it when the
		// expanded playlist arrives.
		case R.id.refresh:
			saveScroll();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio116772");
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent2);
			}
			break;

		default:
			handled = false;
			break;
		}

		if (shuffleMode != null) {
			setShuffleMode(shuffleMode, null);
		}

		// The superclass gets the item whenever this method did not fully handle it.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 apply the stored row as ringtone, notification or alarm when the first
		// result is granted; a denial does nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared after every result, including codes passed to the
		// superclass.
		pendingRequest = -1;
		pendingPosition = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending info item is saved so a recreated activity can resume the fetch from
		// onPrepareDialog.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// left out and restoring falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Playlist Management
	private void loadPlaylist(final long maxAgeMilliSecs) {
		// Asks the manager to load the saved JSON playlist no older than maxAgeMilliSecs; the
		// answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
		// triggers expandPlaylist.
		Intent loadPlaylistIntent = new Intent("syvito.swahiliradio.Audio116772.PlaylistManager.action.LOAD", null, this, Audio116772_PlaylistManager.class);
		loadPlaylistIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116772_playlist.json");
		loadPlaylistIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadPlaylistIntent);
	}

	private void startRefreshAnimation() {
		// If the menu item isn't ready yet, start the animation once it is.
		if (refreshItem != null) {
			// With the menu item present the spinner is attached now; otherwise refreshAnimating
			// defers it to onCreateOptionsMenu.
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}

	void stopRefreshAnimation() {
		// The spinner view is removed only if the item exists, but the deferred flag is cleared
		// either way so no late spinner starts.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		refreshAnimating = false;
	}

	private void expandPlaylist() {
		// Hands the manager a fresh playlist carrying path, modes and owner through its static
		// setter, then sends the resource ids and file name; the manager saves after expanding and
		// reports back with PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent expandIntent = new Intent("syvito.swahiliradio.Audio116772.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio116772_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio116772/playlist_21";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio116772_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio116772_track_files);
		expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio116772_track_titles);
		expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio116772_track_descriptions);
		expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio116772_track_types);
		expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116772_playlist.json");
		expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	private void savePlaylist() {
		// Saving passes the playlist through the manager's static setter, set before the SAVE
		// intent is sent.
		Intent intent = new Intent("syvito.swahiliradio.Audio116772.PlaylistManager.action.SAVE", null, this, Audio116772_PlaylistManager.class);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116772_playlist.json");

		Audio116772_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Creates the adapter on first use and swaps its playlist afterwards, restores scroll, then
	 * performs pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio116772);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScroll();

		if (playlist != null && audioService != null) {
			boolean playlistEquals;
			if (autoPlayTrack >= 0) {
				playlistEquals = playlist.matches(audioService.getPlaylist());

				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so an ongoing session is not replaced; e.g. AutoPlayTrack=2 with the
				// service paused on this same list plays nothing, yet autoPlayTrack is still
				// cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistEquals)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay) {
				playlistEquals = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistEquals)) {
					playTrackAt(0);
				}
			}
			else {
				return;
			}

			// Reached only after one of the autoplay branches ran; with neither request the method
			// returned above.
			pendingAutoPlay = false;
		}
	}

	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The saved row defaults to 0 when nothing was stored.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScroll() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, stored as 0 so restoreScroll goes to the top.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// Playback state and current index are stored next to the list position;
						// commit writes synchronously.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;

			// SEQUENTIAL and unknown modes use the plain shuffle drawable in the inactive colour;
			// SHUFFLE keeps the current drawable and only switches to the accent colour.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = accentColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
		// Change local playlist if necessary.
		if (playlist != null) {
			// The local playlist is reshuffled each time SHUFFLE is chosen.
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Change service playlist if connected and playlist is loaded.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service's playlist is reshuffled only when its order differs from the local one
			// or no local playlist exists, so an instance shared with the service, as adopted in
			// onServiceConnected, is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// The chosen mode is stored under PLAYLIST_MODE, and that stored value then takes
		// precedence in getShuffleMode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show Toast message.
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;

			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
		// Change service playlist if connected.
		if (audioService != null) {
			// The mode goes to the service, the local playlist, the icon and the REPEAT_MODE
			// preference, each step skipped when its target is missing.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show Toast message.
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	private SharedPreferences getPrefs() {
		// The preference file is named per AudioActivity, not per instance, so the stored modes
		// apply to any activity reading this name.
		return getSharedPreferences("syvito.swahiliradio.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference wins; since loadShuffleMode supplies SEQUENTIAL when the key is
		// missing, the playlist and service fallbacks are reached only when no preferences object
		// is returned.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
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
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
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

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode mode = prefs != null ?
			Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		return mode;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setRingtone(int position, int type) {
		// Check for external storage
		if (isStorageMounted()) {
			// Checks run in order: external storage mounted, playlist present, valid row, not a
			// live stream, and telephony for the ringtone type; the first failure shows its own
			// toast.
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (!item.type.isLive()) {
						// Notification and alarm sounds are allowed without telephony; only the
						// ringtone type needs it.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							final String playlistFilesFolder = playlist.folder;
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlistFilesFolder);
							intent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", type);

							this.startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
		// Only the three RingtoneManager types used by setRingtone are accepted; any other value
		// throws IllegalArgumentException.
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the title view cannot be found, so the text survives
		// until the view exists.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * True for a non-null string different from lastBadHtml. Nothing in this class assigns
	 * lastBadHtml except restoring it (TrackLoadCallback would, but nothing creates one), so a
	 * non-null uri usually counts as new.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;

		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				isNew = true;
			}
		}

		return isNew;
	}

	private boolean isPlayingCurrentPlaylist() {
		boolean playlistEquals = false;

		// False whenever the service or the local playlist is missing.
		if (audioService != null && playlist != null) {
			playlistEquals = playlist.matches(audioService.getPlaylist());
		}

		return playlistEquals;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the service is playing this playlist; otherwise play is shown,
		// so at most one of the two buttons is visible.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		// Update relevant buttons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (!showPause) {
				playButton.setVisibility(View.VISIBLE);
			}
			else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void refreshPlayerUi() {
		// The seek bar is looked up fresh each call; without it nothing else here is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// When the service plays this playlist the controls mirror it and the poller is started;
		// otherwise everything is reset to zero times, the no_track title, no blinking and a
		// redrawn list.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The service title is shown only when no title is cached or the no_track text is
				// on screen, so an error message or custom text is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				String time;
				// A position of -1 is shown as 0:00 with the bar at 0; the total time uses the
				// same rule for a duration of -1.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					time = TimeFormatter.format(seekPosition);
				}
				else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);

				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// A new listener is set on each refresh; only user drags seek, and only while this
			// playlist is the one playing, though the elapsed time label follows the drag either
			// way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinking();

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void stopBlinking() {
		// Restores visibility after stopping because the timer may have left the view hidden; it
		// needs the time view to have been looked up first.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, int position) {
		// Stores the pending request, then asks for confirmation; OK opens the system
		// write-settings screen for this package with code 50, handled in onActivityResult, while
		// cancel or the negative button clears the pending values.
		pendingRequest = requestCode;
		pendingPosition = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:syvito.swahiliradio"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequest = -1;
					pendingPosition = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void requestPermissionAndSet(final int requestCode, int position) {
		// With storage permission already held the sound is applied at once and the pending values
		// cleared; otherwise a rationale dialog or a direct permission request follows, and
		// onRequestPermissionsResult finishes the job.
		pendingRequest = requestCode;
		pendingPosition = position;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequest = -1;
			pendingPosition = -1;
		}
		else {
			// When a rationale is due, the permission request is only sent after OK, using
			// pendingRequest, which still equals requestCode at that point.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request the missing permissions.
							ActivityCompat.requestPermissions(Audio116772.this, new String[]{ permission }, pendingRequest);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequest = -1;
							pendingPosition = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{ permission }, requestCode);
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// After returning from the settings screen, write access is checked again; if granted and
		// a request is still pending, the flow continues with the storage permission step,
		// otherwise the pending values are cleared.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequest != -1 && pendingPosition != -1) {
					requestPermissionAndSet(pendingRequest, pendingPosition);
				}
			}
			else {
				pendingRequest = -1;
				pendingPosition = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void applyToolbarColors(int swatchColor) {
		// -1 means take the primary colour of the toolbar theme; if that theme attribute does not
		// resolve, accentColor keeps its previous value.
		if (swatchColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
				accentColor = swatchColor;
			}
		}
		else {
			accentColor = swatchColor;
		}

		// The inactive colour starts equal to the accent and becomes the theme's secondary colour
		// for that accent when a toolbar theme exists; the shuffle and repeat indicators use it,
		// the other controls and texts the accent.
		inactiveColor = accentColor;

		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), accentColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Write access to system settings is checked only from Android 6.0 (API 23) on; earlier
		// versions always report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The shared toast is created on first use with empty text and then reused for every
			// message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	void onTrackInfoLoaded(final AudioItem item, final TrackInfo trackInfo) {
		// Clears the task and pending item right away, then posts the UI work so it runs on the
		// main thread even when a task calls this from elsewhere.
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String shoutcastTemp = "";
					// Compared by reference with TrackInfo.empty(), so only that shared empty
					// value, or null, skips the stream details.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String newline = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// A non-zero online field selects the online status text; the listener
						// counts and bitrate follow on separate lines.
						int status = trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						shoutcastTemp = getString(status) + newline +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}

					// Artist, album and year are always cleared here, so the dialog only shows
					// title, stream details and description.
					trackInfoShoutcast = shoutcastTemp;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// The progress dialog is removed before the info dialog opens, so the two
					// never show together.
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The info dialog shows new fields from their top.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * The menu is rebuilt for the info now shown; the track info fields keep their values.
	 */
	void clearTrackInfoFields() {
		invalidateOptionsMenu();
	}

	/**
	 * Builds the share line: title, then album, artist and year in parentheses joined by commas,
	 * then a shareable uri; without a title the uri alone is used. e.g. title Show, artist A, year
	 * Y, no album gives Show (A, Y), wrapped in listening_to.
	 */
	private String describeItem(AudioItem item) {
		String title = "";

		if (item != null) {
			String stationName = item.title;
			if (stationName != null && stationName.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumExists = album != null && album.length() > 0;
				boolean artistExists = artist != null && artist.length() > 0;
				boolean yearExists = year != null && year.length() > 0;

				title = stationName;
				if (albumExists || artistExists || yearExists) {
					title += " (";
					if (albumExists) {
						title += album;
						if (artistExists) {
							title += ", " + artist;
						}
						if (yearExists) {
							title += ", " + year;
						}
					}
					else {
						if (artistExists) {
							title += artist;
							if (yearExists) {
								title += ", " + year;
							}
						}
						else if (yearExists) {
							title += year;
						}
					}
					title += ")";
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}

		// Every path returns the listening_to string, even when title is still empty.
		return getString(R.string.listening_to, title);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alertDialog;

		// Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
		// onSaveInstanceState; OK or cancel clears showingTrackInfo.
		switch (id) {
		case 2:
			// Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			alertDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3:
			// Progress while fetching track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, but only
			// when a task is recorded.
			alertDialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;

						// removeDialog drops the cached managed dialog so the next showDialog(3)
						// builds a fresh one.
						removeDialog(3);
					}
				}
			});
			break;

		default:
			alertDialog = super.onCreateDialog(id);
			break;
		}

		return alertDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills dialog 2 from the trackInfo fields; each section's heading, divider and text are
		// shown together when its text is non-empty and hidden together otherwise.
		if (id == 2) {
			if (!showingTrackInfo) {
				return;
			}

			if (trackInfoView != null) {
				TextView lineTextView;
				View lineView;
				TextView textView;

				lineTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (lineTextView != null) {
					// An empty or missing title shows the track_has_no_title text instead.
					lineTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist Information
				lineView = trackInfoView.findViewById(R.id.artist_heading);
				View textLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textLineView != null) {
						textLineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textLineView != null) {
						textLineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album Information
				lineView = trackInfoView.findViewById(R.id.album_heading);
				textLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textLineView != null) {
						textLineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textLineView != null) {
						textLineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Release Year Information
				lineView = trackInfoView.findViewById(R.id.year_heading);
				textLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textLineView != null) {
						textLineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textLineView != null) {
						textLineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast Information
				lineView = trackInfoView.findViewById(R.id.shoutcast_heading);
				textLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textLineView != null) {
						textLineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textLineView != null) {
						textLineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				lineView = trackInfoView.findViewById(R.id.description_heading);
				textLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textLineView != null) {
						textLineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable so it runs after
						// the text has been laid out; this only happens when a description is
						// shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textLineView != null) {
						textLineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch for the pending item: live streams use RemoteInfoTask
			// unless the uri matches the last failed one, local assets use AssetInfoTask, and
			// everything else uses UrlInfoTask.
			final AudioItem item = pendingItem;
			if (item != null) {

				if (item.type.isLive()) {
					// A live uri equal to lastBadHtml skips the network and shows the dialog with
					// empty info straight away.
					if (!isNewHtml(item.uri)) {
						onTrackInfoLoaded(item, TrackInfo.empty());
					}
					else {
						pendingItem = item;

						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfoReady(TrackInfo trackInfo) {
								Audio116772.this.onTrackInfoLoaded(item, trackInfo);
							}
						};

						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
				else {
					pendingItem = item;

					final TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
						@Override
						public void onTrackInfoReady(TrackInfo trackInfo) {
							Audio116772.this.onTrackInfoLoaded(item, trackInfo);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;

						try {
							String assetPath;
							String assetFilename = item.uri;
							// The asset path is the item uri alone when the playlist folder is
							// null or empty, otherwise folder/uri.
							String playlistFolder = playlist != null ? playlist.folder : null;
							if (playlistFolder == null || "".equals(playlistFolder)) {
								assetPath = assetFilename;
							}
							else {
								assetPath = playlistFolder + "/" + assetFilename;
							}
							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
						}
						catch (IOException e) {
							e.printStackTrace();

							// If the asset cannot be opened the fetch is dropped and an empty
							// result is posted, so the progress dialog closes and the title-only
							// info dialog opens.
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										onTrackInfoLoaded(item, TrackInfo.empty());
									}
								});
							}
						}
					} else {
						UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
						infoTask = urlInfoTask;
						urlInfoTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With no pending item, as after recreation without one, the progress dialog is
				// just removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	// Keeps our playlist and the service's playlist in step.
	private void syncPlaylistAndService(Playlist newPlaylist) {
		// When the service holds another playlist instance that matches the new one, the service's
		// current track is carried over; the new list then gets the service's playback state and
		// becomes its queue, while a non-matching service playlist makes the method return without
		// changes.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// The service's index is trusted only if it still points at the service's
					// current item; otherwise the item is searched in the new list, first by item
					// and then by uri, e.g. stale index 5 with the item found at 7 makes 7
					// current.
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newTrackIndex = newPlaylist.indexOf(currentItem);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							newTrackIndex = -1;
						}
					}

					// A -1 or out-of-range result leaves the new playlist's own current index
					// alone.
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}

				// Always sync up the playlist state with the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached also when the service had no playlist, which hands it the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"syvito.swahiliradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"syvito.swahiliradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the manager's broadcasts: LOADED and EXPANDED install the new playlist, NOT_LOADED
	 * starts an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean servicePlaylistEquals;
			if ("syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Records before replacing the playlist whether the service was on the old one; it
				// stays true when the service is bound but holds no playlist.
				servicePlaylistEquals = audioService != null;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null) {
						servicePlaylistEquals = servicePlaylist.matches(playlist);
					}
				}

				// Keep the current modes for the loaded playlist.
				Playlist.RepeatMode saveRepeatMode = getRepeatMode();
				// Modes are read before the playlist field is replaced because getShuffleMode and
				// getRepeatMode can fall back to it; they are then forced onto the loaded list.
				Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio116772_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = saveRepeatMode;
					playlist.shuffleMode = saveShuffleMode;

					syncPlaylistAndService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded playlist is saved back right away and the player controls and blink
					// state refreshed; the expanded branch skips both because the manager already
					// saves after expanding.
					savePlaylist();

					// If the service was on the old playlist it receives the new instance, even
					// when syncPlaylistAndService returned early.
					if (servicePlaylistEquals) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				servicePlaylistEquals = audioService != null;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null) {
						servicePlaylistEquals = servicePlaylist.matches(playlist);
					}
				}

				// Keep the current modes for the expanded playlist.
				Playlist.RepeatMode saveRepeatMode = getRepeatMode();
				Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio116772_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = saveRepeatMode;
					playlist.shuffleMode = saveShuffleMode;

					syncPlaylistAndService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (servicePlaylistEquals) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops after an expansion even if the manager supplied no playlist.
				stopRefreshAnimation();
			}
			else if ("syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			}
			else if ("syvito.swahiliradio.Audio116772.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws if the status name is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the service's broadcasts to the controls, ignoring all of them unless the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
				intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name; a null or unknown name makes
				// Enum.valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);

				switch (playbackState) {
				// Preparing shows the new title and the pause button and resets the bar and
				// elapsed time before playback begins.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");

					updatePlayPauseButtons(false);
					stopBlinking();

					// On stop the title is blanked unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing runs a full refresh, which also restarts the progress poller.
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}

				// Update play/pause/stopped state in the list.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The list is redrawn after every state change so rows show the new play, pause or
				// stop state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra moves the bar to 0.
					int seekPosition = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while stopped any other text is replaced
				// by an empty title unless no_track is already on screen.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// Keep the no track message; clear any other text while stopped.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Syncs the cache state of each track with the player and the files on disk.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; the task reads the playlist and both services through it.
		 */
		Audio116772 activity;

		/**
		 * Reconciles each track's cache record with the files on disk and the player state,
		 * returning true when any record changed so onPostExecute redraws the list.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean result = false;

			if (playlist != null && activity.cacheService != null) {

				// Get network usage policies once for this asynctask.
				boolean allowDownloadStart = NetworkPolicy.isCacheAllowed();
				// Both network policies are read once so the whole pass uses the same answers.
				boolean allowQueuedDownloads = NetworkPolicy.isDownloadAllowed();

				if (activity.audioService != null) {

					boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					// For a playlist the service is not playing, AudioItem.empty() stands for the
					// current track so no row counts as current.
					AudioItem currentTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								boolean cacheExists = false;

								if (cacheItem.downloaded) {
									// The disk is checked only when the cache may be used. If it
									// may not, cacheExists stays false and the record is marked
									// not downloaded.
									if (allowDownloadStart && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String fullPath = activity.cacheService.getFilePath(uri);
										File file = new File(fullPath);
										cacheExists = file.exists();
									}

									if (!cacheExists) {
										activity.cacheService.setItemDownloaded(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A record in the DOWNLOADED state without the downloaded flag
									// gets the flag when its file exists, or is reset to NONE when
									// it does not.
									if (allowDownloadStart && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String fullPath = activity.cacheService.getFilePath(uri);
										File file = new File(fullPath);
										cacheExists = file.exists();
									}
									if (cacheExists) {
										activity.cacheService.setItemDownloaded(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads resume only when the policy allows them and the
								// item is downloadable and not live.
								if (allowQueuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.downloadFile(item.uri, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A record still marked PLAYING or STREAMING for a track that
									// is not current in the playing list is set to STOPPED.
									if (!playingCurrentPlaylist || !isCurrentTrack) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playingCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState state;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								else {
									// A current track that is neither playing nor paused keeps its
									// record as it is.
									continue;
								}
								activity.cacheService.setItemStatus(uri, state);
								result = true;
							}
						}
					}
				}
				else {
					// Without a player service only the disk checks run; queued downloads and play
					// states are left alone.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); ++i) {

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								boolean cacheExists = false;

								if (cacheItem.downloaded) {
									if (allowDownloadStart && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String fullPath = activity.cacheService.getFilePath(uri);
										File file = new File(fullPath);
										cacheExists = file.exists();
									}
									if (cacheExists) {
										continue;
									}
									activity.cacheService.setItemDownloaded(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowDownloadStart && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String fullPath = activity.cacheService.getFilePath(uri);
										File file = new File(fullPath);
										cacheExists = file.exists();
									}

									if (cacheExists) {
										activity.cacheService.setItemDownloaded(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a boxed boolean, so this cast holds; the list is redrawn only
			// when something changed and the task was not cancelled.
			Boolean completed = (Boolean) result;
			if (!isCancelled() && completed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Connects a remote load to the activity: errors -3 and -1 store the reported string in
	 * lastBadHtml, so isNewHtml later treats a matching uri as already failed, and a successful
	 * load goes straight to onTrackInfoLoaded.
	 */
	static final class TrackLoadCallback implements RemoteInfoTask.LoadCallback {
		final Audio116772 activity;
		final AudioItem item;

		TrackLoadCallback(Audio116772 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onError(String result, int errorCode) {
			if (errorCode == -3 || errorCode == -1) {
				activity.lastBadHtml = result;
			}
		}

		@Override
		public final void onLoaded(TrackInfo trackInfo) {
			activity.onTrackInfoLoaded(item, trackInfo);
		}
	}
}
