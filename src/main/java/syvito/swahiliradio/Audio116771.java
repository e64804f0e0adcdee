/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a control bar of play and pause buttons, a seek bar, time labels, shuffle and repeat
 * indicators and a title line that mirrors the service's state. The playlist is either built at
 * once from resource arrays, or loaded or expanded by the Audio116771_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. That receiver adopts the
 * new list, reconciles it with whatever the service is playing, and re-tints the indicators from
 * the shuffle and repeat modes saved in shared preferences. Context menu actions set a track as
 * ringtone, notification or alarm sound after a write-settings step and a storage-permission step,
 * share it, manage its download through AudioCacheService, or fetch track info through a progress
 * dialog that hands off to an info dialog. onStart binds the service and registers the receivers,
 * and onStop saves the playlist and releases both.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so each of these events lands in a method of
 * this class.
 */
public class Audio116771 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener,
	ActivityCallbacks.ActivityResultCallback,
	ActivityCallbacks.ActivityCallbackListener {
	/**
	 * Starts at -1 and is replaced in onCreate by the screen's index. It is later passed to
	 * AppTheme.getAppName to build the fallback share text.
	 */
	int stationId;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
	 * be saved in instance state and compared with the no_track string before a newer text
	 * overwrites it.
	 */
	private String statusText;
	/**
	 * Tint for the play, pause, previous and next buttons, the title, the times and any indicator
	 * that is switched on. applyThemeColors sets it, and inactiveColor is derived from it there.
	 */
	private int activeColor;
	private int inactiveColor;
	private int swatchColor;
	/**
	 * These four flags decide which ringtone, notification, alarm and share entries the context
	 * menu offers, and onContextItemSelected checks them again before acting. All four start
	 * false.
	 */
	private boolean canSetRingtone;
	private boolean canSetNotification;
	private boolean canSetAlarm;
	private boolean canShare;
	/**
	 * Controls whether the share item stays in the options menu. When it is false,
	 * onCreateOptionsMenu removes the item.
	 */
	private boolean showShareOption;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
	 * null first, because the connection arrives asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * True from the bindService call until onStop, so onStart does not bind a second time while a
	 * connection is still pending.
	 */
	private boolean audioServiceBinding;
	private boolean audioServiceBound;
	/**
	 * Only set while the cache service is bound. When it is null, the download and delete actions
	 * fall back to startService intents.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlayerType playerType;
	private Toast toast;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Ringtone action code (1, 2 or 3) and the track index that are waiting on a permission step.
	 * Both are -1 when nothing waits, and every path that resolves or abandons the step resets
	 * them to -1.
	 */
	private int pendingPermissionCode;
	private int pendingItemIndex;
	/**
	 * Track whose info is being looked up. It is set before showDialog(3), read by onPrepareDialog
	 * to start the lookup, and saved under "GettingTrackInfo" so the lookup restarts after the
	 * activity is recreated.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * True while the track info dialog (id 2) is open. It is saved with the trackInfo fields so
	 * the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Holds the uri of the live stream whose last remote info lookup failed. A second lookup for
	 * that same uri is skipped and empty info is shown at once. The field is volatile because the
	 * lookup callbacks write it.
	 */
	volatile String lastBadHtml;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Drives the blink runnable built in the constructor, which makes the current-time label flash
	 * while playback is paused.
	 */
	private BlinkTimer blinkHelper;
	private boolean blinkVisible;
	/**
	 * Runnable that refreshes the seek bar and the current time. It re-posts itself every second
	 * only while the service reports playing, so the chain ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater;
	private final Handler handler = new Handler();
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist is expandable, and
	 * it survives recreation through instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that a refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start the spinner once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
	 * consumed once, by refreshList or onServiceConnected, whichever gets both playlist and
	 * service first.
	 */
	private int autoPlayTrack;
	private int lastRotation;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * When set, track 0 is played once the playlist and the service are both available. It is
	 * cleared after that single use.
	 */
	private boolean pendingRefresh;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from the
	 * resource arrays. It decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private AudioCacheNotifier audioCacheHelper;
	private Audio116771.CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	private boolean retainingInstance;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private static AndromoActivity.ParentChecker parentHelper;
	private static boolean sFirstRun;

	/**
	 * Only sets default values and builds the callbacks. Views, services and the playlist arrive
	 * later, in onCreate, onStart and the service connections.
	 */
	public Audio116771() {
		stationId = -1;
		activeColor = -536870913;
		inactiveColor = -536870913;
		canSetRingtone = false;
		canSetNotification = false;
		canSetAlarm = false;
		canShare = false;
		showShareOption = false;
		audioServiceBound = false;
		audioServiceBinding = false;
		cacheBound = false;
		audioCacheHelper = null;
		playerType = PlayerType.STREAM;
		toast = null;
		pendingPermissionCode = -1;
		pendingItemIndex = -1;
		// Each tick toggles the label between VISIBLE (0) and INVISIBLE (4). Because blinkVisible
		// starts false, the first tick hides the label and the next one shows it again.
		blinkHelper = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// Skipped until the current-time view has been looked up by setCurrentTimeText, so
				// ticks that fire before that point do nothing.
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(0);
					} else {
						currentTimeView.setVisibility(4);
					}
					blinkVisible = (blinkVisible ^ true);
				}
			}
		});
		blinkVisible = false;
		autoPlayTrack = -1;
		lastRotation = -1;
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
				// The service reference comes from the binder's serviceRef. If get() returns null,
				// the steps below that need the service are skipped.
				audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
				audioServiceBound = true;
				refreshPlaybackUi();
				// Reconnecting while our own playlist is paused restarts the blinking that was
				// lost while the activity was unbound.
				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
				// Makes the activity and the service share one playlist object. If the service
				// already holds a non-empty list that matches ours, we adopt its object and keep
				// its position. If it holds none or an empty one, we hand ours over. If it holds a
				// different non-empty list, that list is left alone.
				if (playlist != null && audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist != null && audioPlaylist.size() != 0) {
						if (playlist.matches(audioPlaylist)) {
							playlist = audioPlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(audioPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					// A pending auto-play track wins over a pending refresh. Each is cleared after
					// it has been used once, so a later reconnect does not restart playback.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingRefresh = false;
					} else if (pendingRefresh) {
						playTrack(0);
						pendingRefresh = false;
					}
				}
				// The indicators take the saved preference first, so they are re-tinted whether or
				// not a playlist or service state exists.
				updateShuffleIndicator(getShuffleModeOrDefault());
				updateRepeatIndicator(getRepeatModeOrDefault());
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentname) {
				audioServiceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
				cacheBound = true;
				// The shared cache file is selected before the screen's own cache file is merged
				// into it. Reversing the order would merge into whatever file was selected before.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Audio116771_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentname) {
				cacheBound = false;
				// The helper is dropped together with the connection, so nothing keeps using it
				// against a service that is gone.
				audioCacheHelper = null;
			}
		};
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int i = audioService.getPosition();
						// A position of -1 means the service has none, so the label shows "0:00"
						// instead of a formatted time.
						if (i != -1) {
							seekBar.setProgress(i);
							setCurrentTimeText(TimeFormatter.format(i));
						} else {
							seekBar.setProgress(i);
							setCurrentTimeText("0:00");
						}
						// Rescheduling depends on isPlaying at each tick, which is what stops the
						// loop after a pause or stop.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
						return;
					}
				}
			}
		};
	}

	/**
	 * Builds share text for an item, and the result is always wrapped in the listening_to string.
	 * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
	 * followed by a space and the uri when the item has a shareable uri.
	 */
	private String buildNowPlayingText(AudioItem audioitem) {
		String text = "";
		if (audioitem != null) {
			String title = audioitem.title;
			if (title != null && title.length() > 0) {
				String artist = audioitem.artist;
				String album = audioitem.album;
				String year = audioitem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The brackets appear only when at least one of artist, album or year is
				// non-empty. The ", " separators go only between parts that are present, so "Song"
				// with only an album "B" becomes "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					title = (new StringBuilder()).append(title).append(" (").toString();
					if (hasArtist) {
						title = (new StringBuilder()).append(title).append(artist).toString();
						if (hasAlbum)
							title = (new StringBuilder()).append(title).append(", ").append(album).toString();
						if (hasYear)
							title = (new StringBuilder()).append(title).append(", ").append(year).toString();
					} else if (hasAlbum) {
						title = (new StringBuilder()).append(title).append(album).toString();
						if (hasYear)
							title = (new StringBuilder()).append(title).append(", ").append(year).toString();
					} else if (hasYear) {
						title = (new StringBuilder()).append(title).append(year).toString();
					}
					title = (new StringBuilder()).append(title).append(")").toString();
				}
				if (audioitem.hasShareableUri()) {
					if (title.length() > 0)
						title = (new StringBuilder()).append(title).append(" ").toString();
					text = (new StringBuilder()).append(title).append(audioitem.uri).toString();
				} else {
					text = title;
				}
			} else {
				// Without a title, the uri alone is used. With a null item, or neither title nor
				// uri, an empty text goes into the listening_to string.
				String base = audioitem.uri;
				if (base != null && base.length() > 0) {
					text = audioitem.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[] {
			text
		});
	}

	/**
	 * The second step of the set-sound flow, after write-settings access is confirmed. The code
	 * and index are stored first so that the asynchronous permission dialog and
	 * onRequestPermissionsResult can finish the action later.
	 */
	private void applySoundWithPermission(int i, int j) {
		pendingPermissionCode = i;
		pendingItemIndex = j;
		// A result of 0 is PERMISSION_GRANTED. In that case the sound is set immediately and the
		// pending state is cleared, because no callback will follow.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
			// Menu codes 1, 2 and 3 become ringtone types 1, 2 and 4 (ringtone, notification,
			// alarm). Any other code sets nothing but still clears the pending state.
			switch (i) {
				case 1:
					setAsRingtone(j, 1);
					break;
				case 2:
					setAsRingtone(j, 2);
					break;
				case 3:
					setAsRingtone(j, 4);
					break;
			}
			pendingPermissionCode = -1;
			pendingItemIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			// Shown when the system says a rationale is due. Only the positive button goes on to
			// request the permission.
			String s = getString(R.string.file_save_permission_request);
			DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialoginterface, int k) {
					switch (k) {
						// Button -1 is the positive button. The request code is the pending action
						// code, so onRequestPermissionsResult receives the same 1 to 3 and can map
						// it to the ringtone type.
						case -1:
							ActivityCompat.requestPermissions(Audio116771.this, new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}, pendingPermissionCode);
							break;
						default:
							pendingPermissionCode = -1;
							pendingItemIndex = -1;
							break;
						case -2:
							pendingPermissionCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			};
			DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					pendingPermissionCode = -1;
					pendingItemIndex = -1;
				}
			};
			showPermissionDialog(s, onclicklistener, oncancellistener);
		} else {
			// With no rationale needed, the permission is requested directly, and the action code
			// again serves as the request code.
			ActivityCompat.requestPermissions(this, new String[] {
				"android.permission.WRITE_EXTERNAL_STORAGE"
			}, i);
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the second one triggers expandPlaylist.
	 */
	private void loadPlaylistIfStale(long l) {
		Intent intent = new Intent("syvito.swahiliradio.Audio116771.PlaylistManager.action.LOAD", null, this, Audio116771_PlaylistManager.class);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116771_playlist.json");
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
		startService(intent);
	}

	/**
	 * One listener is attached to both buttons and tells them apart by the button argument it
	 * receives. The cancel listener covers dismissal by the back key.
	 */
	private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
		(new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * Called by the lookup callbacks. Clearing the task and pendingItem first means a save during
	 * the hand-off no longer records a lookup in progress.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler == null)
			return;
		// The dialog work is posted to the handler, which was created with the activity and so
		// runs on that thread.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				String s1 = "";
				// The progress dialog is removed rather than dismissed, so a later showDialog(3)
				// builds a fresh one through onCreateDialog.
				removeDialog(3);
				// The comparison with TrackInfo.empty() is by reference, so a null or that exact
				// object means no lookup data, and only the item title is shown.
				if (info == null || info == TrackInfo.empty()) {
					trackInfoTitle = item.title;
				} else {
					// With a song title, the dialog title becomes the item title, a blank line,
					// and then the song title.
					String s = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = (new StringBuilder()).append(item.title).append(s).append(s).append(info.getSongTitle()).toString();
					} else {
						trackInfoTitle = item.title;
					}
					// Builds the status block one line per fact: online or offline, current and
					// unique listeners, peak listeners, maximum listeners, and bitrate. The lines
					// are joined with the platform line separator.
					s1 = (new StringBuilder()).append(getString(((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))).append(s).append(getString(R.string.metadata_current_listeners, new Object[] {
						Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
					})).append(s).append(getString(R.string.metadata_peak_listeners, new Object[] {
						Integer.valueOf(info.peakListeners)
					})).append(s).append(getString(R.string.metadata_max_listeners, new Object[] {
						Integer.valueOf(info.maxListeners)
					})).append(s).append(getString(R.string.metadata_bitrate, new Object[] {
						Integer.valueOf(info.bitrate)
					})).toString();
				}
				trackInfoShoutcast = s1;
				// Artist, album and year are blanked, so onPrepareDialog hides those sections for
				// results that come from this path.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// The scroll position is reset so new info opens at the top. showDialog(2) then
				// calls onPrepareDialog, which fills the views from these fields.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewLastBadHtml(item.uri);
			}
		});
	}

	/** Ends the lookup once its result is in. */
	void dismissLoadingState() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** The info dialog shows new fields from their top. */
	void updateTrackInfoLayout() {
		trackInfoScrollY = 0;
	}

	/** The menu is rebuilt for the info now shown. */
	void prepareTrackInfoDialog() {
		invalidateOptionsMenu();
	}

	/**
	 * A missing indicator view leaves the method with nothing changed. SHUFFLE only re-tints with
	 * activeColor, while every other mode resets the shuffle icon and tints it with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
		ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton == null) {
			return;
		}
		switch (shufflemode) {
			default:
				imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imagebutton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imagebutton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imagebutton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Shuffles both our playlist and the service's, but the service's only when its play order
	 * differs from ours, so a shared playlist is shuffled exactly once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
		// Choosing SEQUENTIAL only changes the mode field. The current shuffled order is not
		// rearranged here.
		if (playlist != null) {
			playlist.shuffleMode = shufflemode;
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shufflemode;
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
				boolean flag;
				// With no local playlist there is nothing to compare against, so the service's
				// list is always shuffled.
				if (playlist != null) {
					flag = !audioPlaylist.hasSameOrder(playlist);
				} else {
					flag = true;
				}
				if (flag) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shufflemode);
		// The mode is saved under PLAYLIST_MODE, which loadSavedShuffleMode reads. Because of
		// that, the saved value wins over the playlist's field everywhere afterwards.
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		// The toast only appears for a non-empty message. The options-menu callers pass null, so
		// they change the mode silently.
		if (s != null && s.length() > 0)
			showToast(s);
	}

	/**
	 * ONE_TRACK gets the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
	 * activeColor. OFF and any other mode get the plain icon tinted inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
		android.widget.ImageView imageview = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
		if (imageview == null) {
			return;
		}
		switch (repeatmode) {
			default:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * The service is told first, then the local playlist. The mode is saved under REPEAT_MODE so
	 * that getRepeatModeOrDefault returns it afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatmode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatmode;
		}
		updateRepeatIndicator(repeatmode);
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0)
			showToast(s);
	}

	private void updatePlayPauseButtons(boolean flag) {
		// The playing flag only counts when the service is playing our own playlist. If another
		// list plays, the play button stays visible.
		boolean flag1 = flag && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Exactly one of the two buttons is visible, using 8 (GONE) and 0 (VISIBLE). Each button
		// is looked up lazily and kept for later calls.
		if (playButton != null) {
			if (flag1) {
				playButton.setVisibility(8);
			} else {
				playButton.setVisibility(0);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (flag1) {
				pauseButton.setVisibility(0);
				return;
			} else {
				pauseButton.setVisibility(8);
				return;
			}
		}
	}

	/**
	 * Despite the name, the result is true when the uri is non-null and is not the last uri whose
	 * lookup failed. While lastBadHtml is null, every non-null uri passes.
	 */
	private boolean isNewLastBadHtml(String s) {
		return s != null && !s.equals(lastBadHtml);
	}

	/**
	 * Returns false while the cache service is unbound or the name is null or empty. Otherwise it
	 * checks for the file inside the service's cache directory.
	 */
	private boolean cacheFileExists(String s) {
		return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getCacheDirectory(), s).exists();
	}

	/**
	 * The first step of the set-sound flow when the system has not granted write-settings access.
	 * OK opens the system screen for this package with request code 50, and onActivityResult picks
	 * the action up again from the pending fields.
	 */
	private void requestWriteSettingsPermission(int i, int j) {
		pendingPermissionCode = i;
		pendingItemIndex = j;
		String s = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialoginterface, int k) {
				switch (k) {
					case -1: {
						// This action string is the system screen for write-settings access, and
						// the package: uri points it at this app.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:syvito.swahiliradio"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
						pendingPermissionCode = -1;
						pendingItemIndex = -1;
						break;
					case -2:
						pendingPermissionCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialoginterface) {
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
		};
		showPermissionDialog(s, onclicklistener, oncancellistener);
	}

	private void showToast(String s) {
		// Null or empty text is ignored. A single Toast is created once (length 0, short) and
		// reused, so each new message changes the text of the same toast.
		if (s != null && s.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", 0);
			if (toast != null) {
				toast.setText(s);
				toast.show();
				return;
			}
		}
	}

	/**
	 * Before a freshly loaded list is handed to the service, this carries over which track is
	 * current and the playback state. If the service holds a different list that does not match,
	 * the method returns without replacing it.
	 */
	private void syncServicePlaylist(Playlist playlist1) {
		if (audioService != null && playlist1 != null) {
			Playlist playlist2 = audioService.getPlaylist();
			if (playlist2 != null) {
				Playlist.prepare();
				// The service's list is not the activity's field, for example when the field was
				// just replaced by a newly loaded list. So the current position is recovered in
				// the steps below.
				if (!playlist2.equals((Object) playlist)) {
					if (!playlist2.matches(playlist1)) {
						return;
					}
					// The service's current index is trusted only while it still points at the
					// item the service is playing. Otherwise the playing item is searched for in
					// the new list, first as an item and then by its uri.
					int i = playlist2.getCurrentIndex();
					if (i == -1 || !AudioItem.areSame(playlist2.getItem(i), audioService.getCurrentItem())) {
						AudioItem audioitem = audioService.getCurrentItem();
						if (audioitem != null) {
							i = playlist1.indexOf(audioitem);
							if (i == -1)
								i = playlist1.indexOfUri(audioitem.uri);
						} else {
							i = -1;
						}
					}
					// An index that is -1, or outside the new list, leaves the new list's current
					// index unchanged.
					if (playlist1.isValidIndex(i))
						playlist1.setCurrentIndex(i);
				}
				// Copying the state lets the list rows show the right playing or paused marker.
				// With no service playlist at all, the new list is handed over without this copy.
				playlist1.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist1);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, an item at
	 * that index, the item not a live stream, and no ringtone request on a device without phone
	 * radio. Each failure shows a long toast (length 1) and stops.
	 */
	private void setAsRingtone(int i, int j) {
		if (isExternalStorageMounted()) {
			AudioItem audioitem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(i)) {
					audioitem = playlist.getItem(i);
				}
				if (audioitem != null) {
					if (audioitem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
								getRingtoneTypeName(j)
							}), 1).show();
						return;
					} else if (!hasCellularRadio() && j == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
						return;
					} else {
						// The item, the playlist folder and the ringtone type go to
						// SetRingtoneService. Its result comes back as a RINGTONE_SET or ERROR
						// broadcast.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", audioitem);
						intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", j);
						startService(intent);
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
				return;
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
					getRingtoneTypeName(j)
				}), 1).show();
			return;
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	private void applyThemeColors(int i) {
		// Passing -1 means no color was supplied, so the active color is taken from the toolbar
		// theme's primary color. If that theme attribute is missing, activeColor keeps its
		// previous value.
		if (i == -1) {
			int j = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (j != 0)
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, j));
		} else {
			activeColor = i;
		}
		// The inactive color equals the active one unless a toolbar theme exists. In that case it
		// becomes the theme's secondary color derived from the active color.
		inactiveColor = activeColor;
		int k = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (k != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, k), activeColor);
		android.widget.ImageView imageview = (android.widget.ImageView) findViewById(R.id.play);
		if (imageview != null)
			imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		android.widget.ImageView imageview1 = (android.widget.ImageView) findViewById(R.id.pause);
		if (imageview1 != null)
			imageview1.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView textview = (TextView) findViewById(R.id.track_title);
		if (textview != null)
			textview.setTextColor(activeColor);
		TextView textview1 = (TextView) findViewById(R.id.time_current);
		if (textview1 != null)
			textview1.setTextColor(activeColor);
		android.widget.ImageView imageview2 = (android.widget.ImageView) findViewById(R.id.prev);
		if (imageview2 != null)
			imageview2.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		android.widget.ImageView imageview3 = (android.widget.ImageView) findViewById(R.id.next);
		if (imageview3 != null)
			imageview3.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		// The indicators start out inactive here. updateShuffleIndicator and updateRepeatIndicator
		// later re-tint whichever mode is switched on.
		android.widget.ImageView imageview4 = (android.widget.ImageView) findViewById(R.id.indicator_shuffle);
		if (imageview4 != null)
			imageview4.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		android.widget.ImageView imageview5 = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
		if (imageview5 != null)
			imageview5.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView textview2 = (TextView) findViewById(R.id.time_total);
		if (textview2 != null)
			textview2.setTextColor(activeColor);
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	/**
	 * Moves the local current index first, so even when no service is bound the list still marks
	 * the chosen row. Playback only starts when the adapter has an item at that index and a
	 * service reference exists.
	 */
	private void playTrack(int i) {
		if (playlist != null)
			playlist.setCurrentIndex(i);
		// The adapter is read without a null check on recyclerView, so this requires onCreate to
		// have found the recycler view.
		PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioitem;
		if (playlistadapter != null) {
			audioitem = (AudioItem) playlistadapter.getItem(i);
		} else {
			audioitem = null;
		}
		if (audioitem == null || audioService == null)
			return;
		// The playlist goes to the service before the play intent is sent, so TRACK_INDEX refers
		// to this list.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		// The play action is sent through startService, which keeps the service running on its own
		// after the activity unbinds.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", i);
		startService(intent);
		// The cached title view is dropped so that the next setTrackTitle looks it up again.
		trackTitleView = null;
		// When the reference exists but the bound flag was cleared by a disconnect, the method
		// binds again (flag 1 is BIND_AUTO_CREATE) and leaves the UI refresh to
		// onServiceConnected.
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioConnection, 1);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Returns "audio_event", built from the lowercased type name.
	 */
	private static String getEventKey() {
		StringBuilder stringbuilder = new StringBuilder();
		return stringbuilder.append("Audio".toLowerCase()).append("_event").toString();
	}

	/**
	 * Accepts only the ringtone types 1, 2 and 4. The menu code 3 would throw, so callers pass the
	 * mapped type, as applySoundWithPermission does.
	 */
	private String getRingtoneTypeName(int i) {
		int j;
		if (i != 4) {
			switch (i) {
				case 1:
					j = R.string.ringtone;
					break;
				case 2:
					j = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(i)));
			}
		} else {
			j = R.string.alarm_sound;
		}
		return getString(j);
	}

	private void setTrackTitle(String s) {
		// statusText is stored before the view lookup, so the text is kept even while the view is
		// not available.
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(s);
			return;
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. The template
	 * list, with path, saved modes and owner class, is registered as the manager's current list,
	 * then EXPAND is sent with the arrays and a request to save the result afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("syvito.swahiliradio.Audio116771.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio116771_PlaylistManager.class);
		// The application context is used for the intent, while the expander gets the activity.
		// The result comes back as a PLAYLIST_EXPANDED broadcast, handled in
		// PlaylistManagerReceiver.
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
		playlistexpander.path = "Audio116771/playlist_20";
		playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistexpander.shuffleMode = getShuffleModeOrDefault();
		playlistexpander.repeatMode = getRepeatModeOrDefault();
		playlistexpander.ownerClassName = getClass().getName();
		Playlist playlist1 = playlistexpander.build();
		Audio116771_PlaylistManager.setCurrentPlaylist(playlist1);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio116771_track_files);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio116771_track_titles);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio116771_track_descriptions);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio116771_track_types);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116771_playlist.json");
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner is stopped by the EXPANDED broadcast, an ERROR_EXPANDING status, or onStop.
		startRefreshAnimation();
	}

	/**
	 * Without a recycler view nothing happens. The adapter is created on the first call and only
	 * has its playlist swapped on later calls, so the same adapter is reused.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		PlaylistAdapter playlistadapter;
		if (recyclerView.getAdapter() == null) {
			playlistadapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio116771);
			recyclerView.setAdapter(playlistadapter);
		} else {
			playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistadapter != null) {
				playlistadapter.setPlaylist(playlist);
			}
		}
		// The saved scroll position is applied after every list update, including updates caused
		// by loading or expanding.
		restoreListPosition();
		// Auto-play and a pending refresh both wait until the playlist and the service are
		// available. Until then they stay set for onServiceConnected to use.
		if (playlist == null || audioService == null)
			return;
		if (autoPlayTrack >= 0) {
			boolean flag = playlist.matches(audioService.getPlaylist());
			// Parsed as stopped, or (paused and not our list). So a paused service keeps its place
			// when it is paused on our own list, while a stopped service always starts the
			// requested track.
			if (audioService.isStopped() || audioService.isPaused() && !flag) {
				playTrack(autoPlayTrack);
			}
			// The auto-play index is consumed even when playback was not started, so it cannot
			// fire a second time.
			autoPlayTrack = -1;
		} else {
			if (!pendingRefresh) {
				return;
			}
			boolean flag1 = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !flag1) {
				playTrack(0);
			}
		}
		pendingRefresh = false;
	}

	/**
	 * A named file (mode 0, private) shared by all audio screens holds the shuffle and repeat
	 * modes. The scroll position lives apart from it in this activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("syvito.swahiliradio.AudioActivity", 0);
	}

	private Playlist.RepeatMode getRepeatModeOrDefault() {
		// loadSavedRepeatMode returns null only when no preferences object exists, because
		// getString falls back to OFF. So the playlist and service fallbacks apply only in that
		// case.
		Playlist.RepeatMode repeatmode = loadSavedRepeatMode();
		if (repeatmode == null) {
			if (playlist != null) {
				repeatmode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatmode = audioService.getRepeatMode();
			} else {
				repeatmode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatmode;
	}

	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		Playlist.ShuffleMode shufflemode = loadSavedShuffleMode();
		if (shufflemode == null) {
			if (playlist != null) {
				shufflemode = playlist.shuffleMode;
			} else if (audioService != null) {
				shufflemode = audioService.getShuffleMode();
			} else {
				shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shufflemode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences sharedpreferences = getPrefs();
		Playlist.RepeatMode repeatmode;
		// A stored name that is not a RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		if (sharedpreferences != null)
			repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			repeatmode = null;
		return repeatmode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences sharedpreferences = getPrefs();
		Playlist.ShuffleMode shufflemode;
		// As with the repeat mode, an unknown stored name makes valueOf throw. A missing key reads
		// as SEQUENTIAL.
		if (sharedpreferences != null)
			shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			shufflemode = null;
		return shufflemode;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or 0 if none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedpreferences = getPreferences(0);
		if (sharedpreferences != null) {
			int i = sharedpreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
		}
	}

	private void saveListPosition() {
		if (layoutManager == null)
			return;
		// The first fully visible row is saved. When no row is fully visible the result is -1,
		// which is stored as 0.
		int i = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (i == -1)
			i = 0;
		SharedPreferences sharedpreferences = getPreferences(0);
		if (sharedpreferences == null)
			return;
		android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
		if (editor == null)
			return;
		editor.putInt("listIndex", i);
		// The playback state and current track are saved alongside the scroll index whenever a
		// playlist exists.
		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * False whenever the service is unbound or no playlist is loaded. The broadcast receiver and
	 * the control handlers use this check to ignore another screen's playback.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null ? playlist.matches(audioService.getPlaylist()) : false;
	}

	/**
	 * Before API 23 write-settings access needs no runtime grant, so the check is only made from
	 * API 23 on.
	 */
	private boolean canWriteSettings() {
		boolean flag = true;
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			flag = android.provider.Settings.System.canWrite(this);
		}
		return flag;
	}

	private boolean hasCellularRadio() {
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
		// A missing TelephonyManager counts as having a radio. Phone type 0 (PHONE_TYPE_NONE) is
		// the only case reported as no radio.
		return telephonymanager == null || telephonymanager.getPhoneType() != 0;
	}

	/**
	 * Only the "mounted" state counts as available external storage. Read-only and other states do
	 * not.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation() {
		// Without a refresh item yet, remember to start once the menu is created
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
	 * not start a spinner nobody asked for.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressPending = false;
	}

	private void refreshPlaybackUi() {
		String s = "0:00";
		// The seek bar is looked up on every call because onStop clears it. Without one in the
		// layout, nothing else here runs.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// When the service is not playing our list, the bar is reset: seek bar disabled, "0:00"
		// times, no_track title, blinking stopped, and the list redrawn so no row looks active.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText(s);
			setTotalTimeText(s);
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The service's text is only written when no title is shown yet or it reads no_track,
			// so text set by a broadcast is not overwritten.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int i = audioService.getPosition();
			if (i != -1) {
				seekBar.setProgress(i);
				setCurrentTimeText(TimeFormatter.format(i));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText(s);
			}
			// A duration of -1 (unknown) leaves the total time at "0:00".
			int j = audioService.getDuration();
			if (j != -1) {
				s = TimeFormatter.format(j);
			}
			setTotalTimeText(s);
			// Playing starts the one-second progress loop. Paused keeps the current values without
			// updating them.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		} else {
			seekBar.setProgress(0);
		}
		// The listener is replaced on every refresh. It only reacts to user drags, and it only
		// seeks while our list is the one playing.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekbar, int k, boolean flag) {
				if (flag && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(k);
					}
					setCurrentTimeText(TimeFormatter.format(k));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekbar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void savePlaylist() {
		Intent intent = new Intent("syvito.swahiliradio.Audio116771.PlaylistManager.action.SAVE", null, this, Audio116771_PlaylistManager.class);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116771_playlist.json");
		// The playlist reaches the manager through setCurrentPlaylist rather than the intent. Only
		// the file name travels as an extra.
		Audio116771_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking() {
		if (blinkHelper == null) {
			return;
		}
		// Only runs once the current-time view has been found. The label is forced visible so a
		// pause that ends mid-blink does not leave it hidden.
		if (currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(0);
		}
	}

	/**
	 * A negative index is ignored. Any other index plays that track and logs an "Audio / Play"
	 * analytics event.
	 */
	@Override
	public void onItemClick(int i) {
		if (i < 0) {
			return;
		} else {
			playTrack(i);
			getEventKey();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio116771");
			return;
		}
	}

	/**
	 * Each entry's group id encodes its action and its item id carries the track index, so
	 * onContextItemSelected can tell both apart. An invalid index shows no entries at all.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextmenu, int i) {
		AudioItem audioitem;
		if (playlist == null || !playlist.isValidIndex(i)) {
			return;
		}
		audioitem = playlist.getItem(i);
		if (audioitem != null) {
			contextmenu.setHeaderTitle(audioitem.title);
			contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
		} else {
			contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
		if (canSetRingtone && hasCellularRadio()) {
			contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotification) {
			contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarm) {
			contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio116771_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
	 * result code is not used, because canWriteSettings checks access directly.
	 */
	@Override
	public void onActivityResult(int i, int j, Intent intent) {
		if (i == 50) {
			if (canWriteSettings()) {
				// The action resumes at the storage-permission step, and only when both the code
				// and the index are still pending. Otherwise the return from settings does
				// nothing.
				if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
					applySoundWithPermission(pendingPermissionCode, pendingItemIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(i, j, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		switch (view.getId()) {
			// Hands our playlist to the service and plays its current index, or index 0 without a
			// playlist, with player type 0. Nothing happens until the service is bound.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent3 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int i1;
					if (playlist != null)
						i1 = playlist.getCurrentIndex();
					else
						i1 = 0;
					intent3.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", i1);
					intent3.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
					startService(intent3);
					getEventKey();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio116771");
					return;
				} else {
					return;
				}
			case R.id.pause:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent2);
					return;
				} else {
					return;
				}
			case R.id.stop:
				if (audioService != null) {
					Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent1);
					return;
				} else {
					return;
				}
			case R.id.prev:
				// When our list is playing, previous and next go to the service. Otherwise they
				// only move the local current index and redraw the list, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
					return;
				}
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent intent4 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent4);
					return;
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
					if (adapter1 != null)
						adapter1.notifyDataSetChanged();
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
					return;
				}
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. The current value comes from
			// preferences, so the toggle follows the saved mode.
			case R.id.indicator_shuffle:
				if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
			// step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatmode = getRepeatModeOrDefault();
				switch (repeatmode) {
					default:
						return;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
				}
			default:
				return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		int i = menuitem.getItemId();
		// An item id of -1 carries no track index, so the menu item goes to the superclass.
		if (i == -1)
			return super.onContextItemSelected(menuitem);
		int groupId = menuitem.getGroupId();
		// Group 6 asks for track info. showDialog(3) shows the progress dialog, and its
		// onPrepareDialog starts the lookup for pendingItem.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioitem = playlist.getItem(i);
				if (audioitem != null) {
					pendingItem = audioitem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// Groups 1 to 3 keep the same code through both permission steps. Write-settings
				// access is handled first, and the storage step only follows once it is granted.
				if (canSetRingtone) {
					if (canWriteSettings())
						applySoundWithPermission(1, i);
					else
						requestWriteSettingsPermission(1, i);
				}
				break;

			case 2:
				if (canSetNotification) {
					if (canWriteSettings())
						applySoundWithPermission(2, i);
					else
						requestWriteSettingsPermission(2, i);
				}
				break;

			case 3:
				if (canSetAlarm) {
					if (canWriteSettings())
						applySoundWithPermission(3, i);
					else
						requestWriteSettingsPermission(3, i);
				}
				break;

			// Shares the built text of the chosen track. When that text is empty, the listening_to
			// string with the app name is used instead.
			case 4:
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(i);
						if (audioitem != null) {
							String s5 = buildNowPlayingText(audioitem);
							if (s5.length() == 0) {
								s5 = getString(R.string.listening_to, new Object[] {
									AppTheme.getAppName(this, stationId)
								});
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", s5);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;

			// Downloads a non-live track and plays it once done. The play PendingIntent carries
			// the track index, playlist id, manager prefix and title, plus a second PendingIntent
			// that reloads the saved playlist JSON.
			case 11:
				if (playlist != null) {
					AudioItem audioitem1 = playlist.getItem(i);
					if (audioitem1 != null && audioitem1.isDownloadable() && !audioitem1.type.isLive()) {
						// The play and load PendingIntents each get their own request code from
						// RequestCodes.next().
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioitem1.title;
						Intent playIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", i);
						playIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Audio116771_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("syvito.swahiliradio.extra.TITLE", title);
						Intent loadIntent = Audio116771_PlaylistManager.createLoadIntent(this, "Audio116771_playlist.json");
						playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							// With the cache service bound, it starts the download directly.
							// Otherwise the DOWNLOAD action with AUTOPLAY carries the same play
							// intent.
							if (cacheService != null) {
								cacheService.startDownload(audioitem1.uri, false, true, service);
							} else {
								Intent downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioitem1.uri);
								downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio116771");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
						}
					}
				}
				break;

			// Download only, without auto-play. It is skipped for live and non-downloadable items,
			// and an unbound cache service is reached through startService instead.
			case 12:
				if (playlist != null) {
					AudioItem audioitem8 = playlist.getItem(i);
					if (audioitem8 != null && audioitem8.isDownloadable() && !audioitem8.type.isLive()) {
						if (cacheService == null) {
							Intent intent10 = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent10.putExtra("syvito.swahiliradio.extra.FROM_URI", audioitem8.uri);
							intent10.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
							startService(intent10);
						} else {
							cacheService.downloadFile(audioitem8.uri, false);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service. Without it the entry does nothing.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioitem2 = playlist.getItem(i);
					if (audioitem2 != null)
						cacheService.cancelDownload(audioitem2.uri);
				}
				break;

			case 14:
			case 15:
				playTrack(i);
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio116771");
				break;

			// Pause (16) and stop (17) only act when the row is the current track of the list the
			// service is playing.
			case 16:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent6 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent6);
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent4 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent4);
				}
				break;

			// Restarts a track from the beginning. If it is the playing track, the service seeks
			// to 0. Its saved cache progress is reset either way when the cache service is bound,
			// and the list is redrawn only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean flag1 = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(i), 0);
						flag1 = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(i), 0);
						flag1 = true;
					}
					if (flag1) {
						RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
						if (adapter1 != null)
							adapter1.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioitem9 = playlist.getItem(i);
					if (audioitem9 != null) {
						if (cacheService == null) {
							Intent intent5 = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent5.putExtra("syvito.swahiliradio.extra.FROM_URI", audioitem9.uri);
							startService(intent5);
						} else {
							cacheService.deleteFile(audioitem9.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuitem);
		}
		// Handled groups return true even when a gating flag or a missing playlist made them do
		// nothing.
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio116771_activity_title);
		// The controls live in a stub that is inflated here. If inflation yields no view, the stub
		// is hidden (8, GONE).
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			viewstub.setInflatedId(-1);
			android.view.View view = viewstub.inflate();
			if (view == null)
				viewstub.setVisibility(8);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
		if (imagebutton != null)
			imagebutton.setOnClickListener(this);
		ImageButton imagebutton1 = (ImageButton) findViewById(R.id.next);
		if (imagebutton1 != null)
			imagebutton1.setOnClickListener(this);
		ImageButton imagebutton2 = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton2 != null)
			imagebutton2.setOnClickListener(this);
		ImageButton imagebutton3 = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imagebutton3 != null)
			imagebutton3.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view must exist in the layout. This line and later adapter calls use it
		// without null checks.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 means not looked up yet; it is replaced by the screen's place in the list of screens.
		if (stationId == -1)
			stationId = AppTheme.getActivityIndex(this);
		boolean flag;
		// flag records that a dialog was open or a lookup was pending before recreation. This
		// keeps the maximum playlist age at 0 below.
		if (bundle != null) {
			flag = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = flag;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A restored pending lookup counts like an open dialog, because onPrepareDialog(3)
			// will run again for it.
			if (pendingItem != null)
				flag = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			flag = false;
		}
		// The auto-play track comes from the launching intent, with -1 when the extra is absent.
		Intent intent1 = getIntent();
		if (intent1 != null) {
			autoPlayTrack = intent1.getIntExtra("AutoPlayTrack", -1);
			intent1.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;
		// If the manager is already loading or expanding, its broadcast will deliver the list.
		// Otherwise this screen either asks for a load or builds the list itself.
		if (!Audio116771_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio116771_track_types, R.array.Audio116771_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long l = 0L;
				// 0x5265c00 is 86,400,000 milliseconds, which is 24 hours. It applies only on a
				// normal start; after a restored dialog the value stays 0.
				if (!showingTrackInfo && !flag)
					l = 0x5265c00L;
				loadPlaylistIfStale(l);
			} else {
				// A non-expandable playlist is built straight from the resource arrays with the
				// saved modes and shown at once. No broadcast is involved.
				Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
				playlistexpander.path = "Audio116771/playlist_20";
				playlistexpander = playlistexpander.fromResources(this, R.array.Audio116771_track_files, R.array.Audio116771_track_titles, R.array.Audio116771_track_descriptions, R.array.Audio116771_track_types);
				playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistexpander.shuffleMode = getShuffleModeOrDefault();
				playlistexpander.repeatMode = getRepeatModeOrDefault();
				playlistexpander.ownerClassName = getClass().getName();
				playlist = playlistexpander.build();
				refreshList();
			}
		} else {
			// After recreation the saved flags are kept. Only a fresh start recomputes whether the
			// list is expandable.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio116771_track_types, R.array.Audio116771_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio116771_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Stream 3 is STREAM_MUSIC, so the volume keys adjust playback volume on this screen.
		setVolumeControlStream(3);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 asks applyThemeColors to take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int i) {
		switch (i) {

			// Both OK and cancel clear showingTrackInfo, so a closed dialog is not restored after
			// recreation.
			case 2: // '\002'
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return (new AlertDialog.Builder(this)).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialoginterface, int k) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						showingTrackInfo = false;
					}
				}).create();

			case 3: // '\003'
				ProgressDialog progressdialog = new ProgressDialog(this);
				progressdialog.setMessage(getString(R.string.getting_track_info));
				progressdialog.setIndeterminate(true);
				// Cancelling stops the running lookup and removes the dialog. The removal is what
				// lets the next showDialog(3) rebuild it through onCreateDialog and start a fresh
				// lookup.
				progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressdialog;
		}
		return super.onCreateDialog(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		// Value 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar. When sharing is not
		// offered, the item is removed.
		if (showShareOption) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if (menuitem != null) {
				menuitem.setShowAsAction(2);
				if (menuitem != null) {
					menuitem.setShowAsAction(2);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed starts now that the item is present.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the pending item and the service reference, so late
	 * callbacks find nothing to act on.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean flag;
		switch (menuitem.getItemId()) {
			// This item always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 1).show();
				flag = true;
				break;

			// The scroll position is saved before re-expanding, so refreshList can restore it when
			// the new list arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio116771");
				flag = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					flag = true;
				} else {
					flag = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					flag = true;
				} else {
					flag = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					flag = true;
				} else {
					flag = false;
				}
				break;

			case R.id.share: {
				String s = "";
				// Prefers the service's now-playing text while it has a track, skipping the
				// no_track placeholder, and appends the current item's uri when shareable. Without
				// a service track, our own current item is used.
				if (audioService != null && audioService.hasTrack()) {
					String s1 = audioService.getNowPlayingText();
					if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
						s = getString(R.string.listening_to, new Object[] {
							s1
						});
					AudioItem audioitem = audioService.getCurrentItem();
					if (audioitem != null && audioitem.hasShareableUri()) {
						if (s.length() > 0)
							s = (new StringBuilder()).append(s).append(" ").toString();
						s = (new StringBuilder()).append(s).append(audioitem.uri).toString();
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					s = buildNowPlayingText(playlist.getCurrentItem());
				}
				// When nothing could be built, the text falls back to listening_to with the app
				// name.
				if (s.length() == 0) {
					s = getString(R.string.listening_to, new Object[] {
						AppTheme.getAppName(this, stationId)
					});
				}
				Intent intent2 = new Intent("android.intent.action.SEND");
				intent2.setType("text/plain");
				intent2.putExtra("android.intent.extra.TEXT", s);
				startActivity(intent2);
				flag = true;
				break;
			}

			// The shuffle items return false after setting the mode, so the superclass also
			// receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				flag = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				flag = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				flag = true;
				break;

			default:
				flag = false;
				break;
		}
		return flag || super.onOptionsItemSelected(menuitem);
	}

	/**
	 * The scroll position and current track are saved on every pause. The retaining flag, set in
	 * onRetainCustomNonConfigurationInstance, is cleared again here.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog) {
		super.onPrepareDialog(i, dialog);
		// Each section (artist, album, year, stream status, description) shows its heading,
		// divider and text with 0 (VISIBLE) when its value is non-empty, and hides all three with
		// 8 (GONE) otherwise.
		if (i == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textview != null) {
					// An empty or missing title shows the track_has_no_title string.
					textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(0);
					if (artistLine != null)
						artistLine.setVisibility(0);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(0);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(8);
					if (artistLine != null)
						artistLine.setVisibility(8);
					if (artistText != null)
						artistText.setVisibility(8);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(0);
					if (albumLine != null)
						albumLine.setVisibility(0);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(0);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(8);
					if (albumLine != null)
						albumLine.setVisibility(8);
					if (albumText != null)
						albumText.setVisibility(8);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(0);
					if (yearLine != null)
						yearLine.setVisibility(0);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(0);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(8);
					if (yearLine != null)
						yearLine.setVisibility(8);
					if (yearText != null)
						yearText.setVisibility(8);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(0);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(0);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(0);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(8);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(8);
					if (shoutcastText != null)
						shoutcastText.setVisibility(8);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(0);
					if (descriptionLine != null)
						descriptionLine.setVisibility(0);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(0);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out. It
							// only happens when a description exists, because other content fits
							// without a saved scroll.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(8);
					if (descriptionLine != null)
						descriptionLine.setVisibility(8);
					if (descriptionText != null)
						descriptionText.setVisibility(8);
				}
				return;
			}
		} else if (i == 3) {
			// Dialog 3 chooses a lookup by item type: live streams use a remote lookup, assets are
			// read from the app package, and everything else is fetched by uri.
			final AudioItem audioitem = pendingItem;
			if (audioitem != null) {
				if (audioitem.type.isLive()) {
					// A live uri whose last lookup failed is not tried again. Its empty info is
					// shown at once instead.
					if (isNewLastBadHtml(audioitem.uri)) {
						pendingItem = audioitem;
						TrackInfoTask.Callback ontaskcompleted = new TrackInfoTask.Callback() {
							@Override
							public final void onTrackInfoReady(TrackInfo result) {
								// Success clears the failed uri, and an error records it. So only
								// the most recently failed stream is skipped next time.
								lastBadHtml = null;
								showTrackInfo(audioitem, result);
							}

							@Override
							public final void onTrackInfoError(String message) {
								lastBadHtml = audioitem.uri;
								showTrackInfo(audioitem, TrackInfo.empty());
							}
						};
						RemoteInfoTask remoteinfotask = new RemoteInfoTask(ontaskcompleted);
						trackInfoTask = remoteinfotask;
						remoteinfotask.execute(new String[] {
							audioitem.uri
						});
						return;
					}
					showTrackInfo(audioitem, TrackInfo.empty());
					return;
				}
				pendingItem = audioitem;
				TrackInfoTask.Callback onTaskCompleted = new TrackInfoTask.Callback() {
					@Override
					public final void onTrackInfoReady(TrackInfo result) {
						showTrackInfo(audioitem, result);
					}

					@Override
					public final void onTrackInfoError(String message) {
						showTrackInfo(audioitem, TrackInfo.empty());
					}
				};
				if (audioitem.isAsset()) {
					AssetInfoTask assetinfotask = new AssetInfoTask(onTaskCompleted);
					trackInfoTask = assetinfotask;
					try {
						String s = audioitem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path puts the playlist folder in front when the folder is set.
						// For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
						String s1 = folder != null && !"".equals(folder) ? folder + "/" + s : s;
						assetinfotask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(s1)
						});
						return;
					} catch (IOException ioexception) {
						ioexception.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									showTrackInfo(audioitem, TrackInfo.empty());
								}
							});
						}
						return;
					}
				}
				UrlInfoTask urlinfotask = new UrlInfoTask(onTaskCompleted);
				trackInfoTask = urlinfotask;
				urlinfotask.execute(new String[] {
					audioitem.uri
				});
				return;
			}
			// Without a pending item, for example after recreation with no lookup running, the
			// progress dialog is removed. The removal is posted, so it runs after the current
			// showDialog call has returned.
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

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu agrees
	 * with the indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
		if (menuitem != null) {
			SubMenu submenu = menuitem.getSubMenu();
			if (submenu != null) {
				int i;
				if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
					i = R.id.shuffle_mode_off;
				else
					i = R.id.shuffle_mode_on;
				MenuItem menuitem1 = submenu.findItem(i);
				if (menuitem1 != null)
					menuitem1.setChecked(true);
			}
		}
		MenuItem menuitem3 = menu.findItem(R.id.repeat_mode);
		if (menuitem3 != null) {
			SubMenu submenu1 = menuitem3.getSubMenu();
			if (submenu1 != null) {
				Playlist.RepeatMode repeatmode = getRepeatModeOrDefault();
				// OFF, and any mode without its own entry, checks repeat_mode_off.
				int j = R.id.repeat_mode_off;
				switch (repeatmode) {
					case ONE_TRACK:
						j = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						j = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuitem2 = submenu1.findItem(j);
				if (menuitem2 != null)
					menuitem2.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the action codes used in applySoundWithPermission. A grant maps
	 * them to ringtone types 1, 2 and 4 for the pending index.
	 */
	@Override
	public void onRequestPermissionsResult(int i, String[] as, int[] ai) {
		switch (i) {
			case 1:
				if (ai.length > 0 && ai[0] == 0)
					setAsRingtone(pendingItemIndex, 1);
				break;
			case 2:
				if (ai.length > 0 && ai[0] == 0)
					setAsRingtone(pendingItemIndex, 2);
				break;
			case 3:
				if (ai.length > 0 && ai[0] == 0)
					setAsRingtone(pendingItemIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(i, as, ai);
				break;
		}
		// The pending fields are cleared for every result, including denials and codes passed on
		// to the superclass.
		pendingPermissionCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// An expandable list is refreshed on return. After an expansion it is expanded again,
			// and a saved list is reloaded if it is older than 24 hours.
			PlaylistStatus playliststatus = Audio116771_PlaylistManager.getStatus(this);
			if (playliststatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playliststatus == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(0x5265c00L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set here and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate. The pending lookup item is stored only when one
	 * exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is read live, and only while the info dialog is open.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is re-read from preferences on each start.
		playerType = PodcastPreferences.getPlayMode(this);
		// Binds with the START action and flag 1 (BIND_AUTO_CREATE). The binding flag stops a
		// second bind while the first is still pending.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("syvito.swahiliradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, 1);
		}
		// Each receiver is registered only while its field is null. onStop unregisters and clears
		// them, so each start registers exactly one of each. LocalBroadcastManager delivers only
		// in-app broadcasts.
		if (audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
			intentfilter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
			intentfilter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
			intentfilter.addAction("syvito.swahiliradio.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentfilter1 = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
			intentfilter1.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
			intentfilter1.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
		}
		if (playlistReceiver == null) {
			IntentFilter intentfilter2 = new IntentFilter("syvito.swahiliradio.Audio116771.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2.addAction("syvito.swahiliradio.Audio116771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2.addAction("syvito.swahiliradio.Audio116771.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2.addAction("syvito.swahiliradio.Audio116771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2.addAction("syvito.swahiliradio.Audio116771.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
		}
		// Shows the reset state straight away. onServiceConnected refreshes it again once the
		// service arrives.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio116771_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding only happens when bound, and both flags reset, so the next onStart binds
		// again.
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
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
		// The cached views are forgotten so the next start looks them up again, and any refresh
		// spinner is stopped.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int i, int j) {
		// The first value colors the control bar background unless it is -1. The second is handed
		// to applyThemeColors, where -1 means use the toolbar theme.
		if (i != -1) {
			swatchColor = i;
			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearlayout != null)
				linearlayout.setBackgroundColor(swatchColor);
		}
		applyThemeColors(j);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	static {
		parentHelper = new AndromoActivity.ParentChecker();
		sFirstRun = true;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (!"syvito.swahiliradio.SetRingtoneService.RINGTONE_SET".equals(s)) {
				"syvito.swahiliradio.SetRingtoneService.ERROR".equals(s);
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded list is adopted, a missing
	 * saved list triggers expandPlaylist, and an expansion error stops the spinner. PLAYLIST_SAVED
	 * is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.swahiliradio.Audio116771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean flag;
				// Decided before the field is replaced, so the comparison uses the old list. The
				// service gets the new list only if it is bound and holds no playlist or one that
				// matches the old list.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					flag = false;
				else
					flag = true;
				Playlist.RepeatMode repeatmode = Audio116771.this.getRepeatModeOrDefault();
				Playlist.ShuffleMode shufflemode = Audio116771.this.getShuffleModeOrDefault();
				// The loaded list keeps the saved repeat and shuffle modes rather than the modes
				// stored with it.
				Playlist playlist1 = Audio116771_PlaylistManager.getCurrentPlaylist();
				if (playlist1 != null) {
					playlist = playlist1;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					// Syncing comes before the list refresh, so the new list already carries the
					// service's current index when the rows are drawn.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(Audio116771.this.getShuffleModeOrDefault());
					updateRepeatIndicator(Audio116771.this.getRepeatModeOrDefault());
					savePlaylist();
					// This hands over the list again even when syncServicePlaylist returned early,
					// as long as the service's list matched the old one.
					if (flag) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// As in onServiceConnected, a paused playback of our list resumes blinking
					// after the reload.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						if (blinkHelper != null)
							blinkHelper.start();
				}
			} else
			if ("syvito.swahiliradio.Audio116771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist available, the list is built again from the resource
				// arrays.
				expandPlaylist();
			} else
			if ("syvito.swahiliradio.Audio116771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean flag1;
				// Same rule as for a loaded list, but an expanded list is not saved here, because
				// the EXPAND request already asked the manager to save it.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					flag1 = false;
				else
					flag1 = true;
				Playlist.RepeatMode repeatmode1 = Audio116771.this.getRepeatModeOrDefault();
				Playlist.ShuffleMode shufflemode1 = Audio116771.this.getShuffleModeOrDefault();
				Playlist playlist3 = Audio116771_PlaylistManager.getCurrentPlaylist();
				if (playlist3 != null) {
					playlist = playlist3;
					playlist.repeatMode = repeatmode1;
					playlist.shuffleMode = shufflemode1;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(Audio116771.this.getShuffleModeOrDefault());
					updateRepeatIndicator(Audio116771.this.getRepeatModeOrDefault());
					if (flag1) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else
			if (!"syvito.swahiliradio.Audio116771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// PlaylistStatus.valueOf throws on an unknown status name. Only ERROR_EXPANDING
				// has an effect, which is stopping the spinner.
				if ("syvito.swahiliradio.Audio116771.PlaylistManager.broadcast.ERROR".equals(action)) {
					String s = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
					if (s != null) {
						PlaylistStatus playliststatus = PlaylistStatus.valueOf(s);
						switch (playliststatus) {
							default:
								break;

							case ERROR_EXPANDING:
								stopRefreshAnimation();
								break;
						}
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
	 * Mirrors the service's broadcasts into the control bar. Everything is ignored unless the
	 * service is playing our own playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			String status;
			action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
				status = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
				intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
				// The state name is parsed with valueOf, so a name outside PlaybackState throws.
				AudioService.PlaybackState playbackstate = AudioService.PlaybackState.valueOf(status);
				switch (playbackstate) {
					default:
						break;

					// While preparing, the pause button shows and the position resets to 0 before
					// any time is known.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Stopping resets the bar and blanks the title unless it already reads
					// no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Blanking keeps no_track from being replaced by an empty line.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Playing does a full refresh, which reads the duration and starts the
					// progress loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
							blinkHelper.start();
						break;
				}
				// Every state change redraws the list, so the row markers follow the playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is applied only once the seek bar has been found.
				if (seekBar != null) {
					int i = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(i);
					setCurrentTimeText(TimeFormatter.format(i));
				}
			} else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				status = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, any other text is blanked unless the
				// title already reads no_track.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					status = "";
				}
				setTrackTitle(status);
			} else if (!"syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action) && "syvito.swahiliradio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title. TRACK_CHANGED is received but changes
				// nothing.
				status = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
				if (status != null)
					setTrackTitle(status);
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * with what the service is playing. It returns true when any record changed, and onPostExecute
	 * then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] aobj) {
			// The loop checks isCancelled before each item, so cancelling the task in onStop ends
			// it early.
			boolean flag = false;
			if (playlist != null && cacheService != null) {
				boolean flag1 = NetworkPolicy.isCacheAllowed();
				boolean flag2 = NetworkPolicy.isDownloadAllowed();
				if (audioService != null) {
					boolean flag3 = playlist.matches(audioService.getPlaylist());
					// AudioItem.empty() is used as the comparison item when the service plays
					// another list, so isSameAs can match only the service's current item on our
					// own list.
					AudioItem audioitem = flag3 ? audioService.getCurrentItem() : AudioItem.empty();
					int l = playlist.size();
					for (int i = 0; i < l && !isCancelled(); i++) {
						AudioItem audioitem1 = playlist.getItem(i);
						if (audioitem1 == null)
							continue;
						String s = audioitem1.uri;
						boolean flag6 = audioitem1.isSameAs(audioitem);
						if (cacheService.hasItem(s)) {
							CacheItem cacheitem = cacheService.getItem(s);
							// A downloaded record whose file is missing, or where caching is not
							// allowed, is marked not downloaded.
							if (cacheitem.downloaded) {
								if (!(flag1 && cacheFileExists(cacheitem.fileName))) {
									cacheService.setItemDownloaded(s, false);
									flag = true;
								}
							} else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED state without the downloaded flag is repaired: the
								// flag is set if the file exists and caching is allowed, otherwise
								// the state goes back to NONE.
								if (flag1 && cacheFileExists(cacheitem.fileName))
									cacheService.setItemDownloaded(s, true);
								else
									cacheService.setItemStatus(s, CacheItem.CacheState.NONE);
								flag = true;
							}
							CacheItem.CacheState cachestate = cacheitem.state;
							// Queued items start downloading when downloads are allowed, except
							// live or non-downloadable ones. A PLAYING or STREAMING mark on any
							// item the service is not playing becomes STOPPED.
							if (flag2 && cachestate == CacheItem.CacheState.QUEUED) {
								if (audioitem1.isDownloadable() && !audioitem1.type.isLive())
									cacheService.downloadFile(audioitem1.uri, false);
							} else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!flag3 || !flag6)) {
								cacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
								flag = true;
							}
						}
						// The item the service is playing gets STREAMING or PLAYING, or PAUSED
						// when paused.
						if (flag3 && flag6) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming())
									cacheService.setItemStatus(s, CacheItem.CacheState.STREAMING);
								else
									cacheService.setItemStatus(s, CacheItem.CacheState.PLAYING);
								flag = true;
							} else if (audioService.isPaused()) {
								cacheService.setItemStatus(s, CacheItem.CacheState.PAUSED);
								flag = true;
							}
						}
					}
				} else {
					// Without a bound service, only the file checks run. Playback marks are left
					// alone.
					int j = playlist.size();
					for (int i = 0; i < j && !isCancelled(); i++) {
						AudioItem audioitem2 = playlist.getItem(i);
						if (audioitem2 == null)
							continue;
						String s1 = audioitem2.uri;
						if (cacheService.hasItem(s1)) {
							CacheItem cacheitem2 = cacheService.getItem(s1);
							if (cacheitem2.downloaded) {
								if (flag1 && cacheFileExists(cacheitem2.fileName))
									continue;
								cacheService.setItemDownloaded(s1, false);
							} else {
								if (cacheitem2.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (flag1 && cacheFileExists(cacheitem2.fileName))
									cacheService.setItemDownloaded(s1, true);
								else
									cacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
							}
							flag = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService audiocacheservice = cacheService;
			}
			return flag;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean boolean1 = (Boolean) obj;
			// The list is redrawn only when the task was not cancelled and reported a change.
			if (!isCancelled() && boolean1.booleanValue() && recyclerView != null) {
				android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

}
