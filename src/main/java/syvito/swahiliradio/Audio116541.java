/*
 * Runs a playlist screen with play, pause, previous, next, shuffle and repeat controls, and drives
 * playback by sending action intents to a bound AudioService through startService. onStart binds
 * the service and registers three local broadcast receivers; onStop saves an expandable playlist
 * when no save or expansion is already running, unbinds and unregisters them, so each visible
 * period has its own binding. The playlist is either built directly from resource arrays or
 * loaded, expanded and saved by Audio116541_PlaylistManager, whose broadcasts hand back the result
 * through its static current playlist. Shuffle and repeat choices persist in shared preferences
 * and are pushed into both the local playlist and the service's playlist. Context menu groups
 * route to ringtone setting (after write-settings and storage permission steps), sharing,
 * track-info lookup and cache download actions.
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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's row-click
 * and context-menu listener, so list rows and the transport bar all feed into the same playlist
 * and service state held in this activity's fields.
 */
public class Audio116541 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, ActivityCallbacks.ActivityResultCallback, ActivityCallbacks.ActivityCallbackListener {

    /**
     * Intent extra keys for the track position and player type sent to AudioService; wherever this
     * class sets the player type it puts 0.
     */
    private static final String TRACK_INDEX_KEY = "syvito.swahiliradio.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_KEY = "syvito.swahiliradio.extra.PLAYER_TYPE";

    /**
     * File name the playlist manager service uses to load and save this screen's playlist; every
     * load, save and expand request carries it under PLAYLIST_FILENAME_KEY, and the background
     * download path also builds a load intent from it.
     */
    private static final String PLAYLIST_FILENAME = "Audio116541_playlist.json";
    private static final String PLAYLIST_FILENAME_KEY = "syvito.swahiliradio.PlaylistManager.extra.FILENAME";

    /**
     * Broadcast actions sent by the playlist manager service and handled by
     * PlaylistManagerReceiver; LOADED and EXPANDED mean the manager's current playlist is ready to
     * adopt, while NOT_LOADED triggers an expansion from resources.
     */
    private static final String PLAYLIST_LOADED_ACTION = "syvito.swahiliradio.Audio116541.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "syvito.swahiliradio.Audio116541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "syvito.swahiliradio.Audio116541.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "syvito.swahiliradio.Audio116541.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "syvito.swahiliradio.Audio116541.PlaylistManager.broadcast.ERROR";

    /**
     * Playback broadcasts from AudioService, registered together in onStart and acted on by
     * AudioServiceReceiver only while the service plays this screen's playlist.
     */
    private static final String STATE_CHANGED_ACTION = "syvito.swahiliradio.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "syvito.swahiliradio.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "syvito.swahiliradio.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION = "syvito.swahiliradio.broadcast.ERROR";

    /**
     * Result broadcasts from SetRingtoneService after setAsRingtone starts it.
     */
    private static final String RINGTONE_SET_ACTION = "syvito.swahiliradio.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "syvito.swahiliradio.SetRingtoneService.ERROR";

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog: the info dialog shows fetched metadata,
     * while the fetching dialog shows a spinner and its preparation in onPrepareDialog starts the
     * lookup.
     */
    private static final int FETCHING_INFO_DIALOG = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so a running
     * track-info lookup, an open info dialog, the title text and the refresh spinner survive
     * recreation.
     */
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    /**
     * Name of the shared preference file holding the shuffle and repeat choices; the scroll
     * position and playback keys below go instead to the activity-private file from
     * getPreferences.
     */
    private static final String PREFERENCES_NAME = "syvito.swahiliradio.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SCROLL_POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean isColor = true;

    /**
     * One checker instance shared by every instance of this activity, consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is absent; several
     * checks compare it with the no_track string to decide whether the title may be replaced or
     * blanked.
     */
    private String statusText;
    /**
     * Set when the service connection delivers its binder and cleared in onDestroy; nearly every
     * playback path checks it for null because the service may not be bound yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection; the cache actions themselves test audioCacheService rather than this
     * flag.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Values shown by the track info dialog; filled either from a file or URL tag lookup or by
     * setShoutcastTrackInfo for live items, and saved across recreation so the dialog can be
     * redrawn.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way; non-null means the fetching dialog is active, and it is
     * saved as a parcelable so onCreate knows a lookup was interrupted.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * Uri compared by isDifferentFromLastHtml: a live item whose uri equals it shows empty info
     * without a remote lookup. Declared volatile so a write from any thread is seen by the next
     * read.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist comes from the manager service (load, expand, save) rather than being
     * built in onCreate; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available; the service
     * connection and refreshList consume it and reset it to false.
     */
    private boolean pendingAutoPlay;
    private boolean instanceRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu kept the refresh action;
     * refreshSpinning records that a spinner was asked for before that item existed; refreshNeeded
     * decides whether the refresh action is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * True while the info dialog is open; both of its close paths clear it, and it is saved so the
     * dialog contents can be prepared again after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheNotifier cacheNotifier;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Theme index for this activity, computed once in onCreate and used to look up the app name
     * for share text.
     */
    int activityIndex = -1;
    /**
     * Ringtone request carried across the permission dialogs: the code is 1, 2 or 3 for ringtone,
     * notification or alarm, and the index is the playlist row. -1 in both means nothing is
     * pending, and every refusal or finished request resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint placeholders; applyThemeColors, called at the end of onCreate, overwrites them from the
     * toolbar color or the toolbar theme when one is available.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding marks a bind request already issued, so onStart does not call bindService
     * twice before the connection arrives; both flags are cleared together only when onStop
     * unbinds a connected service.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * Phase of the paused-time blink; each blinker tick applies it and then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted from task callbacks run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AUTO_PLAY_TRACK_EXTRA, -1 when absent; reset to -1
     * once the service and playlist are both ready, whether or not playback actually starts.
     */
    private int pendingAutoPlayIndex = -1;

