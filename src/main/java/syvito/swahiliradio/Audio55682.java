/*
 * Hosts an audio playlist screen: it builds or loads a playlist of tracks, drives playback through
 * a bound AudioService, and offers per-track actions such as ringtone setting, sharing, cache
 * downloads and a track info dialog. At creation it either asks Audio55682_PlaylistManager to load
 * the saved playlist JSON, for expandable playlists, or builds the playlist straight from resource
 * arrays. The manager answers with local broadcasts, and PlaylistManagerReceiver turns them into
 * the playlist field, the adapter contents and the service's playlist. onStart binds the service
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so service updates
 * reach the UI only between those two calls. Shuffle and repeat choices are stored in shared
 * preferences and copied onto both the activity's playlist and the service's playlist.
 */
package syvito.swahiliradio;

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

import syvito.swahiliradio.Playlist.PlaylistExpander;

/**
 * The activity passes itself as the click, context menu and item listener when refreshPlaylistView
 * creates the PlaylistAdapter, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu and onContextItemSelected.
 */
public class Audio55682 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, 
	PlaylistAdapter.ContextMenuListener, ActivityCallbacks.ActivityResultCallback, ActivityCallbacks.ActivityCallbackListener {
	
	//region Constants
	private static final int WRITE_RINGTONE_REQUEST = 50;

	/** Request codes for setting a track as a sound. */
	private static final int SOUND_REQUEST_RINGTONE = 1;

	/**
	 * The SOUND_REQUEST codes are also used as runtime permission request codes: requestSetSound
	 * passes the sound type to requestPermissions, and onRequestPermissionsResult switches on the
	 * same values to pick the RingtoneManager type. They are also the values held in
	 * pendingRingtoneType while a request is open.
	 */
	private static final int SOUND_REQUEST_NOTIFICATION = 2;

	private static final int SOUND_REQUEST_ALARM = 3;

	/** Context menu groups. */
	private static final int SET_RINGTONE_MENU_GROUP = 1;

	/**
	 * Each context menu entry uses its group id to select the action and its item id to carry the
	 * playlist position, so onContextItemSelected can rebuild both from the MenuItem alone.
	 */
	private static final int SET_NOTIFICATION_MENU_GROUP = 2;

	private static final int SET_ALARM_MENU_GROUP = 3;

	private static final int SHARE_TRACK_MENU_GROUP = 4;

	/**
	 * The track info group is handled before the main switch in onContextItemSelected, because it
	 * opens a progress dialog rather than building a service intent.
	 */
	private static final int TRACK_INFO_MENU_GROUP = 6;

	/**
	 * Groups 11 to 19, together with the literal groups 14 and 15, are dispatched in
	 * onContextItemSelected to play, download, cancel, pause, stop, reset and delete actions
	 * against the audio and cache services.
	 */
	private static final int PLAY_MENU_GROUP = 11;

	private static final int DOWNLOAD_MENU_GROUP = 12;

	private static final int CANCEL_DOWNLOAD_GROUP = 13;

	private static final int PAUSE_GROUP = 16;

	private static final int STOP_MENU_GROUP = 17;

	private static final int RESET_GROUP = 18;

	private static final int DELETE_GROUP = 19;

	/**
	 * These ids are passed to showDialog; onCreateDialog builds each dialog once, and
	 * onPrepareDialog fills it before each showing.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Showing this progress dialog starts the lookup: onPrepareDialog reads pendingItem and
	 * launches the matching info task.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The scroll index, playback state and current track index are written by saveScrollPosition
	 * to the activity's own preferences file from getPreferences, not to the SAVE_SECTION file.
	 */
	protected static final String LIST_STATE_SAVE_KEY = "listIndex";

	protected static final String PLAYER_STATE_SAVE_KEY = "playerState";

	protected static final String TRACK_INDEX_SAVE_KEY = "currentTrack";

	/**
	 * Repeat and shuffle modes are stored by enum name in the preferences named SAVE_SECTION and
	 * turned back into enums with valueOf, so renaming an enum constant makes a previously stored
	 * value unreadable.
	 */
	protected static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	protected static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

	protected static final String SAVE_SECTION = "syvito.swahiliradio.AudioActivity";

	/**
	 * The same file name goes into the load, save and expand intents and into the load intent that
	 * the context-menu play action hands to the player, so all of them work on one stored
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio55682_playlist.json";

	/**
	 * This path is set on every PlaylistExpander built here, both for the direct build in onCreate
	 * and for the expand request.
	 */
	private static final String PLAYLIST_NAME = "Audio55682/playlist_23";

	/**
	 * Merged into the cache service's data by loadAndMerge once cacheConnection is connected.
	 */
	private static final String CACHE_FILENAME = "Audio55682_cache.dat";

	/**
	 * The value is 24 hours in milliseconds (24 × 60 × 60 × 1000). It is the maximum age passed to
	 * loadPlaylist on a normal launch and on restart.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate; each key is paired with
	 * one field of the track info dialog or the menu state.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String STATUS_TEXT = "StatusText";

	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String ANALYTICS_CATEGORY = "Audio";

	//endregion

	//region Static Variables
	private static boolean firstLaunch = true;

	/**
	 * Shared by every instance of the activity and consulted only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	//endregion

	//region Private Variables

	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the playlist for the currently selected source.
	 */
	private Playlist playlist;

	/**
	 * Set from the toolbar swatch and used as the background colour of the music controls bar.
	 */
	private int toolbarSwatchColor;

	/**
	 * The index of the track to play automatically, read from the launch intent.
	 * If the value is -1 then no track is started.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The view for any playlist items.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Layout manager for the RecyclerView
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Title resource used for the share text when no track text is available
	 */
	int activityIndex = -1;

	/**
	 * The Playback Service
	 */
	private AudioService audioService;

	/**
	 * Remembers which sound type the user chose while a permission dialog or the system settings
	 * screen is open. The value -1 means nothing is pending, and every outcome path resets it to
	 * -1.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * The playlist position that goes with pendingRingtoneType; it is set and cleared together
	 * with it.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Set while the activity retains its instance across a configuration change
	 */
	private boolean retainingConfig;

	/**
	 * Broadcast Receivers
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Each receiver field is non-null exactly while the receiver is registered: onStart creates
	 * and registers it, and onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Caching Service
	 */
	private AudioCacheService cacheService;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheNotifier cacheHelper;

	/**
	 * Task that syncs the cache state of the items in the playlist
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Created once and reused, so a new message replaces the text of the one already showing
	 * instead of queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Root of view hierarchy for Track Info dialog.
	 * Declared here so other code can access the widgets in the view
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState and
	 * reapplied through a posted scrollTo in onPrepareDialog, and a freshly shown dialog resets it
	 * to 0.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are filled by setTrackInfo, survive recreation through the bundle, and
	 * are rendered by onPrepareDialog, which hides a heading, divider and text row whenever its
	 * string is null or empty.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Replaced by applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls
	 * with the swatch text colour.
	 */
	private int activeColor = -0x20000001;

	private int inactiveColor = -0x20000001;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
	 * playlists, and it is carried across recreation in the bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
	 * it once refreshItem is available.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Used to store item to be viewed in the track info dialog
	 */
	AudioItem pendingItem;

	/**
	 * Task fetching the information for the track info dialog
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The refresh menu item, or null when the menu is not built or has no refresh action; the
	 * spinner methods test it before touching the action view.
	 */
	private MenuItem refreshItem;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean showShareAction;

	/**
	 * Whether the audio service is bound
	 */
	private boolean serviceBound;

	/**
	 * Set when bindService is issued so onStart does not bind a second time while a connection is
	 * on its way. onStop clears it only when the service was actually bound.
	 */
	private boolean bindPending;

	/**
	 * Tracks the cache service connection alone; it is independent of serviceBound.
	 */
	private boolean cacheBound;

	/**
	 *  Last text shown as the track title.
	 */
	private String statusText;

	/**
	 * Whether the context menu offers setting a track as ringtone
	 */
	private boolean canSetRingtone;

	/**
	 * Whether the context menu offers setting a track as notification sound
	 */
	private boolean canSetNotification;

	/**
	 * Whether the context menu offers setting a track as alarm sound
	 */
	private boolean canSetAlarm;

	/**
	 * Gates both adding the share entry to the context menu and acting on it when selected.
	 */
	private boolean canShare;

	/**
	 * Looked up lazily and cached; both buttons share the activity as their click listener.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * True while the track info dialog is open. onCreate uses it to pick a playlist max age of 0,
	 * and onSaveInstanceState uses it to capture the dialog scroll.
	 */
	boolean showingTrackInfo;

	/**
	 * Music control views
	 */
	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private SeekBar seekBar;

	/**
	 * Flips on each blinker tick so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkPhase;

	/**
	 * Decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Created while the activity is being constructed, so posted runnables run on that thread.
	 * showTrackInfo and the asset error path use it to show and remove dialogs there.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Rotation read from the default display at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track info is only fetched for URLs other than this one.
	 */
	volatile String lastBadHtml;

	//endregion

	//region Utility Methods

	private String formatNowPlaying(final AudioItem item) {
		// Builds the share text in the form title (artist, album, year) followed by the URI when
		// it is shareable. Missing parts are skipped together with their commas: for example,
		// title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)". With no
		// title it falls back to the bare URI, and the result is always passed through the
		// listening_to format string.
		String nowPlaying = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			nowPlaying = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			// The parentheses are added only when at least one of artist, album or year is
			// non-empty, so a title alone stays bare.
			if (hasArtist || hasAlbum || hasYear) {
				nowPlaying += " (";
				if (hasArtist) {
					nowPlaying += artist;
					if (hasAlbum) {
						nowPlaying += ", " + album;
					}
					if (hasYear) nowPlaying += ", " + year;
				}
				else if (hasAlbum) {
					nowPlaying += album;
					if (hasYear) nowPlaying += ", " + year;
				}
				else if (hasYear) nowPlaying += year;

				nowPlaying += ")";
			}

			// A separating space is inserted only if some text came before the URI.
			if (item.hasShareableUri()) {
				if (nowPlaying.length() > 0) nowPlaying += " ";
				nowPlaying += item.uri;
			}
		}
		else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
			nowPlaying = item.uri;
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URL counts as new.
	 */
	private boolean isNewHtml(final String specifiedUrl) {
		return (specifiedUrl != null) && (!specifiedUrl.equals(lastBadHtml));
	}

	/**
	 * Null or empty messages are ignored, so callers may pass a null confirmation message to
	 * change a mode silently.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same listener is attached to both buttons, so every listener passed here has to switch
	 * on the button id it receives. The cancel listener covers dismissal with back or by touching
	 * outside the dialog.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package. That screen's result comes back in onActivityResult under WRITE_RINGTONE_REQUEST,
	 * which re-checks the permission and continues with requestSetSound using the stored values.
	 */
	private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:syvito.swahiliradio"));
						startActivityForResult(settingsIntent, WRITE_RINGTONE_REQUEST);
						break;
					}
					// A negative answer and any other button both drop the stored request, the
					// same as a cancel.
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Maps a RingtoneManager type to its display label. Any other value throws
	 * IllegalArgumentException, so callers must pass RingtoneManager types and not the
	 * SOUND_REQUEST codes.
	 */
	private String getSoundTypeLabel(final int soundType) {
		int soundTypeStringId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				soundTypeStringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				soundTypeStringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				soundTypeStringId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
			}
		}

		return getString(soundTypeStringId);
	}

	/**
	 * Checks run in a fixed order: external storage is mounted, a playlist exists, the position
	 * holds an item, the item is not a live stream, and, for ringtones, the device has telephony.
	 * Only when all pass is the item, the playlist folder and the type handed to
	 * SetRingtoneService; every failure shows a toast instead.
	 */
	private void setRingtoneOrSound(final int trackIndex, final int selectedRingtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(selectedRingtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || (selectedRingtoneType != RingtoneManager.TYPE_RINGTONE)) {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", selectedRingtoneType);
						startService(ringtoneIntent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(selectedRingtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the external storage state on each call, so the result can change between calls.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime write-settings permission exists, so the check passes there
		// without asking.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a device that reports
		// PHONE_TYPE_NONE loses the ringtone option.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static String getAnalyticsEventName() {
		// Gives "audio_event", the lower-cased category with a suffix.
		return ANALYTICS_CATEGORY.toLowerCase() + "_event";
	}

	//endregion

	//region Update Methods
	private void startRefreshAnimation() {
		// If the menu is not built yet, the request is remembered in startProgressWhenReady so
		// onCreateOptionsMenu can show the spinner later; otherwise the refresh item's action view
		// is swapped for the progress layout at once.
		startProgressWhenReady = refreshItem == null;
		if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}

	private void stopRefreshAnimation() {
		// Removing the action view restores the normal refresh icon, and clearing the flag stops a
		// later menu build from bringing the spinner back.
		if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, (View)null);
		startProgressWhenReady = false;
	}

	/**
	 * Sets or resets the seek bar (progress bar) to the current track's position and range.
	 */
	private void updateSeekBar() {
		// The seek bar is looked up again on each call because onStop clears the cached reference.
		// It is enabled only when the service is playing this playlist; in any other case the
		// controls reset to 0:00 and the no_track title and the list is redrawn.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlaylistCurrent()) {
				seekBar.setEnabled(true);
				final String noTime = "0:00";
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service text replaces the title only when no title is shown yet or when
					// it still reads no_track, so an error or metadata text already on screen is
					// kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String trackTime;
					int currentPosition = audioService.getPosition();
					// A position of -1 means the service cannot report one, so the bar goes to 0
					// and the label shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						trackTime = TimeFormatter.format(currentPosition);
					}
					else {
						seekBar.setProgress(0);
						trackTime = noTime;
					}
					setCurrentTime(trackTime);

					int duration = audioService.getDuration();
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : noTime);
					// Starts the one-second refresh loop in progressRunnable; it only starts while
					// the service reports playing.
					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call. A user drag seeks the service only if
				// this playlist is still the current one, but the time label follows the thumb
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if ((fromUser) && (audioService != null)) {
							if (isPlaylistCurrent()) audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				// Called with the service's live state so the play and pause buttons match the bar
				// just configured.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Redrawing the rows clears any playing marker left on them once this playlist is
				// no longer the service's playlist.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reschedules itself every second only while the service reports playing, so the loop ends by
	 * itself after a pause or stop and has to be restarted by updateSeekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Each tick toggles the current-time label's visibility; the timer is started when playback
	 * pauses and stopped by stopBlinking.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkPhase ? View.VISIBLE : View.INVISIBLE);
				blinkPhase = blinkPhase ? false : true;
			}
		}
	});

	/**
	 * Besides stopping the timer, the label is forced visible so it does not stay hidden in the
	 * off phase.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and gets activeColor, SEQUENTIAL gets the shuffle
	 * drawable in inactiveColor, and any other mode returns early after setting the inactive tint
	 * itself.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color = activeColor;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE: {
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS first applies the primary colour,
	 * but the filter applied after the switch replaces it with activeColor, so both repeating
	 * modes end up in activeColor and OFF in inactiveColor.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color = activeColor;
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still keeps the
	 * latest title.
	 */
	private void setTrackTitle(final String titleText) {
		statusText = titleText;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(titleText);
	}

	/**
	 * Lazy lookup; playTrack and onStop clear the cached title view so it is found again after the
	 * layout changes.
	 */
	private void setCurrentTime(final String timeString) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeString);
	}

	private void setTotalTime(final String timeString) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeString);
	}

	/**
	 * The pause button is shown only when playback is running and the service's playlist is this
	 * one. With both buttons present, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {

		boolean currentPlaying = isPlaying && isPlaylistCurrent();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (currentPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (currentPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	//endregion -- Update Methods

	//region Permissions Handling

	private void requestSetSound(final int soundType, final int trackIndex) {

		// The request is stored first so the permission result callback, which only receives the
		// request code, can find the track again.
		pendingRingtoneType = soundType;
		pendingTrackIndex = trackIndex;

		// Check for permission. If missing, request it.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the user confirms first, and the system request goes out
			// only from the positive button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Request the permission
										ActivityCompat.requestPermissions(Audio55682.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		}
		else {
			// Permission is available, perform the action
			switch (soundType) {
				// The switch maps the SOUND_REQUEST code to the RingtoneManager type; any other
				// code does nothing.
				case SOUND_REQUEST_RINGTONE: {
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case SOUND_REQUEST_NOTIFICATION: {
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case SOUND_REQUEST_ALARM: {
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// With permission already granted the request finishes here, so the stored values are
			// cleared right away.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The request code is the SOUND_REQUEST value, so the case chosen also gives the sound type,
	 * and the track comes from pendingTrackIndex stored before the request. An empty result array,
	 * which a cancelled request gives, performs nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {

		switch (requestCode) {
			case SOUND_REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SOUND_REQUEST_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SOUND_REQUEST_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			// Codes that are not SOUND_REQUEST values go to the base activity unchanged.
			default:super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The stored request is dropped after any result, granted or not, so a stale index cannot
		// be reused.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	//endregion --  Permissions Handling

	//region Service Variables and Methods
	private boolean isPlaylistCurrent() {
		// True only when both sides exist and the service's playlist matches this one; all of the
		// seek bar, button and receiver updates depend on it.
		return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Connect to the playback service.
	 */
	private ServiceConnection musicConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder holds the service in serviceRef, and the checks below allow for a null
			// service.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();

			// bindPending stays set here; only onStop resets it, together with serviceBound.
			serviceBound = true;
			updateSeekBar();
			// A connection that finds this playlist paused restarts the time blink so the paused
			// look survives recreation.
			if ((audioService != null) && isPlaylistCurrent()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) blinker.start();
			}

			// An empty service gets this playlist. A service already on a matching playlist has
			// its instance adopted, so the activity, adapter and service share one current index
			// and playback state; any other service playlist is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}

				// A track requested by the launch intent wins over pendingAutoPlay, and both are
				// consumed here so a reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Icons are refreshed after the handoff because the effective modes can fall back to
			// the service's values.
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The cache service selects its own cache file and then merges in this screen's cache
			// file, so entries from both are known before any cache action runs.
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();

			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Dropping the helper on disconnect keeps a dead service from being reached through
			// it.
			cacheBound = false;
			cacheHelper = null;
		}
	};
	//endregion Service Variables and Methods

	/**
	 * Tell the service to play a track.
	 *
	 * @param index The track number for playback.
	 */
	private void playTrack(final int index) {
		// The current index is set before the service gets the playlist, and the item is read
		// through the adapter, so nothing is sent when there is no adapter or the position has no
		// row. The play action goes through startService with TRACK_INDEX so playback can outlive
		// the binding.
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) item = (AudioItem)adapter.getItem(index);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next title update looks the view up again.
			trackTitleView = null;
			// Without a binding the service is bound with the same intent, and updateSeekBar runs
			// later from onServiceConnected; with a binding the UI is refreshed now.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, musicConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Brings the service's playlist in line with the given playlist and hands it to the service.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// When the service holds a playlist that is not the very same object as the activity's,
		// the sync continues only if that playlist matches newPlaylist. The current index is kept
		// if the service's item at that index is still the service's current item; otherwise it is
		// looked up in newPlaylist by item and then by URI. For example, if the playing track
		// moved from slot 3 to slot 5 after a reload, newPlaylist gets index 5. The playback state
		// is copied over before the service receives newPlaylist.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals((Object)playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The state is copied even when the service playlist is the same object, so the
				// new list reflects the service's real state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onItemClick(final int position) {
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent(ANALYTICS_CATEGORY, "Play", "Audio55682");
	}

	//region Context Menu
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int position) {
		// Only a valid position gets a menu. Every entry carries the position as its item id, and
		// the ringtone entry also needs telephony, matching the check in setRingtoneOrSound.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(SET_RINGTONE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotification) {
				menu.add(SET_NOTIFICATION_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarm) {
				menu.add(SET_ALARM_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) menu.add(SHARE_TRACK_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Items without a position id belong to other menus and go to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// The item is kept in pendingItem, and showing the progress dialog triggers
		// onPrepareDialog, which launches the lookup for it.
		if (groupId == TRACK_INFO_MENU_GROUP) {
			if (playlist != null) {
				final AudioItem trackInfoItem = playlist.getItem(position);
				if (trackInfoItem != null) {
					pendingItem = trackInfoItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		// Service calls that need no binding are collected in intent and started once after the
		// switch; trackPlay marks the branches that log a Play event.
		Intent intent = null;
		boolean trackPlay = false;
		AudioItem selectedAudioItem;
		switch (groupId) {
			case SET_RINGTONE_MENU_GROUP: {
				if (canSetRingtone) {
					// Check if the app has permission to write to the Settings.System
					if (canWriteSettings()) {
						requestSetSound(SOUND_REQUEST_RINGTONE, position);
					}
					else {
						requestWriteSettings(SOUND_REQUEST_RINGTONE, position);
					}
				}
				break;
			}
			case SET_NOTIFICATION_MENU_GROUP: {
				if (canSetNotification) {
					// Check if the app has permission to write to the Settings.System
					if (canWriteSettings()) {
						requestSetSound(SOUND_REQUEST_NOTIFICATION, position);
					}
					else {
						requestWriteSettings(SOUND_REQUEST_NOTIFICATION, position);
					}
				}
				break;
			}
			case SET_ALARM_MENU_GROUP: {
				if (canSetAlarm) {
					// Check if the app has permission to write to the Settings.System
					if (canWriteSettings()) {
						requestSetSound(SOUND_REQUEST_ALARM, position);
					}
					else {
						requestWriteSettings(SOUND_REQUEST_ALARM, position);
					}
				}
				break;
			}
			// Shares the formatted text of the long-pressed track through a plain-text chooser; a
			// missing playlist or item shows an error toast instead.
			case SHARE_TRACK_MENU_GROUP: {
				if (canShare) {
					Intent share = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null) {
							String nowPlaying = formatNowPlaying(currentItem);
							// Falls back to the app name when the formatted text is empty.
							if (nowPlaying.length() == 0) {
								String appName = AppTheme.getAppName(this, activityIndex);
								nowPlaying = getString(R.string.listening_to, appName);
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (share != null) {
						startActivity(share);
					}
				}
				break;
			}
			// For a downloadable, non-live track, builds a play intent naming the playlist, the
			// manager's action prefix, the title and a pending load intent for the playlist file,
			// wraps it in a PendingIntent, and hands it to the cache download with autoplay. The
			// aim is that playback starts once the file arrives. Each PendingIntent gets its own
			// RequestCodes.next() value so the two do not collapse into one.
			case PLAY_MENU_GROUP: {
				selectedAudioItem = (playlist != null) ? playlist.getItem(position) : null;
				if ((selectedAudioItem != null) && (selectedAudioItem.isDownloadable() && (!selectedAudioItem.type.isLive()))) {
					int playActionCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = selectedAudioItem.title;

					Intent playIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", position);
					playIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX",
							Audio55682_PlaylistManager.getActionPrefix());
					if ((title != null) && (!title.isEmpty())) {
						playIntent.putExtra("syvito.swahiliradio.extra.TITLE", title);
					}

					Intent loadIntent = Audio55682_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent downloadIntent = PendingIntent.getService(this, playActionCode, playIntent, 0);

					if (downloadIntent != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent carrying the autoplay PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(selectedAudioItem.uri, false, true, downloadIntent);
						}
						else {
							Intent cacheIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", selectedAudioItem.uri);
							cacheIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
							cacheIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", downloadIntent);
							startService(cacheIntent);
						}
						trackPlay = true;
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Without a bound cache service, the download is sent as an intent after the switch
			// with autoplay set to false.
			case DOWNLOAD_MENU_GROUP: {
				if ((playlist != null)) {
					selectedAudioItem = playlist.getItem(position);
					if ((selectedAudioItem != null) && selectedAudioItem.isDownloadable() && !selectedAudioItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(selectedAudioItem.uri, false);
						}
						else {
							intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("syvito.swahiliradio.extra.FROM_URI", selectedAudioItem.uri);
							intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; there is no intent fallback for it.
			case CANCEL_DOWNLOAD_GROUP: {
				if ((playlist != null) && (cacheService != null)) {
					selectedAudioItem = playlist.getItem(position);
					if (selectedAudioItem != null) cacheService.cancelDownload(selectedAudioItem.uri);
				}
				break;
			}
			// Groups 14 and 15 both play the selected track directly, with no cache step.
			case 14:
			case 15: {
				// Both groups play the selected track
				playTrack(position);
				trackPlay = true;
				break;
			}
			// The service state is reset, and the pause intent is sent after the switch.
			case PAUSE_GROUP: {
				// Pause and stop are sent only when the service plays this playlist and the track
				// is the current one.
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
				break;
			}
			case STOP_MENU_GROUP: {
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
				break;
			}
			// For the current track of this playlist, the service seeks to 0 and the cached
			// progress is zeroed. For any other track, only the cached progress is zeroed, and
			// only when the cache service is bound. The rows are redrawn only if something
			// changed.
			case RESET_GROUP: {
				if ((audioService != null) && (playlist != null)) {
					boolean updateUi = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						updateUi = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						updateUi = true;
					}
					if (updateUi) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached file directly when the cache service is bound, and otherwise
			// through a DELETE intent sent after the switch.
			case DELETE_GROUP: {
				if ((playlist != null)) {
					selectedAudioItem = playlist.getItem(position);
					if (selectedAudioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(selectedAudioItem.uri);
						}
						else {
							intent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("syvito.swahiliradio.extra.FROM_URI", selectedAudioItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		if (intent != null) startService(intent);
		if (trackPlay) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(ANALYTICS_CATEGORY, "Play", "Audio55682");
		}

		return true;
	}
	//endregion Context Menu

	//region  Shuffle & Repeat Methods
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		// The saved preference comes first, and its default is SEQUENTIAL, so the playlist and
		// service fallbacks are used only if getPrefs returns null.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the activity playlist and the service playlist. The service list is
	 * reshuffled only if its order differs from the activity playlist, so when both are the same
	 * object it is shuffled once and not twice. The choice is then committed synchronously to
	 * preferences.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String confirmMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		// Only the toggle button passes a message; the options menu passes null and changes the
		// mode silently.
		if ((confirmMessage != null) && (confirmMessage.length() > 0)) {
			showToast(confirmMessage);
		}
	}

	/**
	 * As with shuffle, the saved value, which defaults to OFF, normally decides, and the playlist
	 * and service fallbacks apply only without preferences.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The service is told first, then the local playlist and the icon, and the mode is committed
	 * to preferences so getEffectiveRepeatMode returns it from then on.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String confirmMessage) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if ((confirmMessage != null) && (confirmMessage.length() > 0)) {
			showToast(confirmMessage);
		}
	}
	//endregion Shuffle & Repeat Methods

	//region Theme Methods

	private void applyThemeColors(final int color) {
		// A colour of -1 means no swatch colour was given, so the active colour comes from the
		// primary colour of the toolbar theme. The inactive colour is the theme's secondary colour
		// for that active colour, or the active colour itself when no toolbar theme exists.
		// Transport controls and times get the active colour; the shuffle and repeat indicators
		// start in the inactive colour.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

	@Override
	protected void onToolbarSwatchReady(final int actionBarColor, final int textColor) {
		// A swatch colour of -1 leaves the controls background unchanged, but the text colour is
		// still applied.
		if (actionBarColor != -1) {
			toolbarSwatchColor = actionBarColor;
			LinearLayout titleBar = (LinearLayout)findViewById(R.id.music_controls);
			if (titleBar != null) titleBar.setBackgroundColor(toolbarSwatchColor);
		}

		applyThemeColors(textColor);
	}

	//endregion Theme Methods

	//region Cache Methods

	/**
	 * Brings the cache state of the playlist items in line with the cached files and the player.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Every step reads the activity's playlist and services through this reference, so it must
		 * be set before execute.
		 */
		Audio55682 activity;

		@Override
		protected final void onPostExecute(final Boolean changed) {
			// The list is redrawn only when the pass changed some cache state and the task was not
			// cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(final Object[] objects) {
			// With the audio service present, each playlist item is reconciled in two steps:
			// downloaded flags are checked against the files on disk, then queued downloads are
			// started and stale playing states are stopped. After that, the current item of the
			// service's playlist gets its live state. Without the service, only the
			// downloaded-file check runs. The loop checks isCancelled before each item.
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheReadable = NetworkPolicy.isCacheAllowed();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For another playlist, items compare against AudioItem.empty(), so the
					// live-state step is skipped for all of them.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int index = 0; (index < trackCount) && (!isCancelled()); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if ((item != null)) {
							String key = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(key)) {
								// Step 1: drop the downloaded state of files that can't be read.
								CacheItem cached = activity.cacheService.getItem(key);
								// Downloaded entries only lose their downloaded flag when the file is
								// gone. They are never re-marked as downloaded here.
								if (cached.downloaded) {
									// A file counts as present only when caching is allowed, a
									// file name is recorded and the file exists at the service's
									// path; otherwise the flag is cleared.
									boolean isCached = cacheReadable && (activity.cacheService != null) &&
											(cached.fileName != null) && (cached.fileName.length() > 0) && new File(activity.cacheService.getFilePath
											(key)).exists();
									if (!isCached) {
										activity.cacheService.setItemDownloaded(key, false);
										changed = true;
									}
								}
								else
									if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = cacheReadable && (activity.cacheService != null) &&
											(cached.fileName != null) && (cached.fileName.length() > 0) && new File(activity.cacheService.getFilePath
											(key)).exists();
									if (isCached) {
										activity.cacheService.setItemDownloaded(key, true);
									}
									else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// Step 2: start queued downloads when permitted, stop stale playing states
								CacheItem.CacheState testState = cached.state;
								// Queued items start downloading only under the current network
								// policy, and only if they are downloadable and not live.
								if (downloadAllowed && (testState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.downloadFile(item.uri, false);
									}
								}
								else if (((testState == CacheItem.CacheState.PLAYING) ||
										(testState == CacheItem.CacheState.STREAMING)) &&
										!(samePlaylist && isCurrentItem)) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING while playing, and PAUSED
							// while paused; in any other state continue leaves its entry as it is.
							if (samePlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}

								activity.cacheService.setItemStatus(key, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service there is no current item, so only the
					// downloaded-file check runs.
					int trackCount = activity.playlist.size();
					for (int index = 0; (index < trackCount) && (!isCancelled()); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if ((item != null)) {
							// Drop the downloaded state of files that can't be read.
							String key = item.uri;
							if (activity.cacheService.hasItem(key)) {
								CacheItem cached = activity.cacheService.getItem(key);
								if (cached.downloaded) {
									boolean isCached = cacheReadable && (activity.cacheService != null) &&
											(cached.fileName != null) && (cached.fileName.length() > 0) && new File(activity.cacheService
											.getFilePath
													(key)).exists();
									if (!isCached) {
										activity.cacheService.setItemDownloaded(key, false);
										changed = true;
									}
								}
								else
									if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = cacheReadable && (activity.cacheService != null) &&
											(cached.fileName != null) && (cached.fileName.length() > 0) && new File(activity.cacheService
											.getFilePath
													(key)).exists();
									if (isCached) {
										activity.cacheService.setItemDownloaded(key, true);
									}
									else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else
				if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return changed;
		}
	}

	//endregion Cache Methods

	//region Broadcast Receivers

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// playlist's playback never changes this screen.
			String action = intent.getAction();
			if (!isPlaylistCurrent()) return;

			if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
				intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, so the service must always
				// send a PlaybackState name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
					// While preparing, the pause button is shown ahead of time and the position
					// resets, so the controls react before playback starts.
					case Preparing: {
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Stopping blanks any real title but leaves no_track in place, so a later
					// now-playing update can tell the two cases apart.
					case Stopped: {
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Pausing shows the play button and starts the blinking time label;
					// stopBlinking in the other states undoes it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					}
				}

				// Every state change redraws the rows so the row markers follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
				if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			}
			else
				if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");
				if (((nowPlayingText == null) || (nowPlayingText.length() == 0))) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else
				if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else
				if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
				if (errorText != null) setTrackTitle(errorText);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// OK
			}
			else if ("syvito.swahiliradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// resetSource, which starts as true, decides whether the loaded playlist is pushed to
			// the service afterwards.
			String action = intent.getAction();
			boolean resetSource = true;

			if ("syvito.swahiliradio.Audio55682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// There is no handoff when no service is bound or when the service is playing a
				// different non-null playlist, so loading never interrupts unrelated playback.
				// This also keeps the later audioService call from running with a null service.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
					resetSource = false;
				}
				// The modes are read before the playlist is replaced, so the saved preferences,
				// not the file's values, end up on the new playlist.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist newPlaylist = Audio55682_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter is refreshed, so
					// refreshPlaylistView's auto-play checks see the merged state.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					// After a load, the playlist is saved back through the manager with the
					// current modes applied.
					savePlaylist();
					if (resetSource) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if ((audioService != null) && isPlaylistCurrent()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) blinker.start();
					}
				}
			}
			else
				if ("syvito.swahiliradio.Audio55682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the playlist is rebuilt from the
				// resource arrays.
				expandPlaylist();
			}
			else
				if ("syvito.swahiliradio.Audio55682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same handoff as for a load, except that nothing is saved here, since the
				// expand request asks the manager to save, and the refresh spinner is stopped even
				// if no playlist came back.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
					resetSource = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist newPlaylist = Audio55682_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					if (resetSource) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else
				if ("syvito.swahiliradio.Audio55682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else
				if ("syvito.swahiliradio.Audio55682.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as a PlaylistStatus name. Only ERROR_EXPANDING needs handling
				// here, to end the spinner that expandPlaylist started.
				String statusText = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	private void refreshPlaylistView() {
		// The adapter is created once, with this activity as all three listeners, and later
		// playlists are swapped into it.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55682));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			// A launch-intent track plays only if the service is stopped, or paused on a different
			// playlist; otherwise the request is dropped. For example, if the service is paused on
			// this same playlist, the user's paused track is kept. Both auto-play markers are
			// cleared either way.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or is paused on
				// another playlist. In every other case the request is dropped.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * The manager receives the playlist file and the maximum age, and its answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long freshnessMilliSecs) {
		Intent intent = new Intent("syvito.swahiliradio.Audio55682.PlaylistManager.action.LOAD", null, this,
				Audio55682_PlaylistManager.class);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMilliSecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("syvito.swahiliradio.Audio55682.PlaylistManager.action.SAVE", null, this,
				Audio55682_PlaylistManager.class);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager is given the instance to save before the service starts, so the save intent
		// itself carries only the file name.
		Audio55682_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Installs an empty expander build, with path, modes and owner, as the manager's current
	 * playlist. The manager then fills it from the four resource arrays and saves the result,
	 * which arrives as PLAYLIST_EXPANDED or ERROR. The spinner starts right away.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("syvito.swahiliradio.Audio55682.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio55682_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = PLAYLIST_NAME;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio55682_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55682_track_files);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55682_track_titles);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio55682_track_descriptions);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55682_track_types);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}


	private SharedPreferences getPrefs() {
		// Private preferences under SAVE_SECTION, holding only the shuffle and repeat modes.
		return getSharedPreferences(SAVE_SECTION, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getPrefs();
		// An empty store gives SEQUENTIAL, and a stored name that is not a ShuffleMode constant
		// makes valueOf throw.
		return (settings != null) ? Playlist.ShuffleMode.valueOf(settings.getString(SHUFFLE_MODE_KEY,
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getPrefs();
		return (settings != null) ? Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY,
				Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Reads the activity-scoped preferences written by saveScrollPosition, which is a different
	 * file from getPrefs.
	 */
	private void restoreScrollPosition() {
		SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);
		if (savedPreferences != null) {
			int firstScrollPosition = savedPreferences.getInt(LIST_STATE_SAVE_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstScrollPosition);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, so 0 is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = (index != -1) ? index : 0;
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt(LIST_STATE_SAVE_KEY, index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_SAVE_KEY, playlist.playbackState.name());
						editor.putInt(TRACK_INDEX_SAVE_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	//endregion Broadcast Receivers

	private boolean pendingAutoPlay;

	//region Android-Generated Methods

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the radio entries that match the effective modes each time the menu is shown; OFF
		// is the default entry for repeat modes not listed in the switch.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				shuffleModeMenuItem = shuffleModeMenu.findItem((getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeMenuItem != null) {
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int selectedMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						selectedMenuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						selectedMenuItemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}

				repeatModeMenuItem = repeatModeMenu.findItem(selectedMenuItemId);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio55682_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_CATEGORY;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activity classes that count as parents of this screen.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether a parent screen can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode) {
			case WRITE_RINGTONE_REQUEST: {
				if (canWriteSettings()) {
					if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
						requestSetSound(pendingRingtoneType, pendingTrackIndex);
					}
				}
				else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Share and refresh are removed when they do not apply. A spinner requested before the
		// menu existed is replayed once refreshItem is found.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed;
		int menuItemId = item.getItemId();
		switch (menuItemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				else {
					consumed = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				else {
					consumed = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				else {
					consumed = false;
				}
				break;
			}
			// The scroll position is saved before expanding, so the refreshed list can return to
			// it in restoreScrollPosition.
			case R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_CATEGORY, "Refresh", "Audio55682");
				consumed = true;
				break;
			}
			// Prefers the service's now-playing text plus its shareable URI, then the current
			// playlist item, and finally the app name. The service text is skipped when it reads
			// no_track.
			case R.id.share: {
				String nowPlaying = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if ((item1 != null) && item1.hasShareableUri()) {
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += item1.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					String appName = AppTheme.getAppName(this, activityIndex);
					nowPlaying = getString(R.string.listening_to, appName);
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(share);
				consumed = true;
				break;
			}
			default: {
				consumed = false;
				break;
			}
		}

		// Items not consumed here fall through to the base activity.
		return consumed || super.onOptionsItemSelected(item);
	}


	@Override
	public void onClick(final View argView) {
		if (argView == null) return;
		int viewId = argView.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_CATEGORY, "Play", "Audio55682");
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev) {
			// When the service is playing another playlist, previous and next only move this
			// playlist's cursor and redraw the rows, without starting playback.
			if (isPlaylistCurrent()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlaylistCurrent()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and confirms the new mode with a toast.
			if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's widgets.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Closing the dialog by OK or by cancel clears the flag, so a
								// later recreation does not reopen it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and forgets its item;
				// a cancel with no task running leaves the dialog cached.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each field has a heading, a divider and a text view, and all three are hidden
				// together when the field is empty, so the dialog shows no empty sections.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText((trackInfoTitle != null && (trackInfoTitle.length() > 0)) ? trackInfoTitle
								: getString(R.string.track_has_no_title));

					View label = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (label != null) label.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (label != null) label.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					label = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (label != null) label.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (label != null) label.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (album != null) album.setVisibility(View.GONE);
					}

					label = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (label != null) label.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (label != null) label.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (year != null) year.setVisibility(View.GONE);
					}

					label = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (label != null) label.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (label != null) label.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (shoutcast != null) shoutcast.setVisibility(View.GONE);
					}

					label = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (label != null) label.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the newly shown text has been
							// laid out.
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
					}
					else {
						if (label != null) label.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (description != null) description.setVisibility(View.GONE);
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				// Live streams are looked up remotely unless their URL equals lastBadHtml, which
				// shows empty info right away. Assets are read through an AssetFileDescriptor, and
				// every other item goes through a URL lookup. Each task reports back to
				// showTrackInfo, and a missing pendingItem just removes the progress dialog.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLive()) {
						final String infoUrl = item.uri;
						if (isNewHtml(infoUrl)) {
							pendingItem = item;
							TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
								@Override
								public void onTrackInfoReady(final TrackInfo info) {
									showTrackInfo(item, info);
								}
							};
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{infoUrl});
						}
						else {
							showTrackInfo(item, TrackInfo.empty());
						}
					}
					else {
						pendingItem = item;
						TrackInfoTask.Callback onTrackInfoReady = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfoReady(final TrackInfo info) {
								showTrackInfo(item, info);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(onTrackInfoReady);
							trackInfoTask = assetTask;
							try {
								String assetPath = item.uri;
								String folderName = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed to the asset path, so
								// folder "tracks" with URI "a.mp3" opens "tracks/a.mp3".
								if ((folderName != null) && !"".equals(folderName)) assetPath = folderName + "/" + assetPath;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackInfo.empty());
										}
									});
								}
							}
						}
						else {
							UrlInfoTask urlTask = new UrlInfoTask(onTrackInfoReady);
							trackInfoTask = urlTask;
							urlTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// Removal is posted instead of done inline because this runs while the dialog
					// is being prepared.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Remote info is compared by identity with TrackInfo.empty(). When present, its song title
	 * goes below the item title after a blank line, and five status lines (online state, current
	 * and unique listeners, peak, maximum and bitrate) fill the status field. Artist, album and
	 * year are always blanked here, so their rows are hidden in the dialog.
	 */
	private void setTrackInfo(final AudioItem item, final TrackInfo info) {
		String shoutcast;
		if ((info != null) && (info != TrackInfo.empty())) {
			String lineSep = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			shoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					lineSep +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
					lineSep
					+
					getString(R.string.metadata_peak_listeners, info.peakListeners) +
					lineSep
					+
					getString(R.string.metadata_max_listeners, info.maxListeners) +
					lineSep
					+
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state at once, then posts the dialog swap to the main handler because the
	 * callback may arrive off the main thread. The info dialog opens scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/** Ends the lookup once its result is in. */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** The info dialog shows new fields from their top. */
	void populateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** The menu is rebuilt for the info now shown. */
	void refreshTrackInfoViews() {
		invalidateOptionsMenu();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio55682_activity_title);
		// The controls live in a ViewStub that is inflated here; if inflation gives no view, the
		// stub is hidden.
		ViewStub mediaControls = (ViewStub)findViewById(R.id.music_controls);
		if (mediaControls != null) {
			mediaControls.setLayoutResource(R.layout.music_controls);
			mediaControls.setInflatedId(View.NO_ID);
			View inflated = mediaControls.inflate();
			if (inflated == null) {
				mediaControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain the recycler, since it is used without a null check here and in
		// several other methods.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityIndex == -1) activityIndex = AppTheme.getActivityIndex(this);

		boolean preparing = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A saved pendingItem means an info lookup was running at save time.
			preparing = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A negative or missing extra leaves auto-play off.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// When the manager is already loading, no new request goes out. Only the menu flags are
		// recomputed on a fresh start, and the spinner is resumed if an expand is running.
		if (!Audio55682_PlaylistManager.isLoading(this)) {
			boolean canExpand = Playlist.isExpandable(this, R.array.Audio55682_track_types,
					R.array.Audio55682_track_files);
			playlistExpandable = canExpand;
			if (canExpand) {
				needRefreshAction = true;
				// While the info dialog is open or a lookup is pending, the load passes a max age
				// of 0 instead of 24 hours.
				long maxAge = ((!showingTrackInfo) && (!preparing)) ? PLAYLIST_MAX_AGE_MILLISECS : 0;
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the saved modes, and needs no manager round trip.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = PLAYLIST_NAME;
				PlaylistExpander initialized = expander.fromResources(this, R.array.Audio55682_track_files,
						R.array.Audio55682_track_titles, R.array.Audio55682_track_descriptions,
						R.array.Audio55682_track_types);
				initialized.expandMode = Playlist.ExpandMode.AUTOMATIC;
				initialized.shuffleMode = getEffectiveShuffleMode();
				initialized.repeatMode = getEffectiveRepeatMode();
				initialized.ownerClassName = getClass().getName();
				playlist = initialized.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio55682_track_types,
						R.array.Audio55682_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio55682_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Stores the rotation the screen was created in.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
		// Applies the theme colours with -1, meaning they are resolved from the toolbar theme; a
		// later swatch can override them.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout content = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, content);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio55682_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}
	//endregion

	//region Lifecycle Methods
	/**
	 * Binds to the AudioService and registers the broadcast receivers.
	 */
	@Override
	public void onStart() {
		// Binds only when neither bound nor binding, registers each receiver only if it is not
		// already registered, and updates the seek bar last so the controls match the current
		// state.
		super.onStart();
		streamType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			// The binding intent carries the START action and player type 0.
			Intent intent = new Intent("syvito.swahiliradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
			bindService(intent, musicConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("syvito.swahiliradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"syvito.swahiliradio.Audio55682.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("syvito.swahiliradio.Audio55682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("syvito.swahiliradio.Audio55682.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("syvito.swahiliradio.Audio55682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("syvito.swahiliradio.Audio55682.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		
		updateSeekBar();
	}

	/**
	 * Saves the playlist, unbinds from the AudioService and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		// Saves an expandable playlist unless a save is already running, cancels the cache pass,
		// and unbinds and unregisters. The view references are dropped so the next onStart looks
		// them up again.
		super.onStop();
		
		if (playlistExpandable && !Audio55682_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind that has not connected yet keeps bindPending set, so the next onStart does not
		// issue a second bind.
		if (serviceBound) {
			unbindService(musicConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels a pending track info request and drops the AudioService reference.
	 */
	@Override
	public void onDestroy() {
		// The pending lookup is cancelled so its result cannot show a dialog on a destroyed
		// activity; the service reference is dropped as well.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	//endregion Lifecycle Methods

}
