package syvito.swahiliradio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast10096_Episode extends AndromoActivity {
    /*
     * Flag to indicate that downloading episodes is offered.
     */
    private static boolean downloadsEnabled = true;
    /*
     * Checks whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Activity id, resolved in onCreate and used for analytics
     */
    int contextId = -1;

    /*
     * Context menu item ids
     */
    private final static int CONTEXT_MENU_ID_PLAY = 14;
    private final static int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_MENU_ID_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_MENU_ID_DELETE = 19;
    private final static int CONTEXT_MENU_ID_PAUSE = 16;
    private final static int CONTEXT_MENU_ID_STOP = 17;
    private final static int CONTEXT_MENU_ID_REWIND = 18;
    private final static int CONTEXT_MENU_ID_DEFAULT = 15;

    /*
     * Playlist.
     */
    private Playlist playlist = null;
    /*
     * The current track's index in the playlist.
     */
    private int trackIndex = -1;
    /*
     * Flag to indicate that the 'Share' menu item is available on the menu.
     */
    private boolean shareEnabled = false;
    /*
     * MenuItem for "Go to current track"
     */
    private MenuItem gotoTrackItem;
    /*
     * MenuItems for download control.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /*
     * UI elements.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /*
     * Playback mode.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /*
     * Handler.
     */
    private final Handler handler = new Handler();
    /*
     * Accent color for the player controls.
     */
    private int accentColor = 0xdfffffff;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /*
     * AudioService vars.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean audioBindRequested;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder to ServiceBinder
            // and get the service reference
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceRef, and get() can return null once the
            // service object is gone. The bind then counts as not connected, and serviceBound
            // stays false.
            audioService = (AudioService) binder.serviceRef.get();
            // The service reference may already be gone
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBar();
            if (playlist != null) {
                // Check if audio service has a playlist
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is treated as free, so the service takes
                // this screen's playlist and player type 2 at once. Later broadcasts are filtered
                // on that type.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // Audio service doesn't have a playlist. Use activity's playlist instead
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.matches(audioPlaylist)) {
                    // Use same playlist instance for audio service as activity
                    playlist = audioPlaylist;
                } else {
                    // Don't set activity's playlist to the audio service if it is
                    // Preparing, Playing or Paused.
                    boolean serviceBusy =
                            (audioPlaylist.playbackState == AudioService.PlaybackState.Preparing
                                    || audioPlaylist.playbackState ==
                                    AudioService.PlaybackState.Playing
                                    || audioPlaylist.playbackState ==
                                    AudioService.PlaybackState.Paused);
                    // A service that is Preparing, Playing or Paused keeps its own playlist, so
                    // opening an episode never interrupts audio started elsewhere. A Stopped or
                    // other idle service is taken over.
                    if (!serviceBusy) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The menu is rebuilt because "Go to current track" depends on whether the
                // playlists now match.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Blinking starts only when the shown track is the service's current one and
                    // the service is Paused. This matches the paused look that handlePlaybackState
                    // gives.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        // If the service is Paused, start blinking.
                        if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                            // Only when the shown track is the one the service holds
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null &&
                                    currentItem.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else {
                // Get current playlist from audio service
                Playlist audioPlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist, but only
                // for player type 2. The class name must equal the stored one or contain its
                // stored part, so a playlist from another podcast screen is not shown here.
                if (audioPlaylist != null && audioPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String currentClassname = Podcast10096_Episode.this.getClass().getName();
                    if (currentClassname.equals(audioPlaylist.ownerClassName) ||
                            currentClassname.contains(audioPlaylist.ownerName)) {
                        // Make sure the playlist fits the current activity
                        playlist = audioPlaylist;
                        // Show current track details
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /*
     * AudioCacheService vars.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder to ServiceBinder
            // and get the service reference
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Make sure the persisted cache is loaded
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast10096_cache.dat");
                if (playlist != null) {
                    // Get AudioItem by track index
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Show current state for this track
                        refreshCacheState(item.uri);
                        // Set seekbar progress if this track is not the one being played
                        // by the audio service.
                        boolean audioServiceRunning = (audioService != null
                                && playlist.matches(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex);
                        if (!audioServiceRunning) {
                            // Restore saved seek progress
                            restoreSeekProgress(item.uri);
                        }
                    }
                    // updateMenuItems runs only with a playlist, because download visibility
                    // depends on the shown track's URL.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Blinks the current time text while playback is paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeCurrentText may still be null before the first time text was set; the tick then
            // does nothing and blinkVisible keeps its value.
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    // Show text
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    // Hide text
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                // Next blink
                blinkVisible = !blinkVisible;
            }

        }
    });

    /*
     * Blinking indicator visibility
     */
    private boolean blinkVisible;

    /*
     * Saved Toolbar color
     */
    private int toolbarColor;

    /*
     * Local broadcast manager, obtained in onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    // Run every second to update the seek position
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            // The runnable re-posts itself only while the service is playing. When paused it runs
            // one last time and stops, and updateSeekBar starts it again on the next Playing
            // state.
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // The seek bar is moved only when the service plays this screen's playlist at the
                // shown index. Otherwise another track's position would appear under this episode.
                boolean audioServiceRunning = (playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex);
                if (audioServiceRunning) {
                    // Show current progress position
                    int currentPosition = audioService.getPosition();
                    // A zero or negative position shows as "0:00" rather than being formatted.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // postDelayed on the seek bar ties the loop to the view; the bar is set to null in
                // onStop, and the next tick then ends the loop at the null check.
                if (audioService.isPlaying()) {
                    // Try again in one second
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Return a reference to the seekbar UI element
     * <p>
     * Use cached reference if possible, otherwise try to fetch the UI element from the view.
     * </p>
     *
     * @return a reference to the SeekBar UI element
     */
    private SeekBar getSeekBar() {
        // The view is looked up lazily because onStop clears the cached reference and the layout
        // is inflated from a stub in onCreate.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Apply accent color to play/pause buttons and time displays
     *
     * @param resolvedColor the color to apply, or -1 to resolve it from the toolbar theme
     */
    private void applyAccentColor(int resolvedColor) {
        // Resolve the accent color from the toolbar theme when none is given
        if (resolvedColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            // Apply resolved accent color
            accentColor = resolvedColor;
        }
        // Apply accent color
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its color with the accent, so the
            // play and pause glyphs take the toolbar's text color.
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init managed objects
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast10096_activity_title);

        // Initialize UI elements
        ViewStub playControls = (ViewStub) findViewById(R.id.music_controls);
        if (playControls != null) {
            // Initialize to player layout
            playControls.setLayoutResource(R.layout.episode_controls);
            playControls.setInflatedId(View.NO_ID);
            // Inflate the layout
            View inflated = playControls.inflate();
            // A null result hides the stub area so an empty control strip is not left on screen.
            if (inflated == null) {
                playControls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only after the stub is inflated; before that findViewById would
        // return null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for context menus lets a long press on play, pause or the button area
            // open the download and stream menu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // contextId is resolved once, and only while it still holds the -1 default. It later names
        // the theme in the analytics event of showTrack.
        if (contextId == -1) {
            contextId = AppTheme.getActivityIndex(this,
                    "syvito.swahiliradio.Podcast10096");
        }

        // trackIndex is restored from the saved bundle with key "Track", the same key written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            trackIndex = savedInstanceState.getInt("Track");
            // playlist is a field that starts as null in a new instance, so here the track is
            // shown only if a playlist was already set. Otherwise onStart shows it.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        /*
         * Load trackIndex from intent to activate.
         */
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // The playlist comes from Podcast10096_PlaylistManager, shared with the list
                // screen that started this activity. showTrack ignores an index of -1 or any index
                // without an item.
                playlist = Podcast10096_PlaylistManager.getCurrentPlaylist();
                // Show track details using the playlist
                showTrack(newIndex);
            }
        }

        // Load ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Enable default volume controls for music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The accent is first resolved from the theme; onToolbarSwatchReady can later replace it
        // with the swatch text color.
        applyAccentColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast10096_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background color of -1 means no swatch color, and the header and controls keep their
        // layout background. The text color is still applied even when it is -1, which makes
        // applyAccentColor resolve it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling, so the activity always closes rather
        // than relying on the back stack alone.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // onNewIntent reuses this instance, so the new intent is stored with setIntent. Otherwise
        // later getIntent() calls, such as the one in onStart, would return the old track index.
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast10096_PlaylistManager.getCurrentPlaylist();
            // The shared playlist replaces the current one only when present; a null keeps the
            // playlist already shown.
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX leaves the shown track unchanged.
            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }

    // region Lifecycle hooks
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save the current track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the current playlist if no playlist exists in this instance
        if (playlist == null) {
            playlist = Podcast10096_PlaylistManager.getCurrentPlaylist();
        }
        // Show the track identified by the saved index or by the intent's index
        if (playlist != null) {
            int newIndex = -1;
            // A saved or already shown index takes priority over the intent's index, so coming
            // back to the screen does not jump to the track it was first opened with.
            if (trackIndex != -1) {
                newIndex = trackIndex;
                showTrack(newIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1) {
                        showTrack(newIndex);
                    }
                }
            }
        }
        // Retrieve play mode from preferences
        playMode = PodcastPreferences.getPlayMode(this);
        // Bind to AudioService service
        if (!serviceBound && !audioBindRequested) {
            // Signal that we already requested binding
            audioBindRequested = true;
            // The START action and player type 2 are passed in the bind intent; playTrack and the
            // broadcast filters use the same player type number.
            Intent audioServiceIntent = new Intent("syvito.swahiliradio.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
            // Bind to AudioService
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Start and bind to AudioCacheService service
        if (!cacheBound && !cacheBindRequested) {
            // Signal that we already requested binding
            cacheBindRequested = true;
            final Intent cacheServiceIntent =
                    new Intent("syvito.swahiliradio.AudioCache.action.START",
                            null, getApplicationContext(),
                            AudioCacheService.class);
            // Start service
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE |
                            Context.BIND_IMPORTANT
            );
        } else if (cacheBound) {
            if (audioCacheService != null) {
                // Make sure the persisted cache is loaded
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast10096_cache.dat");
            }
        }

        // Hook up broadcasts audio service
        if (audioReceiver == null) {
            // The audio receiver also handles NOW_PLAYING_TEXT_CHANGED, which this screen ignores.
            final IntentFilter audioFilter =
                    new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
            audioFilter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("syvito.swahiliradio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Register broadcast receiver
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        // Hook up broadcasts from file downloader
        if (downloaderReceiver == null) {
            // The downloader receiver handles PROGRESS, CANCELLED and ERROR. DOWNLOADED is in the
            // filter but has no branch in the receiver.
            final IntentFilter downloaderFilter =
                    new IntentFilter("syvito.swahiliradio.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("syvito.swahiliradio.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("syvito.swahiliradio.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("syvito.swahiliradio.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Register broadcast receiver
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        // Hook up cache broadcasts
        if (cacheReceiver == null) {
            // LOADED and DOWNLOADING have branches in the cache receiver but are not in this
            // filter, so those branches are reached only if the filter gains those actions.
            final IntentFilter cacheFilter =
                    new IntentFilter("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // Register broadcast receiver
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // Initialize UI state
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the cache while the service is still available
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // Unbind from AudioService service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        // Unbind from AudioCacheService service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Unhook broadcasts from audio service
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unhook broadcasts from file downloader
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unhook cache broadcasts
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Release views
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // endregion

    // region Menu hooks
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Used to put options items in the action bar.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Save references to the menu items to be able to manage their state
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Only show the share item when it is enabled for this activity
        if (shareEnabled) {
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
        // This calls a base-class overload that takes the inflater and a flag; its meaning is
        // defined in AndromoActivity.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" shows only when this screen's playlist is the one in the service
        // and the service's current index is a different, valid track from the one shown.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1 && currentIndex != trackIndex) {
                        gotoTrackItem.setVisible(true);
                    } else {
                        gotoTrackItem.setVisible(false);
                    }
                } else {
                    gotoTrackItem.setVisible(false);
                }
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // The download items depend on the cache service. Until it binds, or with downloads turned
        // off, all three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            boolean downloadable = false;
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                // An item counts as downloadable only if it supports download and is not cached
                // yet. Delete, below, asks instead for a downloadable item whose file is
                // cached.
                if (currentItem.isDownloadable() && !audioCacheService.isCached(fileUrl)) {
                    downloadable = true;
                }
            }
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(fileUrl));
            }
            if (cancelDownloadItem != null) {
                // Cancel is shown here for queued or downloading files, while updateMenuItems
                // shows it only for downloading files, so the two paths can differ while a file is
                // queued.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && audioCacheService.isCached(getCurrentFileUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int playlistIndex;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop playback
                if (isPlaylistActive()) {
                    intent = new Intent("syvito.swahiliradio.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // See if the playlist has a valid current index
                if (playlist != null) {
                    playlistIndex = playlist.getCurrentIndex();
                    if (playlistIndex != -1) {
                        showTrack(playlistIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                // isPlaylistActive guarantees audioService is not null before seekTo.
                if (isPlaylistActive()) {
                    // Seek to first position
                    audioService.seekTo(0);

                    // Reset saved position of the playlist's item in cache
                    if (audioCacheService != null && playlist != null) {
                        // The saved position is reset for the list's current item, not the shown
                        // track. The seek bar is reset only when the shown track is the one
                        // playing.
                        AudioItem firstItem = playlist.getCurrentItem();
                        if (firstItem != null) {
                            audioCacheService.setProgress(firstItem.uri, 0);
                        }
                    }
                    // Reset progress bar if present
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case R.id.download:
                // Without a bound cache service, the request goes through startService with the
                // same URL and AUTOPLAY false, so the download still starts.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                } else {
                    // Let the cache service download the file
                    final Intent downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    // Let the cache service delete the file
                    final Intent downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                // Pass cancel request to the cache service
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.share:
                // The share text starts as the activity title. When a playlist exists, text is
                // replaced by shareText, which stays empty if the shown track has no item.
                String shareText = "";
                String text = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Get display components
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String dateString = currentItem.pubDate;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (dateString != null && dateString.length() > 0);
                        // Build share string
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details += artist;
                                if (hasAlbum) {
                                    details += ", " + album;
                                }
                                if (hasDate) {
                                    // An unparsable date is skipped; the parentheses still close
                                    // around the artist or album.
                                    Date pubDate = DateParser.parse(dateString);
                                    if (pubDate != null) {
                                        details = details + ", " +
                                                DateUtils.formatDateTime(this, pubDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details += album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(dateString);
                                    if (pubDate != null) {
                                        details = details + ", " +
                                                DateUtils.formatDateTime(this, pubDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(dateString);
                                if (pubDate != null) {
                                    details += DateUtils.formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + currentItem.uri;
                    }
                    text = shareText;
                }
                // The text is shared through ACTION_SEND with the listening_to format, so any app
                // that accepts plain text can receive it.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, text));
                startActivity(intent);
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The header is set even when the cache service or playlist is missing; the menu then has
        // a title and no items.
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // Items that are not downloadable, or are already cached, get only play, pause and stop.
        // Download items appear only for uncached downloadable files.
        if (item == null || !item.isDownloadable() || audioCacheService.isCached(getCurrentFileUrl())) {
            // STREAM ONLY ----------------------------------------------------------
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextItem(menu, CONTEXT_MENU_ID_DEFAULT,
                            R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextItem(menu, CONTEXT_MENU_ID_DEFAULT,
                            R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextItem(menu, CONTEXT_MENU_ID_PAUSE,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, CONTEXT_MENU_ID_STOP,
                            R.string.audio_context_menu_stop);
                }
            }
        } else {
            // STREAM or DOWNLOAD with STREAM ---------------------------------------
            // Add Downloading items
            if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
                addContextItem(menu, CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY,
                        R.string.audio_context_menu_download_and_play);
                addContextItem(menu, CONTEXT_MENU_ID_DOWNLOAD,
                        R.string.audio_context_menu_download);
            }
            // Add Cancel Download item
            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addContextItem(menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD,
                        R.string.audio_context_menu_cancel_download);
            }
            // Add Streaming item depending on the cache state:
            CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
            boolean streamable = true;
            if (audioCacheService != null) {
                final String fileName = getCurrentFileUrl();
                cacheState = audioCacheService.getItemStatus(fileName);
                if (cacheState == CacheItem.CacheState.STREAMING ||
                        cacheState == CacheItem.CacheState.DOWNLOADING ||
                        cacheState == CacheItem.CacheState.DOWNLOADED ||
                        cacheState == CacheItem.CacheState.PLAYING ||
                        cacheState == CacheItem.CacheState.PAUSED) {
                    streamable = false;
                }
            }
            if (streamable) {
                addContextItem(menu, CONTEXT_MENU_ID_PLAY,
                        R.string.audio_context_menu_stream);
            }
            // Add Pause item (when playing)
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addContextItem(menu, CONTEXT_MENU_ID_PAUSE,
                        R.string.audio_context_menu_pause);
            }
            // Add Stop item (when playing or paused)
            if (isCurrentTrackPlaying() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                addContextItem(menu, CONTEXT_MENU_ID_STOP,
                        R.string.audio_context_menu_stop);
            }
        }
        // Add Go to start item
        if (seekBar != null && seekBar.getProgress() > 0) {
            addContextItem(menu, CONTEXT_MENU_ID_REWIND,
                    R.string.audio_context_menu_rewind);
        }
        // Add Delete item (when downloaded)
        if (audioCacheService.isCached(getCurrentFileUrl())) {
            addContextItem(menu, CONTEXT_MENU_ID_DELETE,
                    R.string.audio_context_menu_delete);
        }
    }

    /**
     * Add a context menu item
     *
     * @param menu    the context menu
     * @param itemId  the itemId / action id
     * @param titleId the name resource id
     */
    private static void addContextItem(ContextMenu menu, int itemId, int titleId) {
        // The id check prevents duplicates when the same action is added by two branches.
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem currentItem = null;
        Intent intent;
        switch (item.getItemId()) {
            case CONTEXT_MENU_ID_PAUSE:
                // Pause playback
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_MENU_ID_STOP:
                // Stop playback
                if (isPlaylistActive()) {
                    intent = new Intent("syvito.swahiliradio.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_ID_REWIND:
                if (isPlaylistActive()) {

                    // Seek to first position
                    audioService.seekTo(0);

                    // Reset saved position of the playlist's item in cache
                    if (audioCacheService != null && playlist != null) {
                        AudioItem firstItem = playlist.getCurrentItem();
                        if (firstItem != null) {
                            audioCacheService.setProgress(firstItem.uri, 0);
                        }
                    }
                    // Reset progress bar if present
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_ID_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    // Let the cache service delete the file
                    final Intent downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());
                    startService(downloadIntent);
                }
                return true;
            case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case CONTEXT_MENU_ID_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                } else {
                    // Let the cache service download the file
                    intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Streaming here ignores the play-mode preference and forces PlayerType.STREAM, while
            // the default item uses the stored playMode.
            case CONTEXT_MENU_ID_PLAY:
                // Stream the track
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast10096");
                return true;
            case CONTEXT_MENU_ID_DEFAULT:
                playTrack(playMode);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast10096");
                return true;
            case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Create callback pending intent
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent =
                                Podcast10096.buildPendingIntent(Podcast10096_Episode.this,
                                        playlist, trackIndex, currentItem.title, requestCode);
                        // The bound path passes autoplay as true together with the callback. The
                        // unbound path sends the same autoplay flag and pending intent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true,
                                    autoPlayIntent);
                        } else {
                            // Let the cache service download and then play the file
                            intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("syvito.swahiliradio.extra.FROM_URI",
                                    getCurrentFileUrl());
                            intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
                            intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast10096");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    // endregion

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Handle ImageButton click event for the play button
     */
    final class PlayClickListener implements View.OnClickListener {
        /**
         * The constructor is private, so only this activity creates the shared listener instances.
         */
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            // Start playing
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast10096");
        }
    }

    /**
     * Handle ImageButton click event for the pause button
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            // Pause playback
            pausePlayback();
        }
    }

    /*
     * BroadcastReceiver for AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
                String playStateName = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
                int playerType = intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                // The broadcast is acted on only when it comes from player type 2, this screen has
                // a playlist, the service item is present, the playlist's current index equals the
                // shown track and the service item is the playlist's current item. Any mismatch
                // means the state belongs to another screen or track, so the controls fall back to
                // the idle look instead of mirroring that state.
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("syvito.swahiliradio.extra.CURRENT_ITEM");
                if (playerType != 2 ||
                        playlist == null || currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updateControlButtons(false);
                    stopBlinking();
                } else {
                    // Handle state changes
                    handlePlaybackState(AudioService.PlaybackState.valueOf(playStateName));
                    if (AudioService.PlaybackState.valueOf(playStateName) ==
                            AudioService.PlaybackState.Playing) {
                        // Update data for when user asks for goto current track
                        updateGotoItem();
                    }
                }
            } else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("syvito.swahiliradio.extra.FILE");
                // isCurrentFile compares against the shown track's URL, so positions from other
                // files are ignored. The position is also saved in the cache so it survives
                // leaving the screen.
                if (isCurrentFile(fileName)) {
                    // Update play time based on file name and seek position
                    int seekPosition = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    // Cache position
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text is not shown on this screen
            } else if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)) {
                int currentIndex = intent.getIntExtra("syvito.swahiliradio.extra.TRACK_INDEX", -1);
                // The service moved to another track; the screen follows it only when the service
                // plays this screen's playlist, and unless the index already matches. An index of
                // -1 is ignored by showTrack.
                if (isPlaylistActive() && currentIndex != trackIndex) {
                    showTrack(currentIndex);
                }
            } else if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
                // Display error
                if (audioService != null) {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /*
     * BroadcastReceiver for file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("syvito.swahiliradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Show download progress
                String fileName = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                // Every downloader and cache branch matches on the shown track's URL. An empty
                // URL, which getCurrentFileUrl returns without a track, never matches.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("syvito.swahiliradio.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("syvito.swahiliradio.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y" and the bar advances. An
                    // unknown total (0 or less) shows only bytes so far and leaves the bar
                    // unchanged.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts are converted to progress units before use, because
                        // ProgressBar takes int values and long byte totals may not fit.
                        setDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
                                TimeFormatter.toProgressValue(totalBytes));
                    } else {
                        setStatusText(TimeFormatter.formatDownloadSize(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("syvito.swahiliradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // If related to this file, show cancelled status.
                String fileName = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("syvito.swahiliradio.FileDownloader.broadcast.ERROR".equals(action)) {
                // If related to this file, show status.
                String fileName = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    // Show error message if any
                    String errorMessage = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                    // A message from the sender is shown inside error_message; an empty or missing
                    // message falls back to the generic ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }

    }

    /*
     * BroadcastReceiver for AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("syvito.swahiliradio.AudioCache.broadcast.LOADED".equals(action)) {
                // Update the menu if the loaded file is one of this activity's caches
                String fileName = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast10096_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // If related to this file, update the menu
                String fileName = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "syvito.swahiliradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // If related to this file, show status and hide progress
                String fileName = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheItem.CacheState.DOWNLOADED);
                    // The DOWNLOADED state is also written back to the cache service, together
                    // with the audio service position when the audio service is bound.
                    updateItemStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.DELETED".equals(action)) {
                // If related to this file, show status
                String fileName = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    // Reset status after timeout
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // When played during 'deleted' display, restore 'playing' status
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showStatus(audioCacheService.getItemStatus(getCurrentFileUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    showStatus(audioCacheService.getItemStatus(getCurrentFileUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast10096_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.CANCELLED".equals(action)) {
                // If related to this file, show cancelled status
                String fileName = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.ERROR".equals(action)) {
                // If related to this file, show status
                String fileName = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    // Show error message if any
                    String errorMessage = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // If related to this file, show status
                String fileName = intent.getStringExtra("syvito.swahiliradio.extra.FILE");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFileUrl())) {
                    String cacheStatus = intent.getStringExtra("syvito.swahiliradio.extra.STATUS");
                    if (cacheStatus != null) {
                        // valueOf throws for a status string that is not a CacheState name; only a
                        // null status is filtered out above.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(cacheStatus);
                        showStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Apply the knowledge of the cache and the audio service to determine and
     * apply the state that should be shown.
     */
    private void syncWithService() {
        // Without a bound audio service the status set by refreshCacheState stays in place.
        if (audioService == null) {
            return;
        }
        // Change to show current playmode
        updateControlButtons(audioService.isPlaying());
        // Use service to set button state
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            // resolveCacheState keeps a real cache state such as STREAMING or DOWNLOADED and uses
            // PLAYING only when the cache reports NONE.
            showStatus(
                    resolveCacheState(
                            getCurrentFileUrl(),
                            CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            showStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            showStatus(
                    resolveCacheState(
                            getCurrentFileUrl(),
                            CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            // Preparing changes the status only for downloadable, uncached items ("buffering").
            // Otherwise the previous status stays.
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                            // Downloadable but not cached: playing while buffering.
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle the playback state of the music service
     *
     * @param state the audio service state
     */
    private void handlePlaybackState(AudioService.PlaybackState state) {
        // Control button state
        updateControlButtons(state == AudioService.PlaybackState.Playing);
        // Resolve cache state to show
        CacheItem.CacheState cacheState;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            cacheState = resolveCacheState(
                            getCurrentFileUrl(),
                            CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            cacheState = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            cacheState = resolveCacheState(
                    getCurrentFileUrl(),
                    CacheItem.CacheState.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                            // Downloadable but not cached: playing while buffering.
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
            // Skip show new status
            return;
        } else {
            // Skip show new status
            return;
        }
        showStatus(cacheState);
    }

    /**
     * Returns true if the cache service is available and the file is not queued, downloading,
     * downloaded or playing
     *
     * @param fileUrl the URL of the file to check
     * @return true if the file can be downloaded
     */
    private boolean canDownload(String fileUrl) {
        // Without a cache service nothing can be downloaded. QUEUED, DOWNLOADING, DOWNLOADED and
        // PLAYING block a new download, while PAUSED, STREAMING, errors and NONE allow one.
        boolean result = true;
        if (audioCacheService == null) {
            result = false;
        } else {
            CacheItem.CacheState state = audioCacheService.getItemStatus(fileUrl);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING ||
                    state == CacheItem.CacheState.DOWNLOADED ||
                    state == CacheItem.CacheState.PLAYING) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Fill UI fields with details for the specified track index
     *
     * @param index the index in the current playlist of the episode
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }
        // Show items
        AudioItem currentItem;
        currentItem = playlist.getItem(index);
        // An index without an item, including -1 or one past the end, leaves the whole screen and
        // trackIndex unchanged.
        if (currentItem == null) {
            return;
        }
        // Update to show the current track
        this.trackIndex = index;
        // Get displayed properties
        String title = currentItem.title;
        String description = currentItem.description;
        String dateString = currentItem.pubDate;
        if (dateString != null && dateString.length() > 0) {
            Date pubDate = DateParser.parse(dateString);
            Date todayDate = new Date();
            if (pubDate != null) {
                // The publication date is shown relative to now at minute resolution, for example
                // "5 min. ago" or "3 days ago". An unparsable date is shown as its raw string.
                CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                        todayDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                dateString = relativeDate.toString();
            }
        }
        // Show track details
        TextView textView;
        textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The counter is 1-based: trackIndex 0 in a playlist of 12 shows as "1 of 12".
            String trackCounter = getString(R.string.x_of_y,
                    trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackCounter);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
            if (textView != null) {
                textView.setText(dateString);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description text; an empty string is shown as it is.
            textView.setText(description == null ?
                    getString(R.string.no_description) : description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artistName = "";
        if (artistName.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistName);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        // Show current state
        refreshCacheState(currentItem.uri);
        // If the file is not downloading, remove progress bar
        if (getCacheState(currentItem.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        if (currentItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(currentItem.duration));
            if (getSeekBar() != null) {
                // Duration is stored in seconds and the bar works in milliseconds: 95 s gives a
                // maximum of 95000, matching the millisecond positions from the service.
                seekBar.setMax(currentItem.duration * 1000);
            }
        }
        // Set seekBar progress
        restoreSeekProgress(currentItem.uri);
        // Update playlist data for when user asks for goto current track
        updateGotoItem();
        // Update download menu items
        updateMenuItems();
        // Apply the knowledge of the cache and the audio service to determine and
        // apply the state that should be shown.
        syncWithService();
        // Log the shown track
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast (" + AppTheme.getAppName(
                this, contextId) + ")", "Show Track", title);
    }

    private boolean isCurrentFile(final String fileName) {
        // Null or empty names never match, so broadcasts without a file are ignored even when no
        // track is shown.
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl());
    }

    /**
     * Get the content URI of the currently active file
     *
     * @return a String with the URI
     */
    private String getCurrentFileUrl() {
        // With no playlist or no item, an empty string is returned, never null.
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                result = item.uri;
            }
        }
        return result;
    }

    /**
     * Returns the cache state of the item.
     *
     * @param fileUrl the URL of the file to query
     * @return the cache state of the item, NONE without cache service
     */
    private CacheItem.CacheState getCacheState(String fileUrl) {
        if (audioCacheService != null) {
            return audioCacheService.getItemStatus(fileUrl);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Show the cache state of the file
     *
     * @param fileUrl the URL of the file
     */
    private void refreshCacheState(String fileUrl) {
        if (audioCacheService != null) {
            showStatus(audioCacheService.getItemStatus(fileUrl));
        }
    }

    /**
     * Resolve cache by file URL
     *
     * @param fileUrl  the URL of the file to resolve
     * @param fallback the state to use when the file is not downloadable or not in the cache
     */
    private CacheItem.CacheState resolveCacheState(
            String fileUrl, CacheItem.CacheState fallback) {
        CacheItem.CacheState cacheState;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getItemStatus(fileUrl);
        } else {
            cacheState = CacheItem.CacheState.NONE;
        }
        // NONE means the cache knows nothing of the file, so the playback-based fallback is used.
        // Any other cache state is kept.
        if (cacheState == CacheItem.CacheState.NONE) {
            // No cached or downloadable item
            cacheState = fallback;
        }
        return cacheState;
    }

    /**
     * Update goto current track item
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            boolean canBeVisible = (audioService != null && trackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack());
            // The menu is rebuilt only on a real change, so repeated Playing broadcasts do not
            // rebuild the menu each time.
            if (wasVisible != canBeVisible) {
                gotoTrackItem.setVisible(canBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns true if the current playlist is the playlist of the AudioService
     *
     * @return true if the current playlist is active
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Returns true if the shown track is the playlist's current track
     *
     * @return true if the shown track is the playlist's current track
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Returns true if the current track is active in the AudioService
     *
     * @return true if the current track is active in the AudioService
     */
    private boolean isCurrentTrackPlaying() {
        // All three must hold: the service is bound, the playlists match, and the service's index
        // equals the shown one.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    /**
     * Returns true if the item is being downloaded
     *
     * @param fileUrl the name of the file to check
     * @return true if the item is being downloaded, false otherwise
     */
    private boolean isDownloading(String fileUrl) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getItemStatus(fileUrl) ==
                CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Returns true if the item is being downloaded or is in queue
     *
     * @param fileUrl the name of the file to check
     * @return true if the item is being downloaded or is in queue, false otherwise
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getItemStatus(fileUrl);
        return (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING);
    }

    private void restoreSeekProgress(final String fileName) {
        if (audioCacheService != null) {
            // Only positive saved positions are applied; 0 leaves the bar where it is.
            int currentProgress = audioCacheService.getProgress(fileName);
            if (currentProgress > 0 && getSeekBar() != null) {
                seekBar.setProgress(currentProgress);
                setCurrentTimeText(TimeFormatter.format(currentProgress));
            }
        }
    }

    /**
     * Pause playback
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
            // The cache item is marked PAUSED before the pause request is sent, so the status is
            // correct before the service broadcasts its own state.
            if (audioCacheService != null) {
                audioCacheService.setItemStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            startService(
                    new Intent("syvito.swahiliradio.audio.action.PAUSE", null,
                            getApplicationContext(),
                            AudioService.class)
            );
        }
    }

    /**
     * Play playList from trackIndex using the specified playerType
     *
     * @param playerType the type of player (STREAM, DOWNLOAD)
     */
    private void playTrack(PlayerType playerType) {
        // Invalid indexes stop here before the service is handed the playlist.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // Handing the playlist over before the PLAY intent means the service uses this playlist
        // and track index. setAutoPlay(true) starts sound as soon as the media is prepared.
        if (audioService != null) {
            // Set the playlist active within the audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            // Always auto play
            audioService.setAutoPlay(true);
        }
        Intent intent;
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        // Local or asset items go straight to the service. The bar position is sent as
        // SEEK_TO and saved, so playback resumes where the bar shows.
        if (item.isLocal() || item.isAsset()) {
            intent = new Intent("syvito.swahiliradio.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
            // Add position to restore playback position if available
            int progress = getSeekProgress();
            intent.putExtra("syvito.swahiliradio.extra.SEEK_TO", progress);
            // Store seek progress for the item
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, progress);
            }
            showStatus(CacheItem.CacheState.PLAYING);
            startAndBindAudio(intent);
        } else if (!item.isLiveStream() && item.isDownloadable()) {
            // Downloadable items need the cache service to decide between cached playback,
            // download or stream, so without it the user sees an error and nothing plays.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            // Check if we play the downloaded file or stream
            boolean offline = audioCacheService.isCached(item.uri);
            if (offline) {
                // File to be played in the service is available in the cache
                intent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
                // Add position to restore playback position if available
                int progress = getSeekProgress();
                intent.putExtra("syvito.swahiliradio.extra.SEEK_TO", progress);
                // Store play position for current item in cache
                audioCacheService.setProgress(item.uri, progress);
                // A cached file shows STREAMING when the service is still streaming this same
                // file; otherwise PLAYING.
                if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                    showStatus(CacheItem.CacheState.STREAMING);
                } else {
                    showStatus(CacheItem.CacheState.PLAYING);
                }
                startAndBindAudio(intent);
            } else if (playerType != PlayerType.STREAM) {
                if (!canDownload(item.uri)) {
                    return;
                }
                // Enqueue file for download and autoplay.
                String fromUrl = item.uri;
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                if (NetworkPolicy.isCacheAllowed()) {
                    // Save progress
                    audioCacheService.setProgress(item.uri, getSeekProgress());
                    if (!audioCacheService.downloadFile(fromUrl, true)) {
                        // Failed to start download
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // No external storage
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            } else {
                // Stream the file
                intent = new Intent("syvito.swahiliradio.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
                // Add position to restore playback position if available
                int progress = getSeekProgress();
                intent.putExtra("syvito.swahiliradio.extra.SEEK_TO", progress);
                // Store play position for current item in cache
                audioCacheService.setProgress(item.uri, progress);
                // When streaming is chosen but the service already plays this file from cache,
                // PLAYING is shown instead of STREAMING.
                if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                    showStatus(CacheItem.CacheState.PLAYING);
                } else {
                    showStatus(CacheItem.CacheState.STREAMING);
                }
                startAndBindAudio(intent);
            }
        }
    }

    /**
     * Return current seekbar progress if present, 0 otherwise.
     *
     * @return the current progress of the seekBar or 0 if not available
     */
    private int getSeekProgress() {
        // With no seek bar the position is 0, so playback starts from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Start the audio service with the given intent and bind to it if not bound yet.
     *
     * @param startIntent the intent to start the audio service with
     */
    private void startAndBindAudio(Intent startIntent) {
        startService(startIntent);
        // The service is always started, so it keeps playing after unbinding. Binding is requested
        // only when not bound; when already bound, the seek bar is refreshed right away.
        if (!serviceBound) {
            // Signal that we already requested binding
            audioBindRequested = true;
            // Bind to AudioService
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Update the visibility of the download menu items.
     */
    private void updateMenuItems() {
        boolean visibilityChanged = false;
        if (audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isCached(fileUrl)) {
                downloadable = true;
            }
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean canBeVisible = downloadable && canDownload(fileUrl);
                if (wasVisible != canBeVisible) {
                    downloadItem.setVisible(canBeVisible);
                    visibilityChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Cancel here appears only while DOWNLOADING, not while QUEUED.
                boolean canBeVisible = downloadable && isDownloading(fileUrl);
                if (wasVisible != canBeVisible) {
                    cancelDownloadItem.setVisible(canBeVisible);
                    visibilityChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean canBeVisible = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUrl());
                if (wasVisible != canBeVisible) {
                    deleteItem.setVisible(canBeVisible);
                    visibilityChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                visibilityChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                visibilityChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                visibilityChanged = true;
            }
        }
        // The options menu is invalidated once per call, and only if some visibility changed.
        if (visibilityChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Start blinking the current time text
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stop blinking and leave the current time text visible
     */
    private void stopBlinking() {
        // Stopping also forces the text visible, so blinking never ends on the hidden phase.
        // Nothing happens until the time text view has been found.
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show/hide controls based on audio service's play state
     *
     * @param isPlaying flag to indicate the playlist is playing
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // A tap on the button area toggles: pause while playing, play otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reset the seek bar and the current time text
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

    /**
     * Set up the seek bar from the audio service or from the cached progress
     */
    private void updateSeekBar() {
        // Setup seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Make sure that we get the progress from the same track from the same playlist
            boolean audioServiceRunning = ((playlist != null &&
                    playlist.matches(audioService.getPlaylist())) &&
                    audioService.trackIndex == trackIndex) ? true : false;
            // Live duration and position are used only once the service is prepared and on this
            // exact track. Otherwise the saved cache position is shown.
            if (audioService.hasTrack() && audioServiceRunning) {
                // Use audio service's duration and seek position
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // Determine total play time
                final int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
                // Start reposting to see progress
                if (audioService.isPlaying()) {
                    // Progress polling starts only while playing; progressRunnable then re-posts
                    // itself every second.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Use cache information
                AudioItem item =
                        (playlist != null ? playlist.getItem(trackIndex) : null);
                if (audioCacheService != null && item != null) {
                    int currentProgress = audioCacheService.getProgress(item.uri);
                    if (currentProgress > 0) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTimeText(TimeFormatter.format(currentProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Add change listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. Programmatic setProgress calls from broadcasts
                    // and polling report fromUser false and do not loop back into seekTo.
                    if (fromUser && audioService != null) {
                        boolean audioServiceRunning = ((playlist != null &&
                                playlist.matches(audioService.getPlaylist())) &&
                                audioService.trackIndex == trackIndex) ? true : false;
                        // Inform audio service to change position when it is running
                        if (audioServiceRunning) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                        // Store play position for current item in cache
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            // Show pause button only while this track is playing
            updateControlButtons(audioService.isPlaying() && audioServiceRunning);
        }
    }

    /**
     * Set text field to indicated total play time
     *
     * @param string the text to set
     */
    private void setTotalTimeText(String string) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(string);
        }
    }

    /**
     * Set text field to indicate current progress
     *
     * @param currentTime the text to set
     */
    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(currentTime);
        }
    }

    /**
     * Show/Hide download progress
     *
     * @param progress         the current progress (hidden if current progress reaches max)
     * @param maxProgress      the maximum progress
     */
    private void setDownloadProgress(int progress, int maxProgress) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(maxProgress);
            downloadProgress.setProgress(progress);
            // The bar hides itself once progress reaches the maximum, for example 100 of 100.
            downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hide the download progress bar
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Update the AudioCacheService item state, with the current play position when known.
     *
     * @param fileName the name of the file whose state to report
     * @param state    the state to report
     */
    private void updateItemStatus(String fileName, CacheItem.CacheState state) {
        if (fileName == null || audioCacheService == null || playlist == null) {
            return;
        }
        int progress = -1;
        if (audioService != null) {
            progress = audioService.getPosition();
        }
        // A position of -1 marks no bound audio service, and then only the state is updated. Any
        // other value, including 0, is saved with the state.
        if (progress != -1) {
            audioCacheService.updateItem(fileName, progress, state);
        } else {
            audioCacheService.setItemStatus(fileName, state);
        }
    }

    /**
     * Set text under the controls
     *
     * @param statusText the text to set
     */
    private void setStatusText(String statusText) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(statusText);
        }
    }

    /**
     * Set text under the controls to indicate item playing status
     *
     * @param cacheState the new state
     */
    private void showStatus(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line; every other state shows its label.
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

}