    /**
     * On connect, reconciles this screen's playlist with the one the service already holds, then
     * performs any pending auto-play. The order matters: the service must hold this playlist
     * before playTrack sends its play intent.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, so a binder of any other type would throw
            // ClassCastException here; a null result from serviceRef.get() is tolerated by the
            // null checks below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times and buttons now that service state is readable; if the
            // service does not play this playlist, updatePlaybackUi shows the idle state.
            updatePlaybackUi();

            // Only start blinking if paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Reconciliation needs both a local playlist and a service; while the playlist is
            // still loading, the manager's broadcast performs the handover instead.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds a non-empty list that matches ours, so its
                // instance replaces ours and the adapter is pointed at it, sharing current index
                // and playback state; the service holds a non-empty list that does not match, so
                // it is left alone; or the service holds nothing, so it is given our list.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;

                        // startIndex 0 and autoplay off keep the service from starting playback on
                        // its own after the handover; playback starts only through an explicit
                        // play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit index from the launching intent wins over the start-at-zero request;
                // both are cleared so auto-play happens only once per request.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are redrawn here because shuffle and repeat can fall back to the
            // service's modes when no preference file is available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // code that checks only for null can still reach it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared cache file, then merges this screen's own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio116541_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheNotifier = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each BlinkTimer tick: it applies the current phase and then flips it, so the
            // time alternates visible, invisible, visible. Nothing happens until
            // setCurrentTimeText has looked up the time view.
            if (currentTimeView != null) {
                int visibility;

                if (titleBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing and reschedules itself only while
     * isPlaying stays true, so a pause or stop ends the loop. onStop nulls seekBar, which also
     * ends it on the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int seekPosition = audioService.getPosition();
            // -1 means the service has no position yet; the label then reads 0:00 instead of a
            // formatted time.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio116541_activity_title);
    }

    /**
     * Return from the system write-settings screen: if the permission is now granted and a request
     * is still pending, continue to the storage permission step; otherwise forget the pending
     * request. Other request codes pass straight to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View widget) {
        if (widget != null) {
            int id = widget.getId();
            // Play hands this screen's playlist to the service and asks it to play the playlist's
            // current index, or index 0 when there is no playlist. Without a bound service the tap
            // does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    } else {
                        currentIndex = 0;
                    }
                    intent.putExtra(TRACK_INDEX_KEY, currentIndex);
                    intent.putExtra(PLAYER_TYPE_KEY, 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio116541");
                }
                return;
            }

            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return;
            }

            if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return;
            }

            // When the service is playing this playlist the service steps back itself; otherwise
            // only the local cursor moves and the rows redraw, without starting playback.
            if (id == R.id.prev) {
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
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            // Same split as previous: the service advances when it plays this list, otherwise the
            // local playlist advances with the MANUAL reason and nothing starts playing.
            if (id == R.id.next) {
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
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            // Toggles between the two shuffle modes; any mode other than SEQUENTIAL counts as on,
            // so the tap turns shuffle off.
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
                return;
            }

            // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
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
    }

    /**
     * Builds the screen, restores saved lookup and menu state, reads the auto-play index, then
     * obtains a playlist either synchronously from resources or asynchronously from the playlist
     * manager. Binding to the service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio116541_activity_title);

        Intent intent = null;

        // Swaps in the music controls layout; setInflatedId(-1), which is View.NO_ID, leaves the
        // inflated root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize buttons
        if (playButton == null) {
            // Buttons are cached in fields so updatePlayPauseButtons can swap their visibility; it
            // looks them up again if these stay null.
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

        // The recycler view is used without a null check here and in playTrack and refreshList, so
        // the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            activityIndex = AppTheme.getActivityIndex(this);
        }

        // Initialize instance fields
        boolean isGettingTrackInfo;
        // Saved state is restored field by field; a non-null pending info item counts as a lookup
        // in progress even when the dialog flag was false.
        if (savedInstanceState != null) {
            isGettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = isGettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingInfoItem != null) {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // A saved title is shown again right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            isGettingTrackInfo = false;
        }

        // AUTO_PLAY_TRACK_EXTRA selects a track to start once the service is ready; -1 when the
        // extra is absent.
        intent = this.getIntent();
        if (intent != null) {
            pendingAutoPlayIndex = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no new request is made and that
        // request's broadcast delivers the playlist. Otherwise an expandable playlist is loaded
        // from its saved file, and a fixed one is built here from resource arrays.
        if (!Audio116541_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio116541_track_types, R.array.Audio116541_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // The age limit is 24 hours, 1000 × 60 × 60 × 24 = 86,400,000 ms, but 0 when an
                // info dialog or lookup is being restored; how the manager applies the limit is
                // decided in that service.
                long maxAgeMilliSecs;
                if (showingTrackInfo || isGettingTrackInfo) {
                    maxAgeMilliSecs = 0L;
                } else {
                    maxAgeMilliSecs = 1000L * 60L * 60L * 24L; // 24 hours
                }

                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A fixed playlist is built from the track file, title, description and type
                // arrays with the saved shuffle and repeat modes, then shown immediately.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Audio116541/playlist_14";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio116541_track_files, R.array.Audio116541_track_titles,
                        R.array.Audio116541_track_descriptions, R.array.Audio116541_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // A load or expansion is already running; wait for it to finish.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; a recreated activity keeps the values
                // restored from its bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio116541_track_types, R.array.Audio116541_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress gets its spinner back; showRefreshSpinner defers it if the
            // menu is not yet built.
            if (Audio116541_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Cancels any running info lookup with interruption allowed and drops the service reference;
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so a closed dialog is not treated as
                        // open when state is saved.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case FETCHING_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the lookup and removes the dialog entirely, so the
                // next showDialog creates and prepares a fresh one, starting a new lookup. Nothing
                // happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(FETCHING_INFO_DIALOG);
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
        MenuInflater inflater;
        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is promoted to an always-visible action with its own icon when shareInMenu is set,
        // and removed otherwise.
        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only when refreshNeeded is set; if a spinner was requested
        // before the menu existed, it is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it when the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio116541");
                handled = true;
                break;
            // Repeat menu choices apply only when a playlist exists; otherwise the item is left
            // unhandled and reaches super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text is built in three tiers. With a track in the service: the listening_to
            // text around the now-playing text (unless empty or no_track), then the item uri if
            // shareable. Without one: describeItem of the playlist's current item. If still empty:
            // listening_to around the app name. Example: now-playing text Song and a shareable uri
            // give the formatted Song text, a space, and the uri.
            case R.id.share:
                String shoutcastName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        shoutcastName = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shoutcastName.length() > 0) {
                            shoutcastName += " ";
                        }
                        shoutcastName += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shoutcastName = describeItem(playlist.getCurrentItem());
                }

                if (shoutcastName.length() == 0) {
                    shoutcastName = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shoutcastName);
                startActivity(intent);
                handled = true;
                break;
            // These two return false after setting the mode, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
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
     * Stores the scroll position and playlist state each time the screen leaves the foreground,
     * and clears instanceRetained, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        instanceRetained = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills the fields; for
     * the fetching dialog it starts the lookup, so showing that dialog is what triggers the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        String text;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section (artist, album, year, shoutcast, description) has a heading, a
                // divider line and a text view that are shown together when the value is non-empty
                // and hidden together otherwise; the title always shows, with a placeholder when
                // empty.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    View view1 = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    View view3 = trackInfoView.findViewById(R.id.artist_text);
                    TextView textView2 = (TextView) view3;
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (view3 != null) {
                            textView2.setText(trackInfoArtist);
                            view3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (view3 != null) {
                            view3.setVisibility(View.GONE);
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    view3 = trackInfoView.findViewById(R.id.album_text);
                    textView2 = (TextView) view3;
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (view3 != null) {
                            textView2.setText(trackInfoAlbum);
                            view3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (view3 != null) {
                            view3.setVisibility(View.GONE);
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    view3 = trackInfoView.findViewById(R.id.year_text);
                    textView2 = (TextView) view3;
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (view3 != null) {
                            textView2.setText(trackInfoYear);
                            view3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (view3 != null) {
                            view3.setVisibility(View.GONE);
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    view3 = trackInfoView.findViewById(R.id.shoutcast_text);
                    textView2 = (TextView) view3;
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (view3 != null) {
                            textView2.setText(trackInfoShoutcast);
                            view3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (view3 != null) {
                            view3.setVisibility(View.GONE);
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    view3 = trackInfoView.findViewById(R.id.description_text);
                    textView2 = (TextView) view3;
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (view3 != null) {
                            textView2.setText(trackInfoDescription);
                            view3.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position of the description
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it applies after the new description
                                // text is laid out and the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (view3 != null) {
                            view3.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case FETCHING_INFO_DIALOG:
                // Get track info for the selected audio
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live items query the stream's metadata remotely unless their uri equals
                    // lastBadHtml, in which case an empty TrackInfo is shown at once. The live
                    // callback passes its result to showTrackInfo, which posts the dialog work to
                    // the handler.
                    if (item.type.isLive()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingInfoItem = item;

                            TrackInfoTask.Callback response = new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfoReady(final TrackInfo trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };

                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(response);
                            infoTask = remoteInfoTask;
                            // The uri is the task's single argument.
                            remoteInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoTask.Callback response = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoReady(final TrackInfo trackInfo) {
                                pendingInfoItem = null;
                                infoTask = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(FETCHING_INFO_DIALOG);

                                            if (trackInfo != null) {
                                                trackInfoTitle = trackInfo.title;
                                                trackInfoAlbum = trackInfo.album;
                                                trackInfoArtist = trackInfo.artist;
                                                trackInfoYear = trackInfo.year;
                                                trackInfoDescription = item.description;
                                                trackInfoShoutcast = "";

                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            } else {
                                                String unable = getString(R.string.unable_to_get_track_info);
                                                Toast.makeText(Audio116541.this, unable, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths are prefixed with the playlist folder when it is non-empty:
                        // folder music and uri a.mp3 open music/a.mp3. If the asset cannot be
                        // opened, the lookup state is cleared and the spinner is replaced by a
                        // toast.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(response);
                            infoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if ((folderName != null) && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(FETCHING_INFO_DIALOG);

                                            String unable = getString(R.string.unable_to_get_track_info);
                                            Toast.makeText(Audio116541.this, unable, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are read from their uri by UrlInfoTask, sharing the
                            // same callback.
                            UrlInfoTask urlInfoTask = new UrlInfoTask(response);
                            infoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // pendingInfoItem is null
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(FETCHING_INFO_DIALOG);
                                String unable = getString(R.string.unable_to_get_track_info);
                                Toast.makeText(Audio116541.this, unable, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the permission codes used by requestStoragePermissionThenSet;
     * they map to ringtone types 1, 2 and 4. A denial sets nothing, other codes go to super, and
     * the pending request is cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, asks the manager where it stands: EXPANDED triggers a fresh
     * expansion, SAVED reloads the saved file with a 24-hour limit, and any other status leaves
     * the playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            PlaylistStatus status;

            AdManager.refresh();

            status = Audio116541_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 1000 * 60 * 60 * 24; // 24 hours
                loadPlaylist(maxAgeMilliSecs);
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

    /**
     * Marks that a non-configuration instance was handed over; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        instanceRetained = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is stored only while the info dialog is open; otherwise onCreate falls
        // back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        // The spinner request, refresh-action need and expandability are saved so onCreate keeps
        // them when a load is still running and it skips recomputing them.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the service and registers the three local receivers for this visible period; each step
     * is skipped if already done, so repeated onStart calls do not register twice.
     * updatePlaybackUi runs at once, showing the idle state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            // Binding uses BIND_AUTO_CREATE, so the service is created if not running;
            // onServiceConnected completes the setup.
            Intent startIntent = new Intent("syvito.swahiliradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(PLAYER_TYPE_KEY, 0);

            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(RINGTONE_SET_ACTION);
            ringtoneFilter.addAction(RINGTONE_ERROR_ACTION);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter completeFilter;

            completeFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            completeFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            completeFilter.addAction(PLAYLIST_SAVED_ACTION);
            completeFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            completeFilter.addAction(PLAYLIST_ERROR_ACTION);

            completeFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, completeFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless it is still being saved or expanded
        if (playlistExpandable && !Audio116541_PlaylistManager.isSavingOrExpanding(this)) {
            // onStop releases what onStart acquired, and saves an expandable playlist first unless
            // the manager is already saving or expanding one.
            savePlaylist();
        }

        // A running cache sync is cancelled; its loops check isCancelled between items and
        // onPostExecute also checks it before redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only a connected service; a bind still in flight keeps serviceBinding set.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next setTrackTitleText and updatePlaybackUi look the views up
        // again, and makes progressUpdater stop at its next tick.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * -1 means the swatch gave no primary color, so the controls background is left alone; the
     * tints are refreshed either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int appBarColor) {
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(appBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Row context menu: each item's id is the row position and its group id selects the action
     * read back in onContextItemSelected (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share).
     * Nothing is added for an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                final int TRACK_INFO_GROUP_ID = 6;
                menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones can only be set on devices with phone service
            if (ringtoneAllowed && hasPhoneService()) {
                // The ringtone entry also requires hasPhoneService.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                final int SHARE_ITEM_GROUP_ID = 4;
                menu.add(SHARE_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio116541");
    }

    /**
     * The menu item id carries the playlist index and the group id selects the action; an id of -1
     * or an unknown group goes to super, while every handled group returns true even if it did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;

        int index = item.getItemId();

        if (index != -1) {
            Intent intent = null;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Ringtone, notification and alarm share one path: if system settings are
                    // writable go straight to the storage permission step, otherwise ask for
                    // write-settings access first; the code passed is 1, 2 or 3.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    break;
                case 4:
                    // Shares describeItem's text for the chosen row, falling back to the app name
                    // when that text is empty.
                    if (shareAllowed) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shoutcastName = describeItem(audioItem);

                                if (shoutcastName.length() == 0) {
                                    shoutcastName = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shoutcastName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Stores the item, then showDialog prepares the fetching dialog, which starts the
                // lookup.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(FETCHING_INFO_DIALOG);
                        }
                    }
                    break;
                // Only downloadable, non-live items qualify. A PendingIntent for the service's
                // PLAY action carries the index, playlist id, manager prefix, title and a nested
                // PendingIntent that loads this playlist file, and is handed to the cache service
                // with the download request. Each PendingIntent takes its own RequestCodes.next()
                // value as request code, which is part of how Android tells pending intents apart.
                case 11: // download and play in the background
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            int autoPlayRequestCode = RequestCodes.next();
                            Playlist itemPlaylist = playlist;
                            String autoPlayTitle = audioItem.title;
                            Intent autoPlayIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra(TRACK_INDEX_KEY, index);
                            autoPlayIntent.putExtra(PLAYER_TYPE_KEY, 0);
                            if (itemPlaylist != null) {
                                autoPlayIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            autoPlayIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Audio116541_PlaylistManager.getActionPrefix());
                            if ((autoPlayTitle != null) && !autoPlayTitle.isEmpty()) {
                                autoPlayIntent.putExtra("syvito.swahiliradio.extra.TITLE", autoPlayTitle);
                            }

                            Intent loadIntent = Audio116541_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carrying the uri, the autoplay flag and the
                            // pending intent starts the service.
                            if (pendingIntent != null) {
                                // Use the cache service directly if bound, else start it with the request
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio116541");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a plain download without autoplay, directly when bound or through a
                // DOWNLOAD intent.
                case 12: // download to cache
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            } else {
                                intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel cache download
                    // Cancelling needs a bound cache service; without one the choice does nothing.
                    if ((this.playlist != null) && (audioCacheService != null)) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio116541");
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; any other row is ignored.
                    if (audioService != null && this.playlist != null) {
                        final boolean isPlaylistPlaying = this.playlist.matches(audioService.getPlaylist());
                        if (isPlaylistPlaying && this.playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && this.playlist != null) {
                        final boolean isPlaylistPlaying = this.playlist.matches(audioService.getPlaylist());
                        if (isPlaylistPlaying && this.playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restarting from the beginning: the current track of the playing list is seeked
                // to 0 in the service, and the cached progress for that uri is reset to 0 whenever
                // the cache service is bound. Rows redraw after either step; for another row with
                // no cache service nothing happens.
                case 18: // play from the beginning
                    if (audioService != null && this.playlist != null) {
                        final boolean isPlaylistPlaying = this.playlist.matches(audioService.getPlaylist());
                        boolean updateAdapter = false;
                        if (isPlaylistPlaying && this.playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete from cache
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Returns audio_event, the lowercased type followed by _event.
     */
    private static String getAnalyticsEventName() {
        String analyticsEventName = "Audio".toLowerCase() + "_event";
        return analyticsEventName;
    }

