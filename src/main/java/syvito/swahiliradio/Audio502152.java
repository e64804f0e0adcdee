/*
 * Runs a screen that lists the tracks of one playlist and drives playback through a bound
 * AudioService, with transport buttons, a seek bar, shuffle and repeat toggles, and actions on
 * each row. The playlist is either built at once from resource arrays or, when expandable,
 * obtained from a playlist manager service that loads a saved file or expands the list and answers
 * with local broadcasts. onStart binds the player service and registers three broadcast receivers,
 * and onStop saves an expandable list, unbinds and unregisters them, so service broadcasts reach
 * the screen only while it is started. Shuffle and repeat choices live in shared preferences and
 * take precedence over the playlist's own fields. Track details are fetched by a background task
 * behind a progress dialog and then shown in a second dialog whose fields survive recreation
 * through the saved instance state.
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
 * Acts as the click listener for its own controls and as the row-click and context-menu listener
 * for the PlaylistAdapter, so one instance handles both the transport bar and the list rows.
 */
public class Audio502152
	extends
		AndromoActivity
	implements
		View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener,
	ActivityCallbacks.ActivityResultCallback,
	ActivityCallbacks.ActivityCallbackListener{

	/**
	 * The same file name goes into the load, expand, save and cache-play intents, so every
	 * playlist manager request made here works on one stored list.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio502152_playlist.json";

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE. The list scroll position is kept elsewhere, in the
	 * activity's own getPreferences file.
	 */
	private static final String PLAYER_PREFERENCES = "syvito.swahiliradio."+"AudioActivity";

	/**
	 * Dialog ids for the managed showDialog calls: DIALOG_GET_TRACK_INFO is a spinner shown while
	 * a task fetches metadata, and showTrackInfo later swaps it for DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * The three sound request codes double as permission request codes, and setSoundWithPermission
	 * and onRequestPermissionsResult map each one to a RingtoneManager type.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	/**
	 * Used only with startActivityForResult for the system write-settings page, and checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/** Maximum age of a saved playlist before it is reloaded: one day. */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	private int toolbarSwatchColor;
	/**
	 * A backgroundColor of -1 means no swatch color, so the controls bar keeps its layout
	 * background. The vibrant color is passed on either way, and applyColorTheme treats -1 as a
	 * cue to use the toolbar theme's primary color.
	 */
	@Override protected void onToolbarSwatchReady(int backgroundColor, int vibrantColor) {
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		// set colors for items that have color from swatch
		applyColorTheme(vibrantColor);
	}

	/**
	 * Overridden with an empty body, so the base class's handling of leaving by the home button
	 * does not run for this screen.
	 */
	@Override protected void onUserLeaveHint() {}

	/**
	 * Any item left with handled false falls through to the base class. That includes the shuffle
	 * items, and the repeat items when no playlist exists yet.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved before expansion starts, so refreshPlaylistView can
			// restore it when the expanded list arrives in the PLAYLIST_EXPANDED broadcast.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio502152");
				handled = true;
				break;

			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// The service's now-playing text is preferred, followed by a space and the current
			// item's URI when it is shareable. For example, title X and URI u give the
			// listening_to string filled with X, then " u". Without a service track, the selected
			// playlist item is described instead. If no text was built, the app name is used.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// A title equal to the no_track string only means nothing is playing, so it is
					// not shared.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// Stop is sent as a service intent rather than as a direct call, so the service
			// handles it on the same path as its other actions.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The pending sound request. The code selects ringtone, notification or alarm, and the type
	 * actually holds the playlist position. Both return to -1 once the request is carried out,
	 * refused or cancelled, and onActivityResult resumes only when both are set.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionType = -1;

	private static boolean isFirstLaunch = true;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Static, so every instance of this screen asks the same checker object in isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

	/**
	 * trackInfoView is the inflated body of the info dialog. The string fields are what
	 * onPrepareDialog shows, and they go into the saved state with trackInfoScrollY so a recreated
	 * activity rebuilds the same dialog.
	 */
	protected View trackInfoView;
	protected int trackInfoScrollY;
	protected String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Compared with an item URI by hasChangedHtml. Being volatile, a write on one thread is seen
	 * by reads on others.
	 */
	protected volatile String lastInfoHtml;

	/**
	 * The item whose details are being fetched and the task doing the fetch. Both are cleared by
	 * showTrackInfo, by cancelling the progress dialog and in onDestroy.
	 */
	protected AudioItem pendingTrackInfoItem;
	protected TrackInfoTask trackInfoTask;

	/**
	 * playlistExpandable decides whether the list comes from the playlist manager. autoPlayPending
	 * asks refreshPlaylistView or the service connection to start track 0. retainingConfig is set
	 * in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;

	/** The recycler view for listing audio tracks. */
	protected RecyclerView recyclerView;

	/** The layout manager for the recycler view. */
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshSpinning records a spinner request made before the refresh item exists, and
	 * onCreateOptionsMenu starts that spinner once the item is inflated. needRefreshAction keeps
	 * the refresh item in the menu; onCreate sets it only for expandable lists.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;

	/**
	 * statusText mirrors the last title given to setTrackTitle. It is compared with the no_track
	 * string to decide whether service text should replace or clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private String statusText;
	private AudioCacheNotifier helper;

	/** The service for playing audio. */
	private AudioService audioService;
	/**
	 * Each receiver is created and registered in onStart and nulled in onStop. The null checks in
	 * onStart stop a second registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;

	/** The SeekBar for indicating and manipulating the seek position. */
	private SeekBar seekBar;

	/** The TextView showing the current playback time. */
	private TextView timeCurrentView;

	/** The TextView showing the duration of the track. */
	private TextView timeTotalView;

	/** The TextView for letting users know the currently playing track. */
	private TextView trackTitleView;

	/** The ImageButton for play. */
	private ImageButton playButton;

	/** The ImageButton for pause. */
	private ImageButton pauseButton;

	/**
	 * A single toast reused by showToast, so quick taps on the mode toggles update one toast's
	 * text instead of creating new ones.
	 */
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Filled from the default display's rotation in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * The share item becomes an always-visible action with an icon only when shareInMenu is set;
	 * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and a
	 * spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs each time the menu opens and checks the submenu entry matching the current modes, so
	 * the marks follow changes made through the on-screen indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// shuffleMode
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleResId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleResId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// repeatMode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any mode not listed below both map to the repeat-off entry.
				int repeatResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatResId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(repeatResId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}

		switch (v.getId()) {

			// The service is given this screen's playlist before the play intent goes out. It then
			// plays from the list's current index, or from 0 when there is no playlist.
			case R.id.play:
				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio502152");
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// When the service is absent or on another list, only the local selection moves and
			// the rows are redrawn; nothing starts playing.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Tapping the shuffle indicator flips between the two modes and announces the new one
			// in a toast.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;

			// The repeat indicator cycles from off to one track, then to all tracks, then back to
			// off, with a toast for each step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;

		}
	}

	/**
	 * Each entry takes the row position as its item id and the action as its group id;
	 * onContextItemSelected decodes both. An invalid position adds nothing. A missing item still
	 * gets the generic header, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {

		if ( ! (playlist != null && playlist.isValidIndex(position))) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {

			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);

		} else {

			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && isPhoneDevice()) {
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();
		// A context item id of -1 cannot be a row position, so the item is passed to the base
		// class.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {

			// The item is stored and the progress dialog opened. onPrepareDialog then starts the
			// fetch for pendingTrackInfoItem.
			case MENU_GROUP_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			// Without permission to change system settings, the user is first sent to the settings
			// page. onActivityResult then resumes with the stored code and position.
			case MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_CODE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_CODE_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
					}
				}
				break;

			case MENU_GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_CODE_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
					}
				}
				break;

			// Shares the chosen row's listening_to text. The app name is used when the built text
			// is empty. Missing playlist or item gives a toast and no intent.
			case MENU_GROUP_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								String label = AppTheme.getAppName(this, activityIndex);
								shareText = getString(R.string.listening_to, label);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

			// Starts a download that plays when ready. The play request is wrapped in a
			// PendingIntent carrying the track index, playlist id, manager prefix and title, plus
			// a second PendingIntent that loads PLAYLIST_FILE_NAME through the playlist manager.
			// Live streams and non-downloadable items are skipped.
			case MENU_GROUP_CACHE_PLAY_NOW:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// Each PendingIntent gets a fresh request code. Without that,
						// PendingIntents differing only in extras would resolve to the same one.
						int requestCode = RequestCodes.next();
						Playlist p = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", position);
						playIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
						if (p != null) {
							playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Audio502152_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("syvito.swahiliradio.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Audio502152_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE_NAME);
						playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
						PendingIntent playPendingIntent =
							PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service takes the download call directly. Otherwise
							// the same request goes out as a DOWNLOAD intent with the AUTOPLAY and
							// AUTOPLAY_INTENT extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(
									audioItem.uri,
									false,
									true,
									playPendingIntent);
							} else {
								Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
								intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio502152");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download without playing, through the bound cache service or, when it is not bound,
			// through a DOWNLOAD intent with AUTOPLAY false.
			case MENU_GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(audioItem.uri, false);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; with no binding the choice does nothing.
			case MENU_GROUP_CACHE_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case MENU_GROUP_CACHE_SELECT:
			case MENU_GROUP_CACHE_PLAY:
				playTrack(position);

				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio502152");
				break;

			// Pause and stop apply only when the service plays this list and the row is its
			// current track. Autoplay is turned off before the intent goes out.
			case MENU_GROUP_CACHE_PAUSE:
				if (audioService != null && playlist != null &&
					(playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_GROUP_CACHE_STOP:
				if (audioService != null && playlist != null &&
					(playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// For the current track the player is rewound to 0 and the cached progress is reset.
			// For any other row only the stored progress is reset, which needs the cache service.
			// The rows are redrawn when either happened.
			case MENU_GROUP_CACHE_REPLAY:
				if (audioService != null && playlist != null) {
					boolean refreshAdapter = false;
					if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
								playlist.getUri(position), 0);
						}
						refreshAdapter = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(
								playlist.getUri(position), 0);
							refreshAdapter = true;
						}
					}
					if (refreshAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deleting the cached copy goes through the bound service when present, or through a
			// DELETE intent otherwise.
			case MENU_GROUP_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteFile(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onItemClick(int position) {

		// A negative position carries no row, so it is ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventKey();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio502152");
	}

	/**
	 * Group ids of the context entries. The group id alone selects the action in
	 * onContextItemSelected, so the values must stay distinct.
	 */
	private static final int MENU_GROUP_INFO       = 6;
	private static final int MENU_GROUP_RINGTONE     = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM        = 3;
	private static final int MENU_GROUP_SHARE        = 4;
	private static final int MENU_GROUP_CACHE_PLAY_NOW = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_CACHE_SELECT = 14;
	private static final int MENU_GROUP_CACHE_PLAY = 15;
	private static final int MENU_GROUP_CACHE_PAUSE = 16;
	private static final int MENU_GROUP_CACHE_STOP = 17;
	private static final int MENU_GROUP_CACHE_REPLAY = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * Resolved in onCreate while still -1. It is used to look up the app name for share text.
	 */
	int activityIndex = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio502152_activity_title);
	}

	/** A flag to indicate whether the ringtone feature is available. */
	private boolean ringtoneAllowed = false;

	/** A flag to indicate whether the notification feature is available. */
	private boolean notificationAllowed = false;

	/** A flag to indicate whether the alarm feature is available. */
	private boolean alarmAllowed = false;

	/** A flag to indicate whether the share feature is available. */
	private boolean shareAllowed = false;

	/** A flag to indicate whether a share menu item should be added. */
	private boolean shareInMenu = false;

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Indicates whether the audio service is using this activity's playlist. */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist()));
	}

	@Override
	protected boolean isParentReachable() {

		return parentReachabilityChecker.isReachable(this, "material");
	}

	/** The handler for dispatching to the UI thread. */
	private final Handler handler = new Handler();

	/** The {@link ServiceConnection} used when binding to the main audio service. */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// Once bound, playTrack refreshes the UI directly instead of binding again.
			audioService = (AudioService)(((ServiceBinder)binder).serviceRef.get());
			serviceBound = true;

			// The UI is refreshed first so the seek bar and title reflect whatever the service is
			// already doing when the screen connects.
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinkingTime();
			}

			// A service with no list, or an empty one, adopts this screen's list without autoplay.
			// If the service already holds a matching list, the screen switches to the service's
			// instance so both share one current index and state.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.matches(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioPlaylist);
						}
					}
				}
				// A track requested by the launch intent takes priority over a pending autoplay of
				// track 0. Each request is cleared once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}

	};

	/** A flag to indicate whether the service is currently bound. */
	private boolean serviceBound = false;

	private boolean bindingInProgress = false;

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			audioCacheService = (AudioCacheService)(((ServiceBinder)binder).serviceRef.get());
			cacheServiceBound = true;

			// The shared cache data file is selected before this screen's own cache file is merged
			// in.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio502152_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;

			helper = null;
		}

	};

	/**
	 * Records the request, then either asks for storage permission or, when it is already granted,
	 * sets the sound at once. A rationale dialog comes first when Android says one is due. The
	 * soundType argument is the playlist position and is passed on as the item index.
	 */
	private void setSoundWithPermission(int requestCode, int soundType) {

		pendingPermissionCode = requestCode;
		pendingPermissionType = soundType;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
														Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String rationale = getString(R.string.file_save_permission_request);
				showPermissionRationale(
					rationale,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {

								case DialogInterface.BUTTON_POSITIVE:
									// The stored code is used as the request code, so
									// onRequestPermissionsResult can tell which sound type was
									// asked for.
									ActivityCompat.requestPermissions(Audio502152.this,
																new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																pendingPermissionCode);
									break;

								// Cancel and any other button both drop the pending request.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionCode = -1;
									pendingPermissionType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {

							pendingPermissionCode = -1;
							pendingPermissionType = -1;
						}
					});

			} else {

				ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}

		} else {

			// Maps the request code to the RingtoneManager type and sets the sound for the stored
			// position, then clears the pending request.
			switch (requestCode) {

				case REQUEST_CODE_RINGTONE:
					setRingtoneOfType(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_NOTIFICATION:
					setRingtoneOfType(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_ALARM:
					setRingtoneOfType(pendingPermissionType, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionCode = -1;
			pendingPermissionType = -1;
		}
	}

	/** Asks the user to allow changing system settings before setting a sound. */
	private void requestWriteSettingsPermission(int requestCode, int soundType) {

		pendingPermissionCode = requestCode;
		pendingPermissionType = soundType;

		showPermissionRationale(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					switch (which) {

						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system page for this package. The answer comes back to
							// onActivityResult under REQUEST_WRITE_SETTINGS.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:syvito.swahiliradio"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingPermissionType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {

					pendingPermissionCode = -1;
					pendingPermissionType = -1;
				}
			});
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILE_NAME, passing a maximum age in milliseconds.
	 * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * leads to expandPlaylist.
	 */
	private void loadPlaylist(long periodMillis) {
		Intent intent =
			new Intent
				(
				"syvito.swahiliradio.Audio502152.PlaylistManager.action.LOAD",
				null,
				this,
				Audio502152_PlaylistManager.class
				);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", periodMillis);
		startService(intent);
	}

	/** Helper function: Show a dialog with a positive and negative (cancel) button. */
	private void showPermissionRationale(String message,
							DialogInterface.OnClickListener onClickListener,
							DialogInterface.OnCancelListener onCancelListener) {

		// One listener serves both buttons and tells them apart by its which argument; the cancel
		// listener covers back presses and outside taps.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/** The blinker that blinks the current time when on pause. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;

	/** Updates the seek bar and current time once a second while playing. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int playerPosition = audioService.getPosition();
					// A position of -1 means the service has none, so the label falls back to
					// 0:00.
					if (playerPosition != -1) {

						seekBar.setProgress(playerPosition);
						setCurrentTime(TimeFormatter.format(playerPosition));

					} else {

						seekBar.setProgress(playerPosition);
						setCurrentTime("0:00");
					}

					// If the player is still playing, then schedule another update
					// one second from now.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// ====================================================================
	// coloring
	// ====================================================================

	private void applyColorTheme(int vibrantColor) {

		// With -1, the toolbar theme's primary color becomes activeColor when the theme attribute
		// resolves; otherwise activeColor keeps its previous value. The secondary color derived
		// from it tints the shuffle and repeat indicators, and updateShuffleIcon and
		// updateRepeatIcon re-tint those later by mode.
		if (vibrantColor == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr));
			}
		} else {
			activeColor = vibrantColor;
		}

		inactiveColor = activeColor;
		int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			Context toolbarThemeId = ThemeUtils.resolveTheme(this, toolbarThemeAttr);
			inactiveColor = ThemeUtils.getSecondaryColor(toolbarThemeId, activeColor);
		}

		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Before Android 6.0 the settings permission is granted at install, so no runtime check is
	 * needed and true is returned.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			return Settings.System.canWrite(this);

        } else {

			return true;
		}
	}

	/**
	 * A missing telephony service still counts as a phone; only a device reporting PHONE_TYPE_NONE
	 * is excluded.
	 */
	private boolean isPhoneDevice() {

		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {

		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid item, a track that is not
	 * live, and, for ringtones, a phone radio. Each failed check shows a toast and stops. The
	 * setting itself is done by SetRingtoneService, which receives the item, the playlist folder
	 * and the RingtoneManager type.
	 */
	private void setRingtoneOfType(int index, int type) {

		if (! isExternalStorageMounted()) {

			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
				Toast.LENGTH_LONG)
				.show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
			if (audioItem != null) {

				if (audioItem.type.isLive()) {

					Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)),
						Toast.LENGTH_LONG)
						.show();
					return;
				}

				if ( ! isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {

					Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG)
						.show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/** Helper function: Return the display name of the given ringtone type. */
	private String getRingtoneTypeName(int type) {

		int resId;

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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Finds the view on first use and keeps it; if the layout has no such view, the call does
	 * nothing.
	 */
	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * The local index is set first so the adapter and the service see the chosen row. The item is
	 * read from the adapter, and nothing is sent unless both the item and the service exist.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", index);

			startService(intent);

			// Dropping the cached title view makes refreshPlaylistUi take the title from the
			// service again, because it refreshes the title whenever the view is null.
			trackTitleView = null;

			// When not yet bound, the play intent also serves as the bind intent, and
			// onServiceConnected refreshes the UI once the binding completes.
			if ( ! serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Sets the title of the track that is currently playing.
	 * @param title The title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/** Shows or hides the play and pause buttons. */
	private void updatePlayPauseVisibility(boolean playing) {
		// Pause shows only when playing and the service is on this list. Otherwise play shows, so
		// playback of another list never shows pause here.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/** Brings the seek bar, times, title and play buttons in line with the audio service. */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String currentTime;
				if (position != -1) {
					seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTime(currentTime);
				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A user drag seeks the service only while it plays this list; the time label follows
			// the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});
			updatePlayPauseVisibility(audioService.isPlaying());
			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseVisibility(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinkingTime();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Zeroes the seek bar and the time label, looking up the bar again if onStop cleared it.
	 */
	private void resetSeekPosition() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The broadcast receiver for ringtone-set acknowledgment messages.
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

	/** Receiver for playlist manager broadcasts. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			boolean updateService = true;

			if ("syvito.swahiliradio.Audio502152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// updateService is true only when a service exists whose list is null or matches
				// the current one, so the second hand-off below is skipped when the service plays
				// a non-matching list.
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				// The modes are read before playlist is replaced, because getRepeatMode and
				// getShuffleMode fall back on the current playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio502152_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinkingTime();
					}
				}
				return;
			}

			// When no saved list could be loaded, the list is rebuilt by expansion.
			if ("syvito.swahiliradio.Audio502152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("syvito.swahiliradio.Audio502152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio502152_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}

			// PLAYLIST_SAVED needs no handling. For ERROR, the status extra is turned into a
			// PlaylistStatus, and only ERROR_EXPANDING stops the refresh spinner.
			if (!"syvito.swahiliradio.Audio502152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"syvito.swahiliradio.Audio502152.PlaylistManager.broadcast.ERROR".equals(action)) {

				String status = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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

	/** A value for indicating the track to select in the list. */
	private int autoPlayTrack = -1;

	/**
	 * Lowercases the activity type, giving audio_event.
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase()+"_event";
	}

	/**
	 * Hands the manager a playlist built from the path, the current modes and this class's name.
	 * It then asks the manager to fill the list from the four track resource arrays and save the
	 * result to PLAYLIST_FILE_NAME. The spinner started here stops on PLAYLIST_EXPANDED or on an
	 * ERROR_EXPANDING error.
	 */
	private void expandPlaylist() {
		Intent intent =
			new Intent
				(
				"syvito.swahiliradio.Audio502152.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio502152_PlaylistManager.class
				);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio502152/playlist_2";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio502152_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio502152_track_files);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio502152_track_titles);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio502152_track_descriptions);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio502152_track_types);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The intent carries only the file name; the list itself reaches the manager through
	 * setCurrentPlaylist, which must run before the service is started.
	 */
	private void savePlaylist() {
		Intent intent =
			new Intent
				(
				"syvito.swahiliradio.Audio502152.PlaylistManager.action.SAVE",
				null,
				this,
				Audio502152_PlaylistManager.class
				);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio502152_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Hands the given playlist to the audio service, keeping the service's current track selected. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// When the service holds a different object from this screen's list, that list must
			// match the new one, or nothing changes. The current index is carried over from the
			// service's list. When that index does not point at the service's current item, the
			// item is searched by identity and then by URI; for example, an item now found at 5
			// makes 5 the selection.
			if (!servicePlaylist.equals(playlist)) {
				if (!servicePlaylist.matches(newPlaylist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The playback state is copied whenever the service had a list, so the new list's rows
			// show the service's state.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		// Reached when the service had no list, when its list is this screen's, or when its list
		// matches the new one.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on first use with this activity as click and menu listener; later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this, this,
					playlist,
					R.layout.audio_list_row_audio502152));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restoring the saved scroll index after the data changes keeps the list where the user
		// left it across reloads.
		restoreListPosition();

		// Auto-play starts only if the service is stopped, or paused on another list. A paused
		// matching list is left as it is, and the track request is used up either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylists = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylists)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylists = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylists)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Helper function: Return the shared preferences for the player.
	 * @return the preferences, or null on error
	 */
	private SharedPreferences getPlayerPreferences() {

		return getSharedPreferences(PLAYER_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Preferences win: loadSavedRepeatMode yields OFF when nothing is stored, so the playlist and
	 * service values apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Helper function: Retrieve the {@link Playlist.RepeatMode} that was previously stored in shared preferences.
	 * @return the repeat mode, or null if the preferences are unavailable
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			// The stored text becomes a mode through valueOf, matching the mode.name() that
			// setRepeatMode writes.
			return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		} else {
			return null;
		}
	}

	/**
	 * Helper function: Retrieve the {@link Playlist.ShuffleMode} that was previously stored in shared preferences.
	 * @return the shuffle mode, or null if the preferences are unavailable
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			// Parsed the same way; setShuffleMode writes this key with mode.name().
			return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			return null;
		}
	}

	/**
	 * Reads listIndex from the activity's own preferences, not from PLAYER_PREFERENCES; the index
	 * is 0 when nothing was saved.
	 */
	private void restoreListPosition() {

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
        	int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
        		layoutManager.scrollToPosition(listIndex);
        	}
        }
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's state and index. commit writes synchronously, so the values are stored before the
	 * caller continues.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {
			int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastPosition == RecyclerView.NO_POSITION) {
				lastPosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * If the refresh item exists it gets a progress action view and nothing stays pending.
	 * Otherwise refreshSpinning records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			pending = false;
		} else {
			pending = true;
		}
		refreshSpinning = pending;
	}

	/**
	 * Removing the action view restores the plain refresh icon; the pending flag is cleared either
	 * way.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		refreshSpinning = false;
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/** Builds the "listening to" text for the given track. */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/** Receiver for {AudioService} broadcasts. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (! isPlayingThisPlaylist()) {
				return;
			}

			if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
				intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {

					// Preparing shows pause ahead of actual playback and zeroes the position and
					// time.
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopBlinkingTime();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:

						resetSeekPosition();

						updatePlayPauseVisibility(false);
						stopBlinkingTime();

						// A stopped track clears the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					// Playing refreshes everything, which also restarts the progress loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinkingTime();
						break;

					case Paused:
						updatePlayPauseVisibility(false);
						startBlinkingTime();
						break;

					default:
						break;
				}

				// Refresh the list view so changes to the playback state are reflected.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int position = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// An empty text becomes no_track. A non-empty text while stopped becomes empty,
				// unless the title already reads no_track.
				String status = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");
				if (status == null || status.length() == 0) {
					String defaultTitle = getString(R.string.no_track);
					status = defaultTitle;
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
				}
				setTrackTitle(status);

			} else if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)) {

				// nothing

			} else if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {

				String errorMessage =
					intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/** Receiver for {AudioCacheService} broadcasts. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * True for a non-null value that differs from lastInfoHtml. onPrepareDialog uses it to choose
	 * a remote fetch for a live stream.
	 */
	private boolean hasChangedHtml(String html) {

		return (html != null && ! html.equals(lastInfoHtml));
	}

	/** Whether the cached copy at the given path exists on disk. */
	private boolean isCachedFileAvailable(String path) {
		// Resolves the path against the cache service's directory. It is false when the service is
		// not bound or the path is empty.
		return audioCacheService != null && path != null && path.length() > 0 &&
			new File(audioCacheService.getCacheDirectory(), path).exists();
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the player, in the
	 * background. It returns whether anything changed so onPostExecute redraws the rows. A
	 * downloaded flag is dropped when caching is disallowed or the file is gone, and a DOWNLOADED
	 * state becomes downloaded or is reset to NONE.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio502152 activity;

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean updated = false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

				// With a player present, queued items also start downloading when the policy
				// allows, stale PLAYING or STREAMING states become STOPPED, and the current item
				// is marked PLAYING, STREAMING or PAUSED.
				if (activity.audioService != null) {

					boolean samePlaylists = activity.playlist.matches(activity.audioService.getPlaylist());

					// When the lists differ the comparison is with AudioItem.empty(), and the
					// samePlaylists checks below keep such rows from being treated as current.
					AudioItem currentAudioItem = samePlaylists ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();

					int count = activity.playlist.size();
					// isCancelled is checked on each row, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < count && ! isCancelled(); i++) {

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {

							String uri = audioItem.uri;

							boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

							if (activity.audioCacheService.hasItem(uri)) {

								CacheItem item = activity.audioCacheService.getItem(uri);

								if (item.downloaded) {

									boolean shouldBeCached = cacheAllowed && activity.isCachedFileAvailable(item.fileName);
									if ( ! shouldBeCached) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										updated = true;
									}

								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {

									boolean shouldBeCached = cacheAllowed && activity.isCachedFileAvailable(item.fileName);
									if (shouldBeCached) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState status = item.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {

									if (audioItem.isDownloadable() && ! audioItem.type.isLive()) {

										activity.audioCacheService.downloadFile(audioItem.uri, false);
									}

								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && ! (samePlaylists && isCurrentAudioItem)) {

									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current row's cache state follows the player: streaming or
							// playing while it plays, paused while paused.
							if (samePlaylists && isCurrentAudioItem) {

								// same audioItem
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState cacheState;
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
										activity.audioCacheService.setItemStatus(uri, cacheState);
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
										activity.audioCacheService.setItemStatus(uri, cacheState);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
									activity.audioCacheService.setItemStatus(uri, cacheState);
									updated = true;
								}
							}
						}
					}
				} else {

					int count = activity.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); i++) {

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {

							String uri = audioItem.uri;

							if (activity.audioCacheService.hasItem(uri)) {

								CacheItem item = activity.audioCacheService.getItem(uri);

								if (item.downloaded) {

									boolean shouldBeCached = cacheAllowed && activity.isCachedFileAvailable(item.fileName);
									if ( ! shouldBeCached) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										updated = true;
									}

								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {

									boolean shouldBeCached = cacheAllowed && activity.isCachedFileAvailable(item.fileName);
									if (shouldBeCached) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}

			} else if (activity.playlist != null) {

				AudioCacheService cacheService = activity.audioCacheService;
			}

			return updated;
		}

		@Override
		protected void onPostExecute(Boolean updated) {

			if ( ! isCancelled()) {
				if (updated && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/** Fills the track-info fields and shows the track-info dialog. */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {

		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					String titleText = null;
					String descriptionText = null;

					// The spinner is removed rather than dismissed, so onCreateDialog builds a
					// fresh one the next time it is shown.
					removeDialog(DIALOG_GET_TRACK_INFO);

					if (trackInfo != null && trackInfo != TrackInfo.empty()) {  // for icecast, etc: metadata about the show, etc.

						String newLine = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							titleText = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
						} else {
							titleText = audioItem.title;
						}

						String statusStr = (trackInfo.online != 0) ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);
						String currentListenersStr = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						String peakListenersStr = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						String maxListenersStr = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						String bitrateStr = getString(R.string.metadata_bitrate, trackInfo.bitrate);

						descriptionText = statusStr + newLine +
							currentListenersStr + newLine +
							peakListenersStr + newLine +
							maxListenersStr + newLine +
							bitrateStr;

					} else {  // for mp3, etc: metadata about the audio track itself

						titleText = audioItem.title;
						descriptionText = "";
					}

					// fields from trackInfo (metadata about the show, etc.)
					trackInfoTitle = titleText;
					trackInfoShoutcast = descriptionText;

					// fields from audioItem (metadata about the audio track itself)
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					// New details always open scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					hasChangedHtml(audioItem.uri);
				}
			});
		}

	}

	/** Ends the lookup once its result is in. */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** The info dialog shows new fields from their top. */
	void populateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** The menu is rebuilt for the info now shown. */
	void refreshTrackInfoViews() {
		invalidateOptionsMenu();
	}

	private void startBlinkingTime() {

		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Also forces the time visible, because blinking may have left it hidden.
	 */
	private void stopBlinkingTime() {

		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sequential uses the inactive tint and shuffle the active one. A drawable is set only for
	 * sequential and for unknown modes.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int tintColor;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		 			tintColor = inactiveColor;
					break;
				case SHUFFLE:
		 			tintColor = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Switching to shuffle reorders this screen's list, and also the service's list unless it
	 * already has the same order, so the two stay in step. The choice is stored under
	 * PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String toastText) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One-track repeat uses its own drawable. Both repeating modes take the active tint and off
	 * takes the inactive one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			int tintColor;
			switch (mode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		 			tintColor = inactiveColor;
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		 			tintColor = activeColor;
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tintColor = activeColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter, while the local list's field is set directly.
	 * The choice is stored under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Empty text shows nothing; otherwise the shared toast is created once and given the new text.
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

	/**
	 * Back from the system settings page: if writing is now allowed, the stored request is
	 * replayed through setSoundWithPermission, which next checks storage permission. Otherwise the
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingPermissionType != -1) {
					setSoundWithPermission(pendingPermissionCode, pendingPermissionType);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio502152_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its layout, which onToolbarSwatchReady
			// looks up as music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityIndex == -1) {
			activityIndex = AppTheme.getActivityIndex(this);
		}

		boolean restoringTrackInfo;
		// A pending fetch counts as restoring the info dialog. Either condition makes loadPlaylist
		// get 0 instead of one day.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A track index passed by the launcher is played once the list and the service are
			// both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Unless the manager is busy, an expandable list is loaded from the saved file; a fixed
		// list is built from resources at once.
		if (!Audio502152_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio502152_track_types, R.array.Audio502152_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio502152/playlist_2";
				Playlist.PlaylistExpander filledExpander = expander.fromResources(this,
					R.array.Audio502152_track_files,
					R.array.Audio502152_track_titles,
					R.array.Audio502152_track_descriptions,
					R.array.Audio502152_track_types);
				filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.ownerClassName = getClass().getName();
				playlist = filledExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio502152_track_types, R.array.Audio502152_track_files);
			}
			if (Audio502152_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Both dialogs clear showingTrackInfo or the fetch state on close. Cancelling the spinner
		// cancels a running fetch and removes the dialog.
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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

			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running fetch and drops the service reference; unbinding itself happens in
		// onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Saving the list position here covers leaving the screen by any route, not just refresh.
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/** Shows the heading, line and text of one track-info section, or hides them when the text is empty. */
	private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		if (text != null && text.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills the title, with track_has_no_title when it is empty, and shows or hides each
		// section. The saved scroll offset is applied only when a description is present.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionView != null) {
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll happens after the dialog's layout, when the scroll
						// view has its content.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Starts the fetch that matches the item: RemoteInfoTask for a live stream whose URI
			// differs from lastInfoHtml, AssetInfoTask for a bundled asset, UrlInfoTask otherwise.
			// A live stream with an unchanged URI shows the dialog at once with empty info.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					if (hasChangedHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfoReady(TrackInfo trackInfo) {
								showTrackInfo(audioItem, trackInfo);
							}
						};
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, TrackInfo.empty());
					return;
				}

				pendingTrackInfoItem = audioItem;
				TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
					@Override
					public void onTrackInfoReady(TrackInfo trackInfo) {
						showTrackInfo(audioItem, trackInfo);
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String url = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets sit under the playlist folder when one is set: folder a and URI
						// b.mp3 open a/b.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, TrackInfo.empty());
								}
							});
						}
						return;
					}
				}
				UrlInfoTask task = new UrlInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
			}
			// With no pending item, the spinner is removed on the next pass of the UI loop.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * The request code tells which sound type was asked for, and pendingPermissionType holds the
	 * position. Unknown codes go to the base class, and the pending request is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, an EXPANDED status leads to a new expansion and a SAVED status to
		// a load with the one-day age limit; other statuses leave the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio502152_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// omitted and onCreate restores 0.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds the player service, registers the three receivers and refreshes
	 * the controls. onServiceConnected refreshes them again once binding completes.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);

		// bindingInProgress stops a second bind from starting before the first connection arrives;
		// onStop resets it when unbinding.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("syvito.swahiliradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
			filter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
			filter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
			filter.addAction("syvito.swahiliradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.swahiliradio.Audio502152.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("syvito.swahiliradio.Audio502152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("syvito.swahiliradio.Audio502152.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("syvito.swahiliradio.Audio502152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("syvito.swahiliradio.Audio502152.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved as the activity stops, unless the manager is saving or
		// expanding it, so it can load on the next start.
		if (playlistExpandable && !Audio502152_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancels cache syncing, unbinds the player and unregisters every receiver. The cached
		// title view and seek bar are cleared so they are looked up again on the next start.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Supplies the audio_main layout through the base class's setContentView hook.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
