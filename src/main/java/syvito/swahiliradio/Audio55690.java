/*
 * Shows one audio playlist as a list with transport controls, and drives playback through a bound
 * AudioService and cached files through a bound AudioCacheService. The playlist is either built in
 * place from resource arrays or, when expandable, loaded, expanded and saved by the
 * Audio55690_PlaylistManager service. That service hands the result back through a static getter
 * and a local broadcast, and PlaylistManagerReceiver then swaps it in and syncs it to the audio
 * service. Playback commands go to the audio service as intents via startService. The UI follows
 * the service's local broadcasts plus a one-second progress runnable. Shuffle and repeat modes are
 * stored in shared preferences and read before the playlist or service values; because binding and
 * receivers live between onStart and onStop, audioService may be null and most paths check it.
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
import android.graphics.drawable.Drawable;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the control buttons, playlist rows and row context menus, and receives
 * activity callbacks. Much of its state (playlist, audioService, cached views) is shared across
 * lifecycle methods, receivers and dialog callbacks.
 */
public class Audio55690 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
		ActivityCallbacks.ActivityResultCallback, ActivityCallbacks.ActivityCallbackListener {
	/**
	 * Registered in onStart for the ringtone-set and ringtone-error actions from
	 * SetRingtoneService. It reads the action and changes no activity state.
	 */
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
	 * Receives playlist manager results. The new playlist itself is not in the intent; it is
	 * fetched from Audio55690_PlaylistManager.getPlaylist(). PLAYLIST_SAVED is also in the filter
	 * but matches none of the branches.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("syvito.swahiliradio.Audio55690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because afterwards matches()
				// would compare against the new list. It is true when the service has no list or
				// is playing the list this activity showed, which means the service was following
				// this activity and should move to the new list too.
				boolean syncPlaylists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Modes are read before the swap because getRepeatMode/getShuffleMode can fall
				// back to the playlist's own fields; reading first carries the user's current
				// modes onto the loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio55690_PlaylistManager.getPlaylist();

				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Points the service's current index at the track it is playing inside the new
					// list before the list is shown.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the freshly loaded list back through the manager so the stored copy
					// carries the current modes.
					savePlaylist();

					if (syncPlaylists) {
						audioService.setPlaylist(playlist);
						// Resets the service start index to 0 whenever this activity hands it a
						// playlist; the same pair of calls appears wherever the service's list is
						// set.
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						// After reload, a paused session on this list resumes the blinking time
						// display, as the Paused state broadcast would.
						if (isPlayingCurrentPlaylist() == true && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if ("syvito.swahiliradio.Audio55690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the list is rebuilt from the resource arrays;
				// expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("syvito.swahiliradio.Audio55690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as the loaded case, but without saving and without restarting the
				// blinker. The refresh spinner is stopped even when no playlist came back.
				boolean syncPlaylists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pm = Audio55690_PlaylistManager.getPlaylist();

				if (pm != null) {
					playlist = pm;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (syncPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("syvito.swahiliradio.Audio55690.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is an enum constant name; Enum.valueOf throws
				// IllegalArgumentException for a name PlaylistStatus does not define. Only
				// ERROR_EXPANDING has an effect (it stops the spinner).
				String status = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus value = Enum.valueOf(PlaylistStatus.class, status);
					switch (value) {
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

	/**
	 * Mirrors audio service broadcasts into the controls. It acts only while this activity's
	 * playlist is the one the service holds.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String msg;

			// Also returns when the service is not bound, since isPlayingCurrentPlaylist is false
			// then.
			if (isPlayingCurrentPlaylist() == false) {
				return;
			}
			if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
				intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState constant name; a missing extra passes
				// null to Enum.valueOf, which throws NullPointerException.
				AudioService.PlaybackState ps = Enum.valueOf(AudioService.PlaybackState.class, s);

				switch (ps) {
				// On stop the progress resets and the time stops blinking. The title is blanked
				// unless it already shows the no-track text, so that text is kept.
				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopTitleBlink();
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}
					break;

				// While preparing, the title comes from the service and the progress is zeroed;
				// the play button already switches to pause.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// refreshPlaybackUi re-reads duration and position and restarts the one-second
				// progress loop.
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					stopTitleBlink();
					break;

				// Paused keeps the pause/play toggle on play and starts blinking the elapsed-time
				// view (titleBlinkView holds the time_current view).
				case Paused:
					updatePlayButtons(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;

				default:
					break;
				}
				// Every state change rebinds all rows so row visuals can follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position extra defaults to 0 when absent; it moves both the bar and
					// the elapsed-time text.
					int pos = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				msg = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. A real text arriving while
				// the service is stopped and the title is not already the no-track string is
				// replaced by an empty title.
				if (msg == null || msg.length() == 0) {
					msg = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						msg = "";
					}
				}
				setTrackTitle(msg);
			}
			else if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
				msg = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
				// Errors are shown in the title line; a broadcast without a message changes
				// nothing.
				if (msg != null) {
					setTrackTitle(msg);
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
	 * Reconciles cache entries for every playlist item with the files on disk and with the
	 * service's playback state, off the UI thread. doInBackground reads the activity field, so it
	 * must be set before execute. It returns whether any entry changed so onPostExecute can rebind
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio55690 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Read once per run; with caching disallowed every downloaded flag is treated as
				// stale and cleared.
				boolean cacheEnabled = NetworkPolicy.isCacheAllowed();
				boolean downloadsEnabled = NetworkPolicy.isDownloadAllowed();
				boolean isPlaying;
				AudioItem currentItem;
				int n;

				// With a bound service both file state and playing state are reconciled; without
				// one (the else branch) only file state is.
				if (activity.audioService != null) {
					// isPlaying here means this list is the service's list, not that audio is
					// currently running.
					isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					if (isPlaying == true) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// An empty item stands in for the current track so isSameAs always has a
						// non-null argument when this list is not playing.
						currentItem = AudioItem.empty();
					}

					n = activity.playlist.size();
					// The loop also checks isCancelled, so cancel(true) from onStop ends it
					// between items.
					for (int i = 0; i < n && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String itemKey = item.uri;
							boolean isCurrentPlaybackItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(itemKey) == true) {
								CacheItem cacheItem = activity.cacheService.getItem(itemKey);

								// A flagged download whose file is gone (or caching is off) loses
								// its flag, so the row no longer offers it as local.
								if (cacheItem.downloaded == true) {
									boolean isDownloaded = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);

									if (isDownloaded == false) {
										activity.cacheService.setItemDownloaded(itemKey, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isDownloaded = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);

									if (isDownloaded == true) {
										activity.cacheService.setItemDownloaded(itemKey, true);
									} else {
										activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading only when downloads are
								// allowed, and only for downloadable, non-live items; the false
								// argument matches the no-autoplay download calls elsewhere.
								if (downloadsEnabled == true && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && item.type.isLive() == false) {
										activity.cacheService.downloadFile(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(isPlaying == false || isCurrentPlaybackItem == false)) {
									activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's entry is rewritten from the live service state:
							// STREAMING or PLAYING while running, PAUSED when paused. Any other
							// state takes the continue and leaves the entry as is.
							if (isPlaying == true && isCurrentPlaybackItem == true) {
								CacheItem.CacheState state;

								if (activity.audioService.isPlaying() == true) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused() == true) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.cacheService.setItemStatus(itemKey, state);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded-flag checks from the first branch run.
					n = activity.playlist.size();
					for (int i = 0; i < n && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String itemKey = item.uri;

							if (activity.cacheService.hasItem(itemKey) == true) {
								CacheItem cacheItem = activity.cacheService.getItem(itemKey);

								if (cacheItem.downloaded == true) {
									boolean isDownloaded = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);

									if (isDownloaded == false) {
										activity.cacheService.setItemDownloaded(itemKey, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isDownloaded = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);

									if (isDownloaded == true) {
										activity.cacheService.setItemDownloaded(itemKey, true);
									} else {
										activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// doInBackground returns a boxed boolean on every path, so result is not null here.
			final boolean changed = result.booleanValue();

			// A cancelled task does not touch the list, which onStop may already have left.
			if (isCancelled() == false) {
				if (changed == true && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean firstRun = true;

	/**
	 * Tint for play/pause/prev/next and the title and time texts. It starts as a near-opaque white
	 * until applyThemeColor derives it from the toolbar theme.
	 */
	private int primaryColor;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; applyThemeColor sets it to
	 * primaryColor or a theme-derived secondary colour.
	 */
	private int secondaryColor;
	/**
	 * serviceBound is set by the connection callback, serviceBinding as soon as bindService is
	 * called. Together they keep onStart from binding a second time while a bind is still in
	 * flight.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Each flag gates one context-menu entry and its handler. They start false in the constructor.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean showShareAction;
	private boolean titleVisible;
	private boolean playlistExpandable;
	private boolean cacheBound;
	private int toolbarSwatch;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played and
	 * reset once both the service and the playlist are ready, in onServiceConnected or
	 * refreshList.
	 */
	private int autoPlayTrack;
	/**
	 * Requests playing track 0 once the service connects or the list refreshes. onCreate clears
	 * it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner then. It is saved across configuration changes.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	// Permission request and track waiting for the user's answer
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Created with the activity and used to post dialog and toast work from track-info callbacks.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Toggles titleBlinkView between visible and invisible on each tick while playback is paused.
	 */
	private BlinkTimer titleBlinker;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Theme slot for this activity, resolved once in onCreate while still -1; used for the app
	 * name in share text.
	 */
	int activityIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list shown in the RecyclerView. It may be the same object as the service's playlist
	 * after onServiceConnected adopts it, so index changes made here can affect the service's
	 * list.
	 */
	private Playlist playlist;

	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no-track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Filled by setCurrentTimeText with the time_current view, so the blinker and stopTitleBlink
	 * act on the elapsed-time text.
	 */
	private TextView titleBlinkView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private View trackInfoView;
	/**
	 * Contents of the track-info dialog (id 2). They are kept in fields and the instance state so
	 * the dialog can be refilled after recreation, including its scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	/**
	 * Item whose info lookup is in progress for dialog 3. It is parcelled into the instance state,
	 * and onCreate treats a restored one as a pending lookup.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live item whose remote lookup returned null or the empty TrackInfo.
	 * hasDifferentHtml compares against it so the same URI is not fetched again and an empty
	 * result is shown instead.
	 */
	volatile String lastBadHtml;
	private AudioCacheNotifier metadataTask;

	/**
	 * Only initialises defaults; colours are corrected in applyThemeColor once the views exist.
	 */
	public Audio55690() {
		super();

		primaryColor = 0xDFFFFFFF;
		secondaryColor = primaryColor;
		serviceBound = false;
		serviceBinding = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = false;
		showShareAction = false;
		titleVisible = false;
		lastRotation = -1;
		autoPlayTrack = -1;
		titleBlinker = new BlinkTimer(new Runnable() {

			// Visibility follows titleVisible before it flips. With the initial false, the first
			// tick hides the view, the next shows it, and so on.
			public void run() {
				if (titleBlinkView != null) {
					if (titleVisible == true) {
						titleBlinkView.setVisibility(View.VISIBLE);
					} else {
						titleBlinkView.setVisibility(View.INVISIBLE);
					}
					titleVisible = !titleVisible;
				}
			}
		});
	}

	/**
	 * Receives the bound AudioService and reconciles it with this activity's playlist and any
	 * pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			// The binder exposes the service through serviceRef; the steps below check
			// audioService for null before using it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist() == true && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();

					// A service with no list, or an empty one, adopts this activity's list without
					// starting playback.
					if (serviceList == null || serviceList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else {
						// When the service already holds a list with the same content, the
						// activity and adapter switch to the service's instance so both show one
						// shared current index and state.
						if (playlist.matches(serviceList) == true) {
							playlist = serviceList;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					}
					// Autoplay waits for this point because playTrack needs the bound service. An
					// explicit track index wins over the plain pending flag, which starts track 0.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending == true) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Icons are refreshed after the lists are settled, since the modes can fall back to
			// the playlist's fields.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once bound, the cache service is pointed at the shared cache file, and this activity's own
	 * cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio55690" + "_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clearing cacheBound here is what later checks of the binding rely on.
			metadataTask = null;
		}
	};

	/**
	 * Builds the control footer and the list, restores saved state, and then either asks the
	 * playlist manager for a list or builds one from resources. Binding to the services happens
	 * later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio55690_activity_title);

		// Create UI
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The footer stub is inflated only when the layout contains it; a null inflate result
		// hides the stub.
		View footer = null;

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			stub.setInflatedId(ViewStub.NO_ID);
			footer = stub.inflate();
			if (footer == null) {
				stub.setVisibility(View.GONE);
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

		// The layout must contain R.id.recycler; it is used without a null check here and in
		// several methods below.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore instance state
		boolean isGettingTrackInfo = false;

		if (activityIndex == -1) {
			activityIndex = AppTheme.getActivityIndex(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) {
			// -1 when the intent has no autoplay extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the list to the receiver registered in onStart.
		if (Audio55690_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio55690_track_types, R.array.Audio55690_track_files);
			if (playlistExpandable == true) {
				needRefreshAction = true;
				// Max age is 0 while the info dialog is shown or being fetched, otherwise
				// 86400000, passed in the MAX_AGE_MILLISECS extra.
				loadPlaylist(((showingTrackInfo == true || isGettingTrackInfo == true) ? 0L : 86400000L));
			} else {
				// A non-expandable playlist is built directly from the four resource arrays, with
				// the saved modes, and shown without a manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Audio55690/playlist_25";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio55690_track_files, R.array.Audio55690_track_titles,
						R.array.Audio55690_track_descriptions, R.array.Audio55690_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// A fresh start derives both flags from the resources; after recreation the saved
			// values are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio55690_track_types, R.array.Audio55690_track_files);
			}
			// Shows the spinner for an expansion still running from before; if the menu is not
			// built yet this only sets startProgressWhenReady.
			if (Audio55690_PlaylistManager.isExpanding(this) == true) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to derive the colours from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system screen that grants the write settings permission
		if (requestCode == 50) {
			if (canWriteSettings() == true) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// Other request codes go to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable == true) {
			AdManager.refresh();
			PlaylistStatus status = Audio55690_PlaylistManager.getStatus(this);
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		IntentFilter filter;
		Intent intent;

		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			// The START action binds with auto-create, so the service is created if it is not
			// already running.
			intent = new Intent("syvito.swahiliradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			filter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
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
			filter = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
		   	if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		   	}
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter("syvito.swahiliradio.Audio55690.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("syvito.swahiliradio.Audio55690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("syvito.swahiliradio.Audio55690.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("syvito.swahiliradio.Audio55690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("syvito.swahiliradio.Audio55690.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
		   	if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
		   	}
		}
		// Draws the no-track state until the connection callback calls refreshPlaybackUi again.
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view; otherwise the value last stored in
		// trackInfoScrollY is not written.
		if (showingTrackInfo == true && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable == true) {
			if (Audio55690_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			// cancel(true) makes the task's loop stop at its next isCancelled check, and
			// onPostExecute will not run.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound == true) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running info lookup is cancelled so its callback does not show dialogs on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		// Called when HOME key is pressed
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setAsSound(pendingTrackIndex, 1);
        	}
            break;

        case 2:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setAsSound(pendingTrackIndex, 2);
        	}
            break;

        case 3:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setAsSound(pendingTrackIndex, 4);
        	}
            break;

        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio55690_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index) == true) {
			AudioItem playlistItem = playlist.getItem(index);

			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.title);
				// Track info (group 6) is offered only when the row has an item; the header falls
				// back to a generic title otherwise.
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed == true && hasCellularPhone() == true) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed == true) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed == true) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed == true) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		boolean rc = true;

		if (index != ListView.INVALID_POSITION) {
			int group = item.getGroupId();

			switch (group) {
			// Stores the item and shows dialog 3; onPrepareDialog starts the lookup for
			// pendingItem.
			case 6:
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(index);

					if (playItem != null) {
						pendingItem = playItem;
						showDialog(3);
					}
				}
				break;

			// Groups 1 to 3 share one flow. If the app cannot write system settings, the user is
			// first sent to the system screen (resumed in onActivityResult); otherwise the storage
			// permission step runs next.
			case 1:
				if (ringtoneAllowed == true) {
					if (canWriteSettings() == false) {
						requestWriteSettingsPermission(1, index);
					} else {
						requestSoundPermission(1, index);
					}
				}
				break;

			case 2:
				if (notificationAllowed == true) {
					if (canWriteSettings() == false) {
						requestWriteSettingsPermission(2, index);
					} else {
						requestSoundPermission(2, index);
					}
				}
				break;

			case 3:
				if (alarmAllowed == true) {
					if (canWriteSettings() == false) {
						requestWriteSettingsPermission(3, index);
					} else {
						requestSoundPermission(3, index);
					}
				}
				break;

			// Shares describeItem's text, or the listening-to text with the app name when that is
			// empty. Missing playlist or item shows an error toast instead.
			case 4:
				if (shareAllowed == true) {
					Intent intent = null;
					int messageId = 0;

					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);

						if (shareItem != null) {
							String shareText = describeItem(shareItem);

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							messageId = R.string.error_could_not_get_selected_item;
						}
					} else {
						messageId = R.string.error_no_playlist;
					}
					if (intent != null) {
						startActivity(intent);
					} else if (messageId != 0) {
	                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Downloads without autoplay. Live and non-downloadable items are skipped. Without a
			// bound cache service the DOWNLOAD action is sent as an intent so the service can
			// start on its own.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLive() == false) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false);
						} else {
							// Cache service not bound: start it with an intent
							Intent cacheIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound service; without it nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Download and then play. The play request is wrapped in a PendingIntent carrying the
			// track index, playlist id and a PendingIntent that loads the saved playlist file, so
			// the audio service can rebuild the list if needed. The cache service receives it as
			// the autoplay intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						if (audioItem.isDownloadable() && audioItem.type.isLive() == false) {
							// Separate RequestCodes.next values keep the load and play
							// PendingIntents from being matched to each other.
							int requestCode = RequestCodes.next();
							Playlist currentList = playlist;
							String title = audioItem.title;
							Intent serviceIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, this, AudioService.class);

							serviceIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
							if (currentList != null) {
								serviceIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", currentList.id);
							}
							serviceIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Audio55690_PlaylistManager.getActionPrefix());
							if (title != null && title.isEmpty() == false) {
								serviceIntent.putExtra("syvito.swahiliradio.extra.TITLE", title);
							}
							Intent loadIntent = Audio55690_PlaylistManager.createLoadIntent(this, "Audio55690_playlist.json");
							PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

							serviceIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

							pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									// Cache service not bound: start it with an intent
									Intent cacheIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									cacheIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
									cacheIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								// The analytics event is logged only when the PendingIntent was
								// created.
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio55690");
							} else {
	                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
                        }
                    }
                }
                break;

			// Deletes the cached file, through the bound service or, if unbound, with a DELETE
			// intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(audioItem.uri);
						} else {
							// Cache service not bound: start it with an intent
							Intent cacheIntent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			// Groups 14 and 15 both play the row's track and log a play event.
			case 14:
			case 15:
				{
					playTrack(index);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio55690");
				}
				break;

			// Pause and stop (16 and 17) act only on the row that is current in the list the
			// service is playing; other rows are ignored.
			case 16:
				{
					if (audioService != null &&
						playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 17:
				{
					if (audioService != null &&
						playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			// Restart: for the current playing row it seeks to 0 and clears the stored progress;
			// for any other row only the stored progress is cleared, which needs the cache
			// service. The list is rebound only when one of these happened.
			case 18:
				{
					boolean restart = false;
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							restart = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
								restart = true;
							}
						}
						if (restart == true) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			default:
				rc = super.onContextItemSelected(item);
				break;
			}
		} else {
			rc = super.onContextItemSelected(item);
		}
		return rc;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch) {
		if (swatch != -1) {
			LinearLayout layout;

			toolbarSwatch = swatch;
			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyThemeColor(textSwatch);
	}

	/**
	 * Reads the stored mode name, SEQUENTIAL by default. A stored string that is not a ShuffleMode
	 * name makes Enum.valueOf throw. Null is returned only when no preferences object is
	 * available, which lets getShuffleMode fall back.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			mode = Enum.valueOf(Playlist.ShuffleMode.class, prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		return mode;
	}

	/**
	 * Same rules as getSavedShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			mode = Enum.valueOf(Playlist.RepeatMode.class, prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		return mode;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			rc = true;
			break;

		case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			rc = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat changes are accepted only with a playlist loaded.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				rc = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				rc = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				rc = true;
			}
			break;

		case R.id.share:
			{
				String shareText = "";
				Intent intent;

				// With a track in the service, the text is the listening-to line with the
				// now-playing title, plus the item's URI when it is shareable. Example: title "T"
				// and a shareable URI "u" give the listening-to text for "T", then " u".
				if (audioService != null && audioService.hasTrack() == true) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				rc = true;
			}
			break;

		case R.id.refresh:
			{
				// The scroll position is stored first so refreshList can restore it after the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio55690");
				rc = true;
			}
			break;
		}
		return rc || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction == true) {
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
		if (needRefreshAction == true) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady == true) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, true);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem groupMenu = menu.findItem(R.id.shuffle_mode);

		if (groupMenu != null) {
			SubMenu subMenu = groupMenu.getSubMenu();

			if (subMenu != null) {
				int itemId;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		groupMenu = menu.findItem(R.id.repeat_mode);
		if (groupMenu != null) {
			SubMenu subMenu = groupMenu.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;

				// An unexpected mode falls through to OFF.
				switch (mode) {
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		// Saves the list scroll position and playback info whenever the screen leaves the
		// foreground.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		case 3:
			ProgressDialog gettingDialog = new ProgressDialog(this);

			dialog = gettingDialog;
			gettingDialog.setMessage(getString(R.string.getting_track_info));
			gettingDialog.setIndeterminate(true);
			gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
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

		if (id == 2) {
			if (showingTrackInfo == true && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						// The title row is always shown, with a placeholder when the title is
						// empty.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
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
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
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
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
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
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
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
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; trackInfoScrollY is the saved offset or 0 for a fresh lookup.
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;

			if (item != null) {
				// Live items get a remote lookup unless their URI is the one that last came back
				// empty, in which case the empty result is shown at once.
				if (item.type.isLive() == true) {
					if (hasDifferentHtml(item.uri) == true) {
						pendingItem = item;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfoReady(TrackInfo trackInfo) {
								// A null or empty result records the URI so the next request for
								// it skips the lookup.
								if (trackInfo == null || trackInfo == TrackInfo.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, trackInfo);
							}
						};
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					pendingItem = item;
					InfoCallback listener = new InfoCallback() {
						@Override
						public void onTrackDetails(TrackDetails details) {
							// A null result is replaced by empty details so the fields below can
							// be read without null checks.
							final TrackDetails tags = (details != null ? details : new TrackDetails());
							final String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
							trackInfoTask = null;
							pendingItem = null;
							// Dialog changes are posted to the handler; the title falls back to
							// the item's own title when the tags give none, and the stream-status
							// field is blanked.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetPath = item.uri;
							// Asset paths are prefixed with the playlist folder when it is
							// non-empty. Example: folder "a" and uri "b.mp3" open "a/b.mp3".
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && "".equals(folder) == false) {
								assetPath = folder + "/" + assetPath;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetPath);

							assetTask.execute(afd);
						} catch (IOException e1) {
							e1.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
						                    Toast.makeText(Audio55690.this, getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// Anything that is neither live nor an asset is read by URL.
						UrlInfoTask urlTask = new UrlInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(item.uri);
					}
				}
			} else {
				// Dialog 3 shown without a pending item (for example after the lookup state was
				// cleared) reports an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
                            Toast.makeText(Audio55690.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public void onItemClick(final int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio55690");
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play hands this list to the service and plays its current index (0 without a
					// playlist), replacing whatever list the service held.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    serviceIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio55690");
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

			case R.id.prev:
				// When the service plays this list it is asked for the previous track; otherwise
				// only the local current index moves and the rows rebind.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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

			case R.id.indicator_shuffle:
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = getRepeatMode();

				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
				break;
			}
		}
	}

	/**
	 * Updates the seek bar and the elapsed time, repeating every second while playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();

					// A position of -1 is set on the bar as is and shows "0:00" as elapsed time.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					// The runnable reschedules itself only while the service is playing, so
					// pausing or stopping ends the loop after at most one more tick.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The same listener receives both buttons; callers tell them apart by comparing the button
	 * argument with BUTTON_POSITIVE.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Clears the lookup state at once, then on the handler replaces the progress dialog with the
	 * info dialog filled from trackInfo, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasDifferentHtml(item.uri);
				}
			});
		}
	}

	/** Ends the lookup once its result is in. */
	void cancelTuneInTask() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** The info dialog shows new fields from their top. */
	void updateTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the dialog fields for a live item. With a real TrackInfo the title becomes the item
	 * title, a blank line and the song title; the status field lists online state, listeners,
	 * peak, maximum and bitrate, one per line. Otherwise only the item title is kept. Artist,
	 * album and year are always blanked, and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
		String shoutcastText;

		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
			String separator = System.getProperty("line.separator");

			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Makes the service's playlist point at the track that is currently playing in the given list
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.prepare();
				// When the service already holds the activity's playlist object (callers pass that
				// same field after assigning it), no re-indexing is needed and only the state and
				// list are handed over.
				if (!serviceList.equals((Object) playlist)) {
					// A service list with different content is left alone: the method returns
					// without replacing it.
					if (!serviceList.matches(newList)) {
						return;
					}
					int index = serviceList.getCurrentIndex();

					// If the service list's current index does not point at the item the service
					// is playing, that item is looked up in the new list, first as an item and
					// then by URI; -1 leaves the new list's index unchanged.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so rows can show it.
				newList.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no list, so the new list is installed in that case
			// too.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the elapsed time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Pause is shown only when the caller reports playing and the service is playing this
		// list; in every other case play is shown.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing == true) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing == true) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Re-finds the seek bar each call, since onStop clears it. When the service plays this list it
	 * sets duration, position, title and the seek listener; otherwise it shows the idle no-track
	 * state and rebinds the rows.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist() == true) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is applied only when no title view is cached, no text
					// was set, or the no-track text is showing, so a message from a broadcast is
					// not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop only while audio is running.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; programmatic setProgress calls from the
						// progress loop are ignored. The time text follows the drag even when
						// another list is playing.
						if (fromUser == true) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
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
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Caches the time_current view in titleBlinkView on first use, which is the view the blinker
	 * toggles.
	 */
	private void setCurrentTimeText(String text) {
		if (titleBlinkView == null) {
			titleBlinkView = (TextView) findViewById(R.id.time_current);
		}
		if (titleBlinkView != null) {
			titleBlinkView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even if the view is missing, so the saved state and the title
		// checks still see the latest text.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void stopTitleBlink() {
		// Leaves the view visible, since the blinker may have stopped while it was hidden.
		if (titleBlinker != null && titleBlinkView != null) {
			titleBlinker.stop();
			titleBlinkView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The stored preference wins. Only without preferences does it fall back to the playlist's
	 * mode, then the service's, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and the local list, updates the icon, stores it under
	 * REPEAT_MODE, and toasts statusText when it is non-empty (menu callers pass null and get no
	 * toast).
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat icon in secondaryColor; ONE_TRACK uses the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor. The final SRC_IN filter
	 * decides the visible colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			Drawable image;
			int color;

			switch (mode) {
			case OFF:
				image = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				indicator.setImageDrawable(image);
				color = this.secondaryColor;
				break;

			case ONE_TRACK:
				image = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				indicator.setImageDrawable(image);
				color = this.primaryColor;
				break;

			case ALL_TRACKS:
				image = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				indicator.setImageDrawable(image);
				color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				indicator.setColorFilter(color);
				color = this.primaryColor;
				break;

			default:
				image = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				indicator.setImageDrawable(image);
				color = this.secondaryColor;
				break;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same order as getRepeatMode: stored preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Switching to SHUFFLE reshuffles the local list. The service's list is reshuffled only when
	 * it does not already have the same order as the local list (for example because they are the
	 * same object), so it is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || serviceList.hasSameOrder(playlist) == false)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * SHUFFLE only recolours the current drawable; SEQUENTIAL and unknown modes reset to the
	 * shuffle icon in secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			Drawable image;
			int color;

			switch (mode) {
			case SEQUENTIAL:
				image = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				indicator.setImageDrawable(image);
				color = this.secondaryColor;
				break;

			case SHUFFLE:
				color = this.primaryColor;
				break;

			default:
				image = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				indicator.setImageDrawable(image);
				indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The playlist goes to the manager through its static setter before the SAVE intent starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("syvito.swahiliradio.Audio55690.PlaylistManager.action.SAVE", null, this, Audio55690_PlaylistManager.class);

		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio55690_playlist.json");
		Audio55690_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("syvito.swahiliradio.Audio55690.PlaylistManager.action.LOAD", null, this, Audio55690_PlaylistManager.class);

		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio55690_playlist.json");
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Gives the manager a template list carrying path, modes and owner class, plus the resource
	 * array ids to expand from. The manager is asked to save after expanding, and the spinner runs
	 * until the EXPANDED or ERROR broadcast arrives. The application context is used for the
	 * intent.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("syvito.swahiliradio.Audio55690.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55690_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio55690/playlist_25";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio55690_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55690_track_files);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55690_track_titles);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55690_track_descriptions);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55690_track_types);
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio55690_playlist.json");
		intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll.
	 * Pending autoplay runs only with a bound service that is stopped, or paused on a different
	 * list, so an active session is not interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55690));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null) {
			if (audioService != null) {
		        if (autoPlayTrack >= 0) {
		        	boolean matches = playlist.matches(audioService.getPlaylist());

		        	if (audioService.isStopped() == true || (audioService.isPaused() == true && matches == false)) {
						playTrack(autoPlayTrack);
		        	}
					autoPlayTrack = -1;
		        } else {
		        	if (autoPlayPending == false) {
		        		// Without pending autoplay it returns early and leaves autoPlayPending as
		        		// it is.
		        		return;
		        	}
		        	boolean matches = playlist.matches(audioService.getPlaylist());

		        	if (audioService.isStopped() == true || (audioService.isPaused() == true && matches == false)) {
					    playTrack(0);
		        	}
				}
				autoPlayPending = false;
			}
		}
	}

	private boolean cacheFileExists(String filePath) {
		// An empty or null path counts as no file. The name is resolved in the cache service's directory.
		return cacheService != null && filePath != null && filePath.length() > 0
				&& new File(cacheService.getCacheDirectory(), filePath).exists();
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
	 */
	private boolean hasDifferentHtml(String resource) {
		boolean rc = false;

		if (resource != null) {
			if (resource.equals(lastBadHtml) == false) {
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Named preferences holding the shuffle and repeat modes, separate from the activity's own
	 * preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("syvito.swahiliradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Sets the local current index, takes the item from the adapter (so the adapter must hold this
	 * playlist and the index must be in range), and asks the service to play that index. Nothing
	 * is sent when the item or the service is missing.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (playItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				serviceIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", index);
				startService(serviceIntent);

				// The title view is dropped so the next setTrackTitle looks it up again.
				trackTitleView = null;
				// If the binding was lost, the play intent is reused to bind again;
				// onServiceConnected then refreshes the UI.
				if (serviceBound == false) {
					serviceBinding = true;
					bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Before Android M no runtime grant is needed, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean rc = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			rc = Settings.System.canWrite(this);
		}
		return rc;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasPhone;

		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = true;
		} else {
			hasPhone = false;
		}
		return hasPhone;
	}

	/**
	 * Remembers the action and track, then after confirmation opens the system write-settings
	 * screen for this package with request code 50. Declining or cancelling clears the pending
	 * pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				if (button == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

					intent.setData(Uri.parse("package:syvito.swahiliradio"));
					startActivityForResult(intent, 50);
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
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

	/**
	 * Ensures WRITE_EXTERNAL_STORAGE before setting the sound. When the permission is missing the
	 * result arrives in onRequestPermissionsResult under the same request code, after an optional
	 * rationale dialog. When it is already granted, request codes 1, 2 and 3 set sound types 1, 2
	 * and 4 directly and the pending pair is cleared.
	 */
	private void requestSoundPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == true) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						if (button == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Audio55690.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
						} else {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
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
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAsSound(trackIndex, 1);
				break;

			case 2:
				setAsSound(trackIndex, 2);
				break;

			case 3:
				setAsSound(trackIndex, 4);
				break;

			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * setAsSound checks this first.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Type 1 names the ringtone, 2 the notification sound and 4 the alarm sound; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int messageId;

		switch (type) {
		case 1:
			messageId = R.string.ringtone;
			break;

		case 2:
			messageId = R.string.notification_sound;
			break;

		case 4:
			messageId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(messageId);
	}

	/**
	 * Checks in order: storage mounted, playlist present, index valid, item not live, and a phone
	 * present for type 1. Only then does it pass the item, the playlist folder and the type to
	 * SetRingtoneService; each failed check shows its own toast.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted() == true) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					if (item.type.isLive() == false) {
						if (hasCellularPhone() == true || type != 1) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);

							serviceIntent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						} else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the fields that are non-empty, adds the URI when
	 * it is shareable, and wraps the result in the listening-to string. Example: title T, album B,
	 * year Y, no artist gives "T (B, Y)". With no title only the URI is used.
	 */
	private String describeItem(AudioItem playItem) {
		String shareText = "";

		if (playItem != null) {
			String title = playItem.title;

			if (title != null && title.length() > 0) {
				String artist = playItem.artist;
				String album = playItem.album;
				String year = playItem.year;
				boolean isAlbum = album != null && album.length() > 0;
				boolean isArtist = artist != null && artist.length() > 0;
				boolean isYear = year != null && year.length() > 0;

				if (isAlbum == true || isArtist == true || isYear == true) {
					shareText = title + " (";
					if (isArtist == true) {
						shareText += artist;
						if (isAlbum == true) {
							shareText += ", " + album;
						}
						if (isYear == true) {
							shareText += ", " + year;
						}
					} else if (isAlbum == true) {
						shareText += album;
						if (isYear == true) {
							shareText += ", " + year;
						}
					} else if (isYear == true) {
						shareText += year;
					}
					shareText += ")";
				} else {
					shareText = title;
				}
				if (playItem.hasShareableUri() == true) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += playItem.uri;
				}
			} else {
				String link = playItem.uri;

				if (link != null && link.length() > 0) {
					shareText += playItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * True only with a bound service whose playlist matches this activity's playlist in content.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && 
				playlist != null && 
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * playback state and current index when a playlist exists, in the activity's own preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Scrolls back to the stored row; a missing value gives row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Without the refresh menu item the request is remembered and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The pending request is cleared even when there is no menu item, so a later menu build does
	 * not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A textColor of -1 derives primaryColor from the toolbar theme, or keeps the current value
	 * when the theme attribute is missing. The secondary colour comes from the theme when present,
	 * else equals primaryColor. Both are then applied to the footer views.
	 */
	private void applyThemeColor(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				primaryColor = textColor;
			}
		} else {
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Reuses one Toast so each new message replaces the previous text; empty or null text is
	 * ignored.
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

	private Toast toast = null;
}