    /**
     * Preferences come first: loadRepeatPref returns a mode whenever the preferences object
     * exists, OFF when none was stored, so the playlist, service and OFF fallbacks apply only when
     * getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as both the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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

    /**
     * The stored string must be a RepeatMode constant name; Enum.valueOf throws
     * IllegalArgumentException for anything else.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String enumName = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(enumName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String enumName = preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(enumName);
        }
        return shuffleMode;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A named file rather than the activity-private one from getPreferences, so any code opening
     * the same name sees the same shuffle and repeat values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first-visible row, or row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int scrollPosition = preferences.getInt(SCROLL_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible (-1), together
     * with the playlist's playback state name and current index. commit writes synchronously
     * before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (scrollPosition == -1) {
                scrollPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SCROLL_POSITION_KEY, scrollPosition);

                    if (playlist != null) {
                        String state = playlist.playbackState.name();
                        editor.putString(PLAYER_STATE_KEY, state);
                        int index = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_KEY, index);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-live item,
     * and phone service when the type is 1. Each failure shows a toast; success starts
     * SetRingtoneService with the item, playlist folder and type, whose outcome comes back as a
     * local broadcast. ringtoneType must be 1, 2 or 4 because getRingtoneTypeName throws for
     * others.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        String unable;
        if (!isExternalStorageMounted()) {
            unable = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        unable = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == 1)) {
                        unable = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    unable = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                }
            } else {
                unable = getString(R.string.error_no_playlist);
                Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adopts playlists produced by the manager service. LOADED and EXPANDED both replace this
     * screen's playlist with the manager's current one, keep the shuffle and repeat modes in
     * effect, merge the service's position and redraw the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // doPlayUpdate is computed against the old playlist, before it is replaced: true
                // when the service is bound and holds either no playlist or one that matches ours;
                // with no service it is false.
                boolean doPlayUpdate = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)));

                // Modes are read before the playlist changes, so the new list keeps the modes in
                // effect, including any fallback to the old list's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio116541_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // A loaded list is written back through the manager, and the playback bar is
                    // refreshed with a blink restart if the service is paused on this list.
                    savePlaylist();

                    if (doPlayUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays through an
                // expansion.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // Only hand the new playlist to the service if it is playing this one or none
                boolean doPlayUpdate = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)));

                // Same steps as LOADED except it neither saves nor refreshes the playback bar; the
                // expansion request already asked the manager to save afterwards. The spinner is
                // hidden whether or not a playlist arrived.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio116541_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (doPlayUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
                // Nothing to update after saving
            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, hiding the spinner.
                String statusString = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Gives the newly loaded playlist the service's current track and state when the service plays the same list
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Called after the field already points at newPlaylist, so the equality test asks whether
        // the service holds that same list. A different list that does not match makes the method
        // return, leaving the service with its own. For a matching different instance the current
        // index carries over: the service's index if it still points at the service's current
        // item, else that item's position by indexOf, then by uri. Example: service index 3 points
        // elsewhere, the item is found at 5, so 5 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied whenever it holds any playlist, and the
                // new list is then handed to the service even when it held none.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound service and a local playlist that matches the service's; most
     * broadcasts and controls are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * From API 23 write-settings access is a user-granted special permission; older versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Treats a missing TelephonyManager as having phone service; false only when the device
     * reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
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

    /**
     * If the refresh item exists the spinner is installed now and the deferred flag cleared;
     * otherwise the flag is set and onCreateOptionsMenu installs it later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshSpinning = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Builds share text: the title, then a parenthesised list of the non-empty artist, album and
     * year joined by commas, then the uri if shareable. Title Song, artist A, no album and year
     * 2001 give Song (A, 2001). Without a title the uri alone is used. The result always passes
     * through the listening_to format.
     */
    private String describeItem(AudioItem audioItem) {
        final char OPEN_PAREN = '(';
        final char CLOSE_PAREN = ')';
        String shoutcastName = "";
        if (audioItem != null) {
            String nameText = audioItem.title;
            if ((nameText != null) && (nameText.length() > 0)) {
                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String yearText = audioItem.year;

                boolean hasArtist = ((artistText != null) && (artistText.length() > 0));
                boolean hasAlbum = ((albumText != null) && (albumText.length() > 0));
                boolean hasYear = ((yearText != null) && (yearText.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    nameText += " " + OPEN_PAREN;

                    if (hasArtist) {
                        nameText += artistText;
                        if (hasAlbum) {
                            nameText += ", " + albumText;
                        }

                        if (hasYear) {
                            nameText += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        nameText += albumText;
                        if (hasYear) {
                            nameText += ", " + yearText;
                        }
                    } else if (hasYear) {
                        nameText += yearText;
                    }

                    nameText += CLOSE_PAREN;
                }
                shoutcastName = nameText;
                if (audioItem.hasShareableUri()) {
                    if (shoutcastName.length() > 0) {
                        shoutcastName += " ";
                    }
                    shoutcastName += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    shoutcastName = audioItem.uri;
                }
            }
        }

        shoutcastName = getString(R.string.listening_to, shoutcastName);

        return shoutcastName;
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String type = null;
        switch (ringtoneType) {
            case 1:
                type = getString(R.string.ringtone);
                break;
            case 2:
                type = getString(R.string.notification_sound);
                break;
            case 4:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return type;
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the inactive tint; SHUFFLE keeps the current
     * icon and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then updates the
     * indicator, the preference and an optional toast. The service list is reshuffled only when
     * there is no local list or its order differs from the local one, so a list the service shares
     * with this screen is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF ends
     * with the inactive tint and both repeating modes end with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so playback follows the new mode even when this screen's playlist
     * is null; the menu paths pass a null message, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Redraws both indicators from the resolved shuffle and repeat modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One Toast is created once and reused, so quick successive mode changes replace the text on
     * screen instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reflects service broadcasts in the playback bar, but returns at once unless the service
     * plays this screen's playlist, so playback of another list never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (STATE_CHANGED_ACTION.equals(action)) {
                // The STATE extra must name a PlaybackState constant. Preparing and Playing show
                // the pause button, Stopped and Paused the play button, and only Paused blinks the
                // time. Every state change redraws the rows.
                String stateString = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_KEY, 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopped blanks the title unless it already shows no_track; a null
                        // statusText is left alone.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing reruns updatePlaybackUi, which reloads the duration and restarts
                        // the once-a-second progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED_ACTION.equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the bar directly; without a seek bar the broadcast
                    // is ignored.
                    int seekPosition = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                }
            } else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                // An empty or missing now-playing text becomes no_track; a real text is replaced
                // by an empty one while the service is stopped and the title shows something other
                // than no_track.
                String screenText = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");
                if ((screenText != null) && (screenText.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        screenText = "";
                    }
                } else {
                    screenText = getString(R.string.no_track);
                }

                setTrackTitleText(screenText);
            } else if (TRACK_CHANGED_ACTION.equals(action)) {
                // Nothing to update on a track change
            } else if (ERROR_ACTION.equals(action)) {
                // Service errors are shown in the title slot in place of the track name.
                String screenText = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                if (screenText != null) {
                    setTrackTitleText(screenText);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's results; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action)) {
                // Ringtone or system sound was set
            } else if (RINGTONE_ERROR_ACTION.equals(action)) {
                // The sound could not be set
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and the service's
     * playback state in doInBackground, returning whether any record changed so onPostExecute can
     * redraw the rows. Its loops stop early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio116541 activity;

        CacheSyncTask() {
            super();
            // Keeps the enclosing activity for field access from doInBackground.
            activity = Audio116541.this;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; rows redraw only if something changed
            // and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] nothing) {
            boolean changed = false;
            String uri;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                CacheItem cacheItem;
                // isConnected comes from NetworkPolicy.isCacheAllowed and decides whether a cached
                // file counts as present; isAllowed comes from isDownloadAllowed and decides
                // whether queued downloads start.
                boolean isConnected = NetworkPolicy.isCacheAllowed();
                boolean isAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Outside the playing list currentItem is AudioItem.empty(), and isCurrentItem
                    // is only used together with isCurrentPlaylist below.
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    final int indexCount = activity.playlist.size();
                    for (int i = 0; i < indexCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record flagged downloaded whose file is gone, or when
                                    // isConnected is false, loses the flag. A record in DOWNLOADED
                                    // state without the flag gets it if the file exists, otherwise
                                    // it drops back to NONE.
                                    if (!(isConnected && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isConnected && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading when downloads are allowed and
                                // the item is downloadable and not live; a PLAYING or STREAMING
                                // record that is not the service's current item of this playlist
                                // becomes STOPPED.
                                if (isAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other service state its record is
                            // left unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left
                    // untouched.
                    final int indexCount = activity.playlist.size();
                    for (int i = 0; i < indexCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(isConnected && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isConnected && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog switch to the handler: remove the
     * spinner, fill the fields from the stream info, reset the scroll to the top and show the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(FETCHING_INFO_DIALOG);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /** Ends the lookup once its result is in. */
    static void clearTrackInfoState(Audio116541 activity) {
        activity.infoTask = null;
        activity.pendingInfoItem = null;
    }

    /** The info dialog shows new fields from their top. */
    static void refreshTrackInfoFields(Audio116541 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** The menu is rebuilt for the info now shown. */
    static void prepareTrackInfoDialog(Audio116541 activity) {
        activity.invalidateOptionsMenu();
    }

    /**
     * With real info the title becomes the item title, two line separators and the song title (or
     * just the item title when there is no song title), and the shoutcast section lists online
     * status, current and unique listeners, peak, maximum and bitrate, one per line. With null or
     * empty info only the item title shows. Artist, album and year are always blanked here.
     */
    private void setShoutcastTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;
        // Compared by reference, so the info counts as empty only when it is the same object
        // TrackInfo.empty() returns.
        if ((info != null) && (info != TrackInfo.empty())) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder builder = new StringBuilder();
            // A non-zero online value is shown as online.
            if (info.online != 0) {
                builder.append(getString(R.string.metadata_status_online));
            } else {
                builder.append(getString(R.string.metadata_status_offline));
            }
            builder.append(separator);
            builder.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners));
            builder.append(separator);
            builder.append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners));
            builder.append(separator);
            builder.append(getString(R.string.metadata_max_listeners,
                    info.maxListeners));
            builder.append(separator);
            builder.append(getString(R.string.metadata_bitrate,
                    info.bitrate));
            shoutcastText = builder.toString();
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

    /**
     * False for a null uri and for one equal to lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * The pause button shows only when the argument is true and the service is playing this
     * playlist; every other case shows play. The buttons are looked up again if their fields are
     * null.
     */
    private void updatePlayPauseButtons(boolean isLoading) {
        if ((isLoading) && (isPlayingCurrentPlaylist())) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False with no cache service or an empty path; otherwise true only if the file exists under
     * the cache directory.
     */
    private boolean isCachedFile(String filePath) {
        boolean is = (audioCacheService == null) ||
                (filePath == null) ||
                (filePath.length() == 0);

        if (is) {
            return false;
        }

        File file = new File(audioCacheService.getCacheDirectory(), filePath);
        is = file.exists();

        return is;
    }

    /**
     * Records the request first. Without WRITE_EXTERNAL_STORAGE it explains first when the
     * platform suggests a rationale, else requests directly, using the permission code as request
     * code so onRequestPermissionsResult maps it back. With the permission already granted it sets
     * the sound now, code 3 becoming type 4, and clears the pending request.
     */
    private void requestStoragePermissionThenSet(final int permissionCode, int index) {
        pendingPermissionRequest = permissionCode;
        pendingTrackIndex = index;

        int granted = ContextCompat.checkSelfPermission(Audio116541.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio116541.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored code; Cancel and any other button
                // clear the pending request.
                DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio116541.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, okHandler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(Audio116541.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            switch (permissionCode) {
                case 1:
                    setAsRingtone(index, 1);
                    break;
                case 2:
                    setAsRingtone(index, 2);
                    break;
                case 3:
                    setAsRingtone(index, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request and asks the user to open the system write-settings screen for this
     * package; onActivityResult resumes with the storage step if access was granted. Cancel, back
     * or dismissal clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int permissionCode, int index) {
        pendingPermissionRequest = permissionCode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:syvito.swahiliradio"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, okHandler, cancelHandler);
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener okHandler,
                                      final DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum acceptable age; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long acceptableAgeMillis) {
        Intent playlistIntent = new Intent("syvito.swahiliradio.Audio116541.PlaylistManager.action.LOAD", null,
                this, Audio116541_PlaylistManager.class);
        playlistIntent.putExtra(PLAYLIST_FILENAME_KEY, PLAYLIST_FILENAME);
        playlistIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAgeMillis);
        startService(playlistIntent);
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, so the SAVE
     * request writes that list.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("syvito.swahiliradio.Audio116541.PlaylistManager.action.SAVE", null,
                this, Audio116541_PlaylistManager.class);
        playlistIntent.putExtra(PLAYLIST_FILENAME_KEY, PLAYLIST_FILENAME);
        Audio116541_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Seeds the manager with a builder-made playlist carrying the path and current modes but not
     * filled from resources here, then passes the resource array ids to expand from and asks for a
     * save afterwards. The intent uses the application context. The result arrives as
     * PLAYLIST_EXPANDED or a PLAYLIST_ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("syvito.swahiliradio.Audio116541.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio116541_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio116541/playlist_14";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio116541_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio116541_track_files);
        playlistIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio116541_track_titles);
        playlistIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio116541_track_descriptions);
        playlistIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio116541_track_types);
        playlistIntent.putExtra(PLAYLIST_FILENAME_KEY, PLAYLIST_FILENAME);
        playlistIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise hands it the new playlist, then restores the
     * scroll position. Pending auto-play runs only with both a playlist and a service: it starts
     * when the service is stopped, or paused on another playlist, and the pending index is
     * consumed even when playback does not start.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this, playlist, R.layout.audio_list_row_audio116541));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
            } else {
                // Without a pending index the start-at-zero request applies under the same
                // conditions; with neither pending, the method returns here.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Moves the local cursor first, so it changes even when nothing can play. Playback needs both
     * an adapter item at that position and a bound service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(position);
        }
        if ((audioItem == null) || (audioService == null)) {
            return;
        }

        // Assign the playlist to the service and start it at the chosen track
        audioService.setPlaylist(playlist);
        // The service receives this playlist, then a PLAY intent with the position; startIndex 0
        // and autoplay off leave the choice of track to that intent.
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        audioIntent.putExtra(TRACK_INDEX_KEY, position);
        startService(audioIntent);

        // Nulling the title view makes updatePlaybackUi rewrite the title with the new now-playing
        // text.
        trackTitleView = null;

        // If the service is not bound yet, the same PLAY intent is used to bind; the connection
        // callback refreshes the UI later.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Looks the seek bar up again and shows either live or idle state. Live state requires the
     * service to play this playlist: the max is the duration, position and times come from the
     * service with -1 shown as 0:00, the progress loop starts if playing, and user drags seek the
     * service. Otherwise everything resets to 0:00 and no_track, and the rows redraw.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when its view was reset, nothing has been shown
                    // yet, or it still shows no_track, so a text set by a broadcast is not
                    // overwritten on every refresh.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        timeString = TimeFormatter.format(totalDuration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing; programmatic
                // progress updates arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reset helper for the Stopped broadcast; looks the seek bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping also forces the time visible, so the blink never leaves it hidden; without the time
     * view nothing is stopped.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so it is kept for saved state even
     * with no title view.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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

    private void applyThemeColors(int appBarColor) {
        // The active tint is the given app bar color, or the toolbar theme's primary color when -1
        // is passed; without a toolbar theme it keeps its previous value. The inactive tint is the
        // theme's secondary color relative to the active one, or equals the active one. Controls,
        // title and times take the active tint; shuffle and repeat get the inactive tint here, and
        // updateModeIndicators later sets their mode-specific tint.
        if (appBarColor == -1) {
            // No toolbar color given; take it from the toolbar theme
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            activeColor = appBarColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), activeColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }
}
