/*
 * Drives a playlist screen for audio tracks. It builds or loads the playlist, shows it in a
 * RecyclerView, and forwards play, pause, stop, seek, next and previous requests to a bound
 * AudioService through intents and direct calls. Playback state comes back as local broadcasts,
 * which the inner receivers turn into seek bar, time, title and play/pause button updates.
 * Playlist load and expand results from Audio83387_PlaylistManager replace the shared playlist
 * field and are pushed into the service. The playlist, audioService and audioCacheService fields
 * are shared by the UI callbacks, the receivers and the background CacheSyncTask, and most UI work
 * is guarded by isPlayingCurrentPlaylist so another playlist's playback is not shown here. Binding
 * and receiver registration happen in onStart and are undone in onStop, and per-track context
 * actions chain their permission steps through pendingPermissionType and pendingPermissionTrack.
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
 * Acts as its own click, item-click and context-menu listener, so button taps arrive in
 * onClick(View) and PlaylistAdapter row events arrive in onItemClick and onCreateContextMenu
 * below.
 */
public class Audio83387
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        ActivityCallbacks.ActivityResultCallback,
        ActivityCallbacks.ActivityCallbackListener
{
    private static boolean isFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks
     * it, with the "material" key, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and it is
     * unregistered and nulled in onStop. A non-null field therefore means the receiver is
     * currently registered with broadcastManager.
     */
    private SetRingtoneReceiver  ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Activity and services
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop. Its doInBackground reads the playlist, audioService and
     * audioCacheService fields from a worker thread.
     */
    private CacheSyncTask         playlistTask;

    // Dialog
    private View trackInfoView;
    /**
     * Vertical offset of the track info dialog's scroll view. It is saved in onSaveInstanceState,
     * read back in onCreate and reapplied by onPrepareDialog, and it is reset to 0 whenever new
     * info is shown.
     */
    int          trackInfoScrollY;
    /**
     * These six strings are the content of dialog 2. showTrackInfo fills them, and onPrepareDialog
     * hides each section whose string is null or empty; all six are saved and restored across
     * recreation.
     */
    String       trackTitle;
    String       trackAlbum;
    String       trackArtist;
    String       trackYear;
    String       trackShoutcast;
    String       trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. A non-null value is saved as
     * the "GettingTrackInfo" parcelable, and on restore it makes onCreate treat track info as
     * showing.
     */
    AudioItem    pendingItem;
    /**
     * The running info lookup. Cancelling dialog 3 cancels it, onDestroy cancels it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a write made on another thread is visible to isNewErrorHtml on the main thread.
     * A live stream's info is fetched remotely only when its uri differs from this value.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be open. The dialog's OK and cancel handlers clear it, and
     * it is saved under ShowingTrackInfo.
     */
    boolean      showingTrackInfo;

    protected RecyclerView        recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null whenever the refresh action was removed from the menu or the menu does not exist yet.
     * That is why startRefreshAnimation may only set refreshSpinning instead of showing the
     * spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * start it. It is saved as StartProgressWhenActionReady.
     */
    private boolean  refreshSpinning;
    /**
     * Set when the playlist is expandable. When it is false, onCreateOptionsMenu removes the
     * refresh item entirely.
     */
    private boolean  needRefreshAction;
    private boolean  playlistExpandable;
    /**
     * When true, track 0 is played once both the list and the service are ready. refreshList and
     * onServiceConnected each consume and clear it.
     */
    private boolean  pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean  retainingInstance;

    /**
     * The playlist this screen shows. It is replaced by loaded or expanded playlists, and by the
     * service's copy when the two match, so the adapter must be re-pointed every time it changes.
     */
    private Playlist             playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheNotifier   currentTask;
    /**
     * Taken from the binder in serviceConnection. It is null before the first connection and after
     * onDestroy, so every use checks it first.
     */
    private AudioService         audioService;
    /**
     * bindPending stops onStart from binding a second time while a bind is in flight. onStop
     * resets both flags after unbinding.
     */
    private boolean              serviceBound = false;
    private boolean              bindPending  = false;
    /**
     * Set only by cacheConnection. When it is null, each cache action falls back to starting
     * AudioCacheService with an intent, except cancel and the restart reset, which need the bound
     * service.
     */
    private AudioCacheService    audioCacheService;
    private boolean              cacheBound;
    /**
     * Flipped by the blinker runnable on every tick, so the current-time view alternates between
     * visible and invisible.
     */
    private boolean              blinkVisible = false;

    /**
     * -1 until onCreate looks it up. It is later used to fetch the app name for share text.
     */
    int  activityIndex                       = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step; -1 means nothing is pending. Every result, refusal or dialog dismissal resets both
     * fields to -1.
     */
    private int  pendingPermissionType     = -1;
    private int  pendingPermissionTrack    = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType          = PlayerType.STREAM;
    /**
     * A single Toast created lazily by showToast and reused, so each new message replaces the text
     * of the same Toast object.
     */
    private Toast toast                    = null;
    /**
     * Starting value until applyToolbarColors resolves a theme color. It tints play, pause, prev,
     * next, the time and title text, and the active shuffle and repeat indicators.
     */
    private int  primaryColor              = -536870913;
    /**
     * Tints the inactive shuffle and repeat indicators. applyToolbarColors derives it from
     * primaryColor whenever the toolbar theme resolves.
     */
    private int  secondaryColor            = -536870913;
    private int  toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and compared with the no_track
     * string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int  displayRotation           = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is consumed once by
     * refreshList or onServiceConnected and then reset to -1.
     */
    private int  autoPlayTrack             = -1;

    /**
     * Looked up lazily and cached. onStop nulls seekBar and trackTitleView, and playTrackAt nulls
     * trackTitleView, so these are looked up again on their next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the context menu.
     * Each one starts false.
     */
    private boolean ringtoneEnabled        = false;
    private boolean notificationEnabled    = false;
    private boolean alarmEnabled           = false;
    private boolean shareEnabled           = false;
    /**
     * Chooses whether the share item is pinned to the toolbar or removed from the options menu.
     */
    private boolean showShareAction        = false;

    /**
     * Blinks the current-time label while playback is paused. It is started on the Paused state
     * and stopped by stopTimeBlink, which also leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily, so ticks that arrive before the first
            // setCurrentTimeText call do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, which is
     * the main thread, so runnables posted to it may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second to move the seek bar and time label. It reschedules itself
     * only while the service is playing.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means there is no position. The bar receives -1 as given, which
                // a ProgressBar pins to its lower bound, and the label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                // Because rescheduling depends on isPlaying, pausing or stopping ends the loop at
                // its next run without any explicit cancel.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };

    // ---- Config ----

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(syvito.swahiliradio.R.string.Audio83387_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(syvito.swahiliradio.R.array.activity_000_classes); }
    /**
     * Delegates to the shared static parentChecker, so the reachability answer does not depend on
     * this instance's state.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Builds the screen in a fixed order: controls, list, restored dialog and status state, then
     * the playlist, then ads, then colors. The playlist is either built at once from resources or
     * requested from Audio83387_PlaylistManager. The adapter is only created by refreshList, so
     * the list stays empty until a playlist exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(syvito.swahiliradio.R.string.Audio83387_activity_title);

        // The controls are held in a ViewStub and inflated here. An inflated id of -1 (View.NO_ID)
        // lets the inflated root keep the id from its own layout file.
        ViewStub controlsStub = (ViewStub) findViewById(syvito.swahiliradio.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(syvito.swahiliradio.R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) { controlsStub.setVisibility(View.GONE); }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility. The other buttons only need this activity as their click listener.
        if (playButton == null) { playButton = (ImageButton) findViewById(syvito.swahiliradio.R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(syvito.swahiliradio.R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton button = (ImageButton) findViewById(syvito.swahiliradio.R.id.prev);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton) findViewById(syvito.swahiliradio.R.id.next);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton) findViewById(syvito.swahiliradio.R.id.indicator_shuffle);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton) findViewById(syvito.swahiliradio.R.id.indicator_repeat);
        if (button != null) { button.setOnClickListener(this); }

        // The layout must contain this RecyclerView, because this method and many later callbacks
        // dereference recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(syvito.swahiliradio.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance; it is later used to build the app-name share text.
        if (activityIndex == -1) {
            activityIndex = AppTheme.getActivityIndex(this);
        }

        // This local is kept apart from the field because it also becomes true when an unfinished
        // lookup is restored. Both values choose the cache age further down.
        boolean showingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Each key read here must match the key written in onSaveInstanceState exactly,
            // including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished info lookup counts as showing track info, so an expandable playlist is
            // then reloaded with a maximum cache age of 0.
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the now-playing line before the service connects, so the title does not
            // flash empty during recreation.
            if (statusText != null) { setTrackTitle(statusText); }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1 when the extra is absent, which means no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;

        // If the manager is already loading or expanding, this instance does not start another
        // request and waits for that request's broadcast instead.
        boolean loading = Audio83387_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            // A non-expandable playlist is built synchronously from the four resource arrays and
            // shown at once. An expandable one is loaded from Audio83387_playlist.json by the
            // manager and arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
            // expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this,
                    syvito.swahiliradio.R.array.Audio83387_track_types,
                    syvito.swahiliradio.R.array.Audio83387_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio83387/playlist_6";
                pe = pe.fromResources(this,
                        syvito.swahiliradio.R.array.Audio83387_track_files,
                        syvito.swahiliradio.R.array.Audio83387_track_titles,
                        syvito.swahiliradio.R.array.Audio83387_track_descriptions,
                        syvito.swahiliradio.R.array.Audio83387_track_types);
                // Shuffle and repeat come from the saved preferences through getShuffleMode and
                // getRepeatMode. The playlist also records this activity's class name as its
                // owner.
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshList();
            } else {
                needRefreshAction = true;
                // Reload immediately when track info is being shown, otherwise allow a day-old cache
                long ttl = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                // Example: on a fresh launch both flags are false, so 86400000 ms (24 hours) is
                // passed. After a rotation with the info dialog open, 0 is passed instead.
                startPlaylistLoad(ttl);
            }
        } else {
            // Only a fresh start recomputes these values. After recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        syvito.swahiliradio.R.array.Audio83387_track_types,
                        syvito.swahiliradio.R.array.Audio83387_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion that was still running before recreation. The
            // menu may not exist yet, in which case startRefreshAnimation defers the spinner.
            if (Audio83387_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(syvito.swahiliradio.R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) { displayRotation = display.getRotation(); }

        // -1 tells applyToolbarColors to resolve the primary color from the toolbar theme
        // attribute.
        applyToolbarColors(-1);
    }

    /**
     * Receives palette colors. A primary of -1 leaves the control bar background unchanged, and
     * the secondary value is passed on, so a -1 there again falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(syvito.swahiliradio.R.id.music_controls);
            if (controls != null) { controls.setBackgroundColor(toolbarColor); }
        }
        applyToolbarColors(secondary);
    }

    // ---- Inflate menu ----

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items are removed rather than hidden when they are disabled, so
        // later findItem calls for them return null.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(syvito.swahiliradio.R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(syvito.swahiliradio.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(syvito.swahiliradio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(syvito.swahiliradio.R.id.share);
        }
        // refreshMenuItem is kept only when the refresh item stays in the menu. A spin requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(syvito.swahiliradio.R.id.refresh);
            if (refreshSpinning) { startRefreshAnimation(); }
        } else {
            refreshMenuItem = null;
            menu.removeItem(syvito.swahiliradio.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // ---- Prepare dynamic menu items ----

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and checks the submenu entry that matches the saved modes.
        // Any repeat mode other than ONE_TRACK and ALL_TRACKS is shown as off.
        MenuItem shuffleItem = menu.findItem(syvito.swahiliradio.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? syvito.swahiliradio.R.id.shuffle_mode_off : syvito.swahiliradio.R.id.shuffle_mode_on;
                MenuItem target = sub.findItem(id);
                if (target != null) { target.setChecked(true); }
            }
        }
        MenuItem repeatItem = menu.findItem(syvito.swahiliradio.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = syvito.swahiliradio.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = syvito.swahiliradio.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = syvito.swahiliradio.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem target = sub.findItem(id);
                if (target != null) { target.setChecked(true); }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // ---- Clicks ----

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices are ignored. Any other index plays the track and logs a Play event.
        if (trackIndex < 0) { return; }
        playTrackAt(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio83387");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id encodes the action and its item id carries the track index;
        // onContextItemSelected decodes both. The groups are 6 info, 1 ringtone, 2 notification, 3
        // alarm and 4 share. An invalid index or a missing playlist yields an empty menu.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem info = playlist.getItem(trackIndex);
            if (info != null) {
                menu.setHeaderTitle(info.title);
                menu.add(6, trackIndex, 0, syvito.swahiliradio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(syvito.swahiliradio.R.string.audio_context_menu_title);
            }
            // A ringtone also needs a phone radio. hasTelephony returns true when no
            // TelephonyManager is available.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, syvito.swahiliradio.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, syvito.swahiliradio.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, syvito.swahiliradio.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, syvito.swahiliradio.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu, treating the item id as the track
     * index. Groups 11 to 19 cover download, cancel, play, pause, stop, restart and delete. An
     * item id of -1, or a group that is not listed, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Track info: the item is stored, then progress dialog 3 is shown. Its onPrepareDialog
            // starts the actual lookup for pendingItem.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
            } else {
                Intent intent = null;
                boolean refreshed;
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // A sound change first needs permission to write system settings and
                            // then storage permission. Without settings access the user is sent to
                            // the system screen, and onActivityResult continues the chain with the
                            // stored pending values.
                            boolean canWrite = canWriteSettings();
                            if (canWrite) {
                                handleStoragePermission(1, itemId);
                            } else {
                                showWriteSettingsDialog(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            boolean canWrite = canWriteSettings();
                            if (canWrite) {
                                handleStoragePermission(2, itemId);
                            } else {
                                showWriteSettingsDialog(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            boolean canWrite = canWriteSettings();
                            if (canWrite) {
                                handleStoragePermission(3, itemId);
                            } else {
                                showWriteSettingsDialog(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String infoText = buildNowPlayingText(selectedItem);
                                    if (infoText.length() == 0) {
                                        infoText = getString(syvito.swahiliradio.R.string.listening_to,
                                                AppTheme.getAppName(this, activityIndex));
                                    }
                                    // A plain-text ACTION_SEND intent lets the user pick any app
                                    // that accepts shared text.
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", infoText);
                                } else {
                                    Toast.makeText(this, syvito.swahiliradio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, syvito.swahiliradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) { startActivity(intent); }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);
                                    // Live streams cannot be cached, so download-then-play applies
                                    // only to downloadable non-live items.
                                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                                        // Separate codes from RequestCodes.next() keep the play
                                        // PendingIntent and the playlist-load PendingIntent
                                        // distinct.
                                        int invokeID = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = selectedItem.title;
                                        // The play intent is built now but fired later, once the
                                        // download finishes. It carries the track index, the
                                        // playlist id, the manager prefix and a PendingIntent that
                                        // reloads the saved playlist.
                                        Intent playIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Audio83387_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("syvito.swahiliradio.extra.TITLE", title);
                                        }
                                        Intent saveLoadIntent = Audio83387_PlaylistManager.createLoadIntent(this, "Audio83387_playlist.json");
                                        playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), saveLoadIntent, 0));
                                        PendingIntent pi = PendingIntent.getService(this, invokeID, playIntent, 0);
                                        if (pi != null) {
                                            // Download the file first, then start playback
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(selectedItem.uri, false, true, pi);
                                            } else {
                                                intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("syvito.swahiliradio.extra.FROM_URI", selectedItem.uri);
                                                intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
                                                intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", pi);
                                                startService(intent);
                                            }
                                            getEventKey();
                                            getActivityTitleForAnalytics();
                                            Analytics.logEvent("Audio", "Play", "Audio83387");
                                        } else {
                                            Toast.makeText(this, syvito.swahiliradio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);
                                    // Same downloadable, non-live rule as group 11, but with no
                                    // autoplay intent.
                                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                                        // Same direct-or-intent choice as the play-after-download
                                        // group, with AUTOPLAY false and no PendingIntent.
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(selectedItem.uri, false);
                                        } else {
                                            intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("syvito.swahiliradio.extra.FROM_URI", selectedItem.uri);
                                            intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Cancelling needs the bound cache service; without a binding this
                                // group does nothing.
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        audioCacheService.cancelDownload(selectedItem.uri);
                                    }
                                }
                                break;
                            // Groups 14 and 15 both play the chosen track and log a Play event.
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio83387");
                                break;
                            case 16:
                                // Pause and stop act only when the service holds this playlist and
                                // the chosen row is its current track, so playback of any other
                                // playlist or track is left alone. startIndex is reset and
                                // autoplay is turned off before the action is sent.
                                if (audioService != null && playlist != null &&
                                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                                break;
                            case 17:
                                if (audioService != null && playlist != null &&
                                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                                break;
                            // Restart: for the service's current track the player seeks to 0 and
                            // the cache progress is zeroed. For any other track only the cache
                            // progress is zeroed. The list is redrawn only when one of these
                            // happened.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    refreshed = false;
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        }
                                        refreshed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        refreshed = true;
                                    }
                                    if (refreshed) {
                                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                                        if (rvAdapter != null) { rvAdapter.notifyDataSetChanged(); }
                                    }
                                }
                                break;
                            case 19:
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteFile(selectedItem.uri);
                                        } else {
                                            intent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("syvito.swahiliradio.extra.FROM_URI", selectedItem.uri);
                                            startService(intent);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                }
            }
            // Every listed group consumes the selection, even when its conditions failed and
            // nothing was done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The request code is the sound type that handleStoragePermission passed to
     * requestPermissions: 1 ringtone, 2 notification, 3 alarm. Type 3 is passed to setTrackAsSound
     * as 4, the value getSoundTypeName treats as alarm. The pending fields are cleared for every
     * code, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by showWriteSettingsDialog. The
     * permission is checked again instead of trusting resultCode. Below API 23 there is nothing to
     * grant, so it counts as allowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean allowed = Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
            if (allowed) {
                // Both pending values must still be set, because a dialog dismissal may already
                // have cleared them.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(syvito.swahiliradio.R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Binds to AudioService at most once per start, registers the three local receivers that are
     * not yet registered, then refreshes the controls. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                // BIND_AUTO_CREATE creates the service if needed. bindService does not deliver
                // this intent to onStartCommand.
                Intent startIntent = new Intent("syvito.swahiliradio.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
            filter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
            filter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
            filter.addAction("syvito.swahiliradio.broadcast.ERROR");
            // A category on the filter does not exclude broadcasts that carry no category; only
            // intents with a category missing from this filter fail to match.
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs even before the service connects, so the controls first show the idle state and
        // onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    /**
     * Connection to AudioService, whose binder holds the service in serviceRef. On connect it
     * reconciles this screen's playlist with the service's playlist and runs any queued autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService may still be null if serviceRef yields nothing; every step below checks
            // it before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service that is paused on this playlist restarts the time blink, for example after
            // a rotation.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist adopts this screen's playlist without playing it. A
                // matching one is adopted in the other direction, so the position and state come
                // from the service, and the adapter is pointed at that object.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack takes priority over pendingRefresh, and each is consumed only
                // once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset here; audioService keeps its last value until the next
            // connection or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service gets its file selected, then Audio83387_cache.dat is merged in, in
            // that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio83387_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            currentTask = null;
        }
    };

    // ---- Inner classes ----

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into UI updates only while the service holds this screen's
     * playlist. Broadcasts about any other playlist are dropped before the action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
                intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so the service must always send
                // a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: show the new title and the pause button, stop the blink and reset
                    // the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(syvito.swahiliradio.R.id.seekbar);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(syvito.swahiliradio.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing: refreshPlaybackUi reads the duration and position from the
                        // service and restarts the per-second updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused: show the play button and start blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) { blinker.start(); }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position pushed by the service moves the bar and label at once,
                    // independent of the polling loop.
                    int position = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text is shown as no_track. While the service is stopped and the title
                // shows something other than no_track, new text is replaced by an empty string.
                String displayText = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(syvito.swahiliradio.R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(syvito.swahiliradio.R.string.no_track))) {
                    displayText = "";
                }
                setTrackTitle(displayText);
            } else if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) { setTrackTitle(errorMessage); }
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the field, keeps
     * the user's saved modes and is handed to the service. A missing saved playlist starts an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or has one matching the old field, meaning the service should receive
                // the new list.
                boolean pidx = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist lp = Audio83387_PlaylistManager.getCurrentPlaylist();
                if (lp != null) {
                    // The manager's current playlist becomes this screen's playlist, and the saved
                    // modes override whatever modes it was loaded with.
                    playlist = lp;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once through a SAVE request.
                    savePlaylist();
                    if (pidx) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) { blinker.start(); }
                    }
                }
            } else if ("syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built from resources by the manager.
                expandPlaylist();
            } else if ("syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pidx = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist lp = Audio83387_PlaylistManager.getCurrentPlaylist();
                if (lp != null) {
                    playlist = lp;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (pidx) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            } else if ("syvito.swahiliradio.Audio83387.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"syvito.swahiliradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "syvito.swahiliradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the current track when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different object that still matches the new playlist, its
        // current track is carried over. That means its stored index, or else the index of its
        // current item found through indexOf and then indexOfUri. The playback state is copied
        // too. A service playlist that does not match makes the method return without handing
        // anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepare();
                // When the service's playlist equals the old field, the index mapping is skipped.
                if (!sp.equals((Object)playlist)) {
                    if (!sp.matches(newPlaylist)) {
                        return;
                    }
                    int pi = sp.getCurrentIndex();
                    // The stored index is trusted only when it still points at the item the
                    // service is playing. Otherwise the item is searched for, and -1 means it was
                    // not found.
                    if (pi == -1 || !AudioItem.areSame(sp.getItem(pi), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pi = newPlaylist.indexOf(currentItem);
                            if (pi == -1) { pi = newPlaylist.indexOfUri(currentItem.uri); }
                        } else {
                            pi = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(pi)) { newPlaylist.setCurrentIndex(pi); }
                }
                // The state is copied only when the service already had a playlist; a service with
                // none receives the new list with its own state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose file exists in the cache
     * directory. A null or empty name fails before the disk is touched.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Shuffle on is tinted primaryColor. Sequential or any other value resets the icon and uses
     * secondaryColor. The SHUFFLE branch keeps whatever drawable the button already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(syvito.swahiliradio.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(syvito.swahiliradio.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(syvito.swahiliradio.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, saves it under
     * PLAYLIST_MODE in the AudioActivity preferences, and toasts when a message is given. Turning
     * shuffle on reshuffles this playlist first, which is why the service copy is then compared
     * for the same order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }
        if (audioService != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                sp.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service playlist is reshuffled only when it does not already have
                    // this one's order, so one list is not shuffled twice.
                    if (!(playlist != null && sp.hasSameOrder(playlist))) {
                        sp.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning, and getShuffleMode reads this stored
                // value before any other source.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon, and the other modes get the plain repeat icon. ONE_TRACK
     * and ALL_TRACKS end tinted primaryColor, while OFF and any other value use secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(syvito.swahiliradio.R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(syvito.swahiliradio.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(syvito.swahiliradio.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(syvito.swahiliradio.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, syvito.swahiliradio.R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(syvito.swahiliradio.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this playlist, stores it as REPEAT_MODE and toasts when
     * a message is given. The options menu passes null, so it stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The label is looked up lazily, so this works before and after onStop clears other views.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(syvito.swahiliradio.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri always gives false.
     * onPrepareDialog uses it to choose between a remote lookup for a live stream and empty info.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the manager to load Audio83387_playlist.json if the file is no older than maxAgeMillis.
     * A value of 0 forces a reload, and 86400000 accepts a day-old file. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("syvito.swahiliradio.Audio83387.PlaylistManager.action.LOAD", null, this, Audio83387_PlaylistManager.class);
        loadIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio83387_playlist.json");
        loadIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Stores the pending request before asking, because the answer only comes back later through
     * onActivityResult with code 50. OK opens the system write-settings screen, while Cancel or a
     * dismissal clear the pending pair.
     */
    private void showWriteSettingsDialog(final int soundType, final int trackIndex) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = trackIndex;
        String message = getString(syvito.swahiliradio.R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: uri opens that screen directly on this app's entry.
                                settingsIntent.setData(Uri.parse("package:syvito.swahiliradio"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Points the adapter at the current playlist, creating the adapter on first use, then restores
     * the saved scroll position. If the service is bound, a queued autoplay track or
     * pendingRefresh may then start playback.
     */
    private void refreshList() {
        if (recyclerView == null) { return; }
        // An existing adapter is reused and only re-pointed. A new one receives this activity for
        // its first three arguments and the audio83387 row layout.
        if (recyclerView.getAdapter() != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        } else {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    syvito.swahiliradio.R.layout.audio_list_row_audio83387));
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrent = playlist.matches(audioService.getPlaylist());
                // A track is forced only while the service is stopped, or paused on another
                // playlist, so current playback is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                boolean isPlayingCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is queued, so the method returns without touching pendingRefresh.
                return;
            }
            // Reached after either branch, so a pending refresh is dropped even when current
            // playback kept it from starting.
            pendingRefresh = false;
        }
    }

    /**
     * Last step before SetRingtoneService. With WRITE_EXTERNAL_STORAGE granted, it maps sound type
     * 3 to 4 and calls setTrackAsSound at once. Otherwise it requests the permission with the
     * sound type as the request code, showing a rationale dialog first when the system suggests
     * one.
     */
    private void handleStoragePermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(syvito.swahiliradio.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored sound type, which
                                        // onRequestPermissionsResult reads back as 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio83387.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        soundType);
            }
        } else {
            switch (soundType) {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // The pending pair is cleared only on this immediate path. The request paths leave it
            // set for onRequestPermissionsResult.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel, and callers tell them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. A back-press cancellation goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                       DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A null or empty message shows nothing. Otherwise the one Toast is created with empty text on
     * first use and then given the new message.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeValues) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(syvito.swahiliradio.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeValues);
        }
    }

    /**
     * A color of -1 resolves the primary color from the toolbar theme attribute; if that attribute
     * is missing, primaryColor keeps its previous value. secondaryColor starts equal to
     * primaryColor and is replaced by the theme's secondary color derived from it. Every control
     * is then tinted, with secondary for shuffle and repeat.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resolvedTheme = ThemeUtils.resolveResourceId(this, syvito.swahiliradio.R.attr.toolbar_theme);
            if (resolvedTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resolvedTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int resolvedTheme = ThemeUtils.resolveResourceId(this, syvito.swahiliradio.R.attr.toolbar_theme);
        if (resolvedTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resolvedTheme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(syvito.swahiliradio.R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(syvito.swahiliradio.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(syvito.swahiliradio.R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(primaryColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(syvito.swahiliradio.R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(syvito.swahiliradio.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(syvito.swahiliradio.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(syvito.swahiliradio.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(syvito.swahiliradio.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(syvito.swahiliradio.R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Runs its checks in order: external storage mounted, playlist present, valid item, not a live
     * stream, and for a ringtone (type 1) a phone radio. Each failure shows a toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type. getSoundTypeName
     * throws for any type other than 1, 2 or 4, and the callers shown pass only those.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        String message = getString(syvito.swahiliradio.R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this,
                                syvito.swahiliradio.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            syvito.swahiliradio.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        syvito.swahiliradio.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(syvito.swahiliradio.R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets this playlist's current index, hands the playlist to the service and sends the play
     * action with that index. The item comes from the adapter, so nothing plays when the adapter
     * is missing or returns no item. With no service nothing plays either, although the index is
     * still set.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing trackTitleView makes the next setTrackTitle look the view up again. It also
            // makes refreshPlaybackUi replace the title with the service's now-playing text.
            trackTitleView = null;
            // If not yet bound, it binds with the play intent so onServiceConnected refreshes the
            // UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Yields "audio_event", which is "Audio" lower-cased with "_event" appended.
     */
    private static String getEventKey() {
        StringBuilder sb = new StringBuilder("Audio");
        return sb.toString().toLowerCase() + "_event";
    }

    /**
     * Maps 1, 2 and 4 to display names. Type 3 from the menus must be mapped to 4 first, because
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                String rtName = getString(syvito.swahiliradio.R.string.ringtone);
                return rtName;
            case 2:
                String ntName = getString(syvito.swahiliradio.R.string.notification_sound);
                return ntName;
            case 4:
                String alName = getString(syvito.swahiliradio.R.string.alarm_sound);
                return alName;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it can still be
     * compared and saved.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(syvito.swahiliradio.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds a playlist with the same path, modes and owner used in onCreate, but without the
     * resource data that onCreate adds through fromResources. It publishes that playlist as the
     * manager's current playlist, then asks the manager to fill it from the four resource arrays
     * and save it to Audio83387_playlist.json. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("syvito.swahiliradio.Audio83387.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio83387_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio83387/playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist savePlaylist = builder.build();
        Audio83387_PlaylistManager.setCurrentPlaylist(savePlaylist);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", syvito.swahiliradio.R.array.Audio83387_track_files);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", syvito.swahiliradio.R.array.Audio83387_track_titles);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", syvito.swahiliradio.R.array.Audio83387_track_descriptions);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", syvito.swahiliradio.R.array.Audio83387_track_types);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio83387_playlist.json");
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which keeps the list position in a file tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences preferences = getSharedPreferences("syvito.swahiliradio.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Looks in the saved preference first, then this playlist, then the service, then falls back
     * to OFF. loadRepeatMode returns null only when getPrefs does, so the later sources apply only
     * in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * Uses OFF's name when nothing is stored. A stored name that RepeatMode does not define makes
     * valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. NO_POSITION, for example on an empty list, is
     * stored as 0. It also stores the playlist's playback state name and current index under
     * playerState and currentTrack.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True whenever this screen's playlist matches the service's, whether the service is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 on, WRITE_SETTINGS needs the user's approval through Settings.System.canWrite.
     * Older versions have no such approval step.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE, as on a
     * device without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps the refresh item for an indeterminate progress view when the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            // Start it once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * Removes the action view so the plain refresh icon returns, and drops any deferred spin
     * request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service holds this playlist, it enables
     * seeking, sets the maximum to the duration and syncs position, total time and title. It also
     * starts the one-second updater if playing and installs the seek listener. Otherwise it resets
     * everything to 0:00 and the no_track title and redraws the list.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(syvito.swahiliradio.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unset or shows no_track, so a message
                    // set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(syvito.swahiliradio.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this playlist. The label
                        // follows the drag even when the seek itself is skipped.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(syvito.swahiliradio.R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Shows the pause button only while this activity's playlist is playing
    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing is true but the service is on another playlist, so showPause is false
        // and the play button stays visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(syvito.swahiliradio.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(syvito.swahiliradio.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, not through the intent, so it
     * is set before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("syvito.swahiliradio.Audio83387.PlaylistManager.action.SAVE", null, this, Audio83387_PlaylistManager.class);
        saveIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio83387_playlist.json");
        Audio83387_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Leaves the label visible after stopping, so it never stays hidden at the end of a blink.
     * Does nothing if the label was never looked up.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes control-bar buttons by view id. Prev and next go to the service only when it holds
     * this playlist; otherwise they just move this playlist's cursor and redraw the list. Shuffle
     * toggles between its two modes, and repeat cycles from off to one track to all tracks and
     * back to off.
     */
    private void onClick(int buttonId) {
        switch (buttonId) {
            case syvito.swahiliradio.R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: with no playlist the service is asked to play index 0; otherwise it
                    // plays the playlist's current index.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio83387");
                }
                break;
            case syvito.swahiliradio.R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case syvito.swahiliradio.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case syvito.swahiliradio.R.id.prev:
                // isPlayingCurrentPlaylist guarantees that audioService is non-null inside this
                // branch.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, syvito.swahiliradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case syvito.swahiliradio.R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, syvito.swahiliradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case syvito.swahiliradio.R.id.indicator_shuffle:
                Playlist.ShuffleMode sm = getShuffleMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(syvito.swahiliradio.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(syvito.swahiliradio.R.string.audio_shuffle_is_off));
                }
                break;
            case syvito.swahiliradio.R.id.indicator_repeat:
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(syvito.swahiliradio.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(syvito.swahiliradio.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(syvito.swahiliradio.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // ---- onCreateDialog ----

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info and dialog 3 the lookup progress. Each is created once by
        // showDialog and refilled every time in onPrepareDialog.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(syvito.swahiliradio.R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(syvito.swahiliradio.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the lookup and removes dialog 3.
                        // The next showDialog(3) therefore builds a fresh dialog and starts a new
                        // lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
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

    /**
     * For dialog 2 it fills the title, or the no-title text, and shows artist, album, year, stream
     * info and description only when non-empty, hiding heading, line and text together. For dialog
     * 3 it starts the lookup for pendingItem: file info from an asset or a url for non-live items,
     * a remote query for a live item with a new uri, or empty info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(syvito.swahiliradio.R.id.title_text);
                if (titleText != null) {
                    String title = trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(syvito.swahiliradio.R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(syvito.swahiliradio.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(syvito.swahiliradio.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(syvito.swahiliradio.R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(syvito.swahiliradio.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(syvito.swahiliradio.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(syvito.swahiliradio.R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(syvito.swahiliradio.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(syvito.swahiliradio.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(syvito.swahiliradio.R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutHeading = trackInfoView.findViewById(syvito.swahiliradio.R.id.shoutcast_heading);
                View shoutLine = trackInfoView.findViewById(syvito.swahiliradio.R.id.shoutcast_line);
                TextView shoutText = (TextView) trackInfoView.findViewById(syvito.swahiliradio.R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutHeading != null) { shoutHeading.setVisibility(View.VISIBLE); }
                    if (shoutLine != null) { shoutLine.setVisibility(View.VISIBLE); }
                    if (shoutText != null) {
                        shoutText.setText(trackShoutcast);
                        shoutText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutHeading != null) { shoutHeading.setVisibility(View.GONE); }
                    if (shoutLine != null) { shoutLine.setVisibility(View.GONE); }
                    if (shoutText != null) { shoutText.setVisibility(View.GONE); }
                }

                View descHeading = trackInfoView.findViewById(syvito.swahiliradio.R.id.description_heading);
                View descLine = trackInfoView.findViewById(syvito.swahiliradio.R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(syvito.swahiliradio.R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descHeading != null) { descHeading.setVisibility(View.VISIBLE); }
                    if (descLine != null) { descLine.setVisibility(View.VISIBLE); }
                    if (descText != null) {
                        descText.setText(trackDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would use the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(syvito.swahiliradio.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) { descHeading.setVisibility(View.GONE); }
                    if (descLine != null) { descLine.setVisibility(View.GONE); }
                    if (descText != null) { descText.setVisibility(View.GONE); }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                AudioItem item = pendingItem;
                // Non-live items read their own file metadata. Assets are opened relative to the
                // playlist folder; for example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                if (!item.type.isLive()) {
                    pendingItem = item;
                    InfoCallback callback = new Audio83387$17(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask aif = new AssetInfoTask(callback);
                        infoTask = aif;
                        try {
                            String downloaded = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                StringBuilder infoBuilder = new StringBuilder();
                                downloaded = infoBuilder.append(assetFolder).append("/").append(downloaded).toString();
                            }
                            // openFd throws IOException for an asset it cannot open. The handler
                            // below clears the lookup and posts a follow-up with the item.
                            aif.execute(getAssets().openFd(downloaded));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio83387$18(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask uift = new UrlInfoTask(callback);
                        infoTask = uift;
                        uift.execute(item.uri);
                    }
                } else if (isNewErrorHtml(item.uri)) {
                    pendingItem = item;
                    RemoteInfoTask.LoadCallback callback = new Audio83387$16(this, item);
                    RemoteInfoTask rit = new RemoteInfoTask(callback);
                    infoTask = rit;
                    rit.execute(item.uri);
                } else {
                    showTrackInfo(item, TrackInfo.empty());
                }
            } else if (handler != null) {
                handler.post(new Audio83387$19(this));
            }
        }
    }

    // ---- Misc overrides ----

    @Override public void onBackPressed() { super.onBackPressed(); }
    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override public void onPause() { super.onPause(); saveListPosition(); retainingInstance = false; }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync task, unbinds, unregisters the receivers, drops cached views and
     * stops the spinner. A service started with startService keeps running after the unbind.
     */
    @Override public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio83387_PlaylistManager.isSavingOrExpanding(this)) { savePlaylist(); }
        if (playlistTask != null) { playlistTask.cancel(true); playlistTask = null; }
        if (serviceBound) { unbindService(serviceConnection); serviceBound = false; bindPending = false; }
        if (audioServiceReceiver != null) { broadcastManager.unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null; }
        if (ringtoneReceiver != null) { broadcastManager.unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null; }
        if (playlistReceiver != null) { broadcastManager.unregisterReceiver(playlistReceiver); playlistReceiver = null; }
        // These views are looked up again on their next use.
        trackTitleView = null; seekBar = null;
        stopRefreshAnimation();
    }
    @Override public void onResume() { super.onResume(); }
    /**
     * Cancels any running info lookup and drops the service reference before the activity is
     * destroyed.
     */
    @Override public void onDestroy() {
        if (infoTask != null) { infoTask.cancel(true); infoTask = null; }
        pendingItem = null; audioService = null;
        super.onDestroy();
    }
    @Override protected void onUserLeaveHint() { }
    @Override protected void setContentView() { setContentView(syvito.swahiliradio.R.layout.audio_main); }

    /**
     * When returning to an expandable playlist, status EXPANDED starts a fresh expansion and SAVED
     * starts a load that accepts a day-old file. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio83387_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys match the reads in onCreate. The dialog's scroll offset is taken from the live view
     * only while the dialog is shown; otherwise no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) { outState.putParcelable("GettingTrackInfo", pendingItem); }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(syvito.swahiliradio.R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Target of the lookup callbacks. It clears the lookup state at once, then on the main thread
     * removes the progress dialog, fills the dialog fields and opens dialog 2. With real info, the
     * title gains the song and the stream text lists status, listeners, peak, maximum and bitrate.
     * With TrackInfo.empty() only the title and description are set.
     */
    void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        infoTask = null; pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String trackInfoStr;
                    // TrackInfo.empty() is compared by reference, so only the object that call
                    // returns counts as empty.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        String title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            StringBuilder titleBuilder = new StringBuilder();
                            // Example: item title "Radio One" and song "Hello" give "Radio One",
                            // two line separators, then "Hello".
                            title = titleBuilder.append(item.title).append(nl).append(nl).append(trackInfo.getSongTitle()).toString();
                        } else {
                            title = item.title;
                        }
                        trackTitle = title;
                        // This local statusText shadows the field, so the control bar's title text
                        // is not affected.
                        String statusText = getString(trackInfo.online != 0 ? syvito.swahiliradio.R.string.metadata_status_online
                                : syvito.swahiliradio.R.string.metadata_status_offline);
                        StringBuilder infoBuilder = new StringBuilder();
                        infoBuilder.append(statusText);
                        infoBuilder.append(nl);
                        infoBuilder.append(getString(syvito.swahiliradio.R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners));
                        infoBuilder.append(nl);
                        infoBuilder.append(getString(syvito.swahiliradio.R.string.metadata_peak_listeners,
                                trackInfo.peakListeners));
                        infoBuilder.append(nl);
                        infoBuilder.append(getString(syvito.swahiliradio.R.string.metadata_max_listeners,
                                trackInfo.maxListeners));
                        infoBuilder.append(nl);
                        infoBuilder.append(getString(syvito.swahiliradio.R.string.metadata_bitrate,
                                trackInfo.bitrate));
                        trackInfoStr = infoBuilder.toString();
                    } else {
                        trackTitle = item.title;
                        trackInfoStr = "";
                    }
                    trackShoutcast = trackInfoStr;
                    // Artist, album and year are emptied so onPrepareDialog hides their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /** Ends the lookup once its result is in. */
    void resetTrackInfo() {
        infoTask = null;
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

    /**
     * Builds share text from the title plus a parenthesised list of album, artist and year,
     * comma-separated, with the uri appended when it is shareable, all wrapped in listening_to.
     * Without a title the uri alone is used. Example: title T, album B and year Y give "T (B, Y)";
     * with only a year, "T (Y)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String infoText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String builtText;
                if (hasAlbum || hasArtist || hasYear) {
                    builtText = "";
                    builtText += title;
                    builtText += " (";
                    if (hasAlbum) {
                        builtText += album;
                        if (hasArtist) {
                            StringBuilder artistBuilder = new StringBuilder();
                            builtText = artistBuilder.append(builtText).append(", ").append(artist).toString();
                        }
                        if (hasYear) {
                            StringBuilder yearBuilder = new StringBuilder();
                            builtText = yearBuilder.append(builtText).append(", ").append(year).toString();
                        }
                    } else {
                        if (hasArtist) {
                            builtText += artist;
                            if (hasYear) { StringBuilder yearBuilder = new StringBuilder(); builtText = yearBuilder.append(builtText).append(", ").append(year).toString(); }
                        } else if (hasYear) {
                            StringBuilder yearBuilder = new StringBuilder(); builtText = yearBuilder.append(builtText).append(year).toString();
                        }
                    }
                    builtText += ")";
                } else {
                    StringBuilder combinedBuilder = new StringBuilder();
                    builtText = combinedBuilder.append(title).toString();
                }
                infoText = builtText;
                if (item.hasShareableUri()) {
                    // A space separates the text and the uri only when some text comes before the
                    // uri.
                    if (builtText.length() > 0) {
                        StringBuilder appendBuilder = new StringBuilder();
                        infoText = appendBuilder.append(infoText).append(" ").toString();
                    }
                    StringBuilder tail = new StringBuilder();
                    infoText = tail.append(infoText).append(item.uri).toString();
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                infoText = item.uri;
            }
        }
        return getString(syvito.swahiliradio.R.string.listening_to, infoText);
    }

    /**
     * Handles toolbar and overflow items. Any item not marked handled goes to the superclass,
     * including the two shuffle items after their mode is applied.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            // Refresh saves the scroll position, then rebuilds the playlist from resources through
            // the manager.
            case syvito.swahiliradio.R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio83387");
                break;
            case syvito.swahiliradio.R.id.share:
                String songName = "";
                // Share prefers the service's now-playing text plus the current item's shareable
                // uri. Without a service track it uses this playlist's current item, and if
                // neither gives any text it shares the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(syvito.swahiliradio.R.string.no_track))) {
                        songName = getString(syvito.swahiliradio.R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (songName.length() > 0) { songName += " "; }
                        songName += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songName = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (songName.length() == 0) {
                    songName = getString(syvito.swahiliradio.R.string.listening_to,
                            AppTheme.getAppName(this, activityIndex));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", songName);
                startActivity(sendIntent);
                break;
            case syvito.swahiliradio.R.id.goto_current_track:
                Toast.makeText(this, syvito.swahiliradio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case syvito.swahiliradio.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The repeat choices need a playlist; without one the superclass handles the item.
            case syvito.swahiliradio.R.id.repeat_mode_single:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); }
                else { handled = false; }
                break;
            case syvito.swahiliradio.R.id.repeat_mode_all:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); }
                else { handled = false; }
                break;
            case syvito.swahiliradio.R.id.repeat_mode_off:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); }
                else { handled = false; }
                break;
            case syvito.swahiliradio.R.id.shuffle_mode_on:
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, null);
                handled = false;
                break;
            case syvito.swahiliradio.R.id.shuffle_mode_off:
                Playlist.ShuffleMode sm2 = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm2, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Entry point for every button registered in onCreate; it dispatches by view id to
     * onClick(int).
     */
    @Override public void onClick(View v) {
        if (v != null) {
            onClick(v.getId());
        }
    }

    // Brings the cached/downloaded state of every playlist item in line with the cache and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a worker thread and reads the shared playlist and service fields. For each track
         * known to the cache, it clears downloaded flags whose file is gone or whose cache storage
         * is not allowed, confirms DOWNLOADED entries whose file exists, starts queued downloads
         * when allowed, and marks stale PLAYING or STREAMING entries STOPPED. The service's
         * current track is set to STREAMING, PLAYING or PAUSED, and the method returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageAvailable = NetworkPolicy.isCacheAllowed();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item, so no row counts as the current track.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: the flag says downloaded but the file was deleted,
                                    // so the flag is cleared and changed becomes true.
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the track is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        audioCacheService.downloadFile(track.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the current track's cache state
                                    // unchanged.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queued downloads and play states
                    // are not touched.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread and redraws the list only for an uncancelled run that
            // changed something.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
