/*
 * Drives a podcast episode list screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and forwards play, pause, download and ringtone requests to
 * AudioService, AudioCacheService and SetRingtoneService, either as Intents or as direct calls on
 * the bound services. onStart binds both services and registers four local broadcast receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the service fields can be null
 * or stale between those calls and most methods check for that. Loading and expanding the playlist
 * happens in Podcast10095_PlaylistManager, which hands the result back through its static current
 * playlist plus a broadcast handled by PlaylistManagerReceiver. CacheRefreshTask reconciles every
 * track's cache state with the files on disk and with the player, and a pair of managed dialogs
 * fetches and then shows a track's details.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast10095 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
    ActivityCallbacks.ActivityResultCallback, ActivityCallbacks.ActivityCallbackListener {

    // Context menu groups
    private static final int CM_GROUP_RINGTONE = 1;
    private static final int CM_GROUP_NOTIFICATION = 2;
    private static final int CM_GROUP_ALARM = 3;
    private static final int CM_GROUP_SHARE = 4;
    private static final int CM_GROUP_TRACK_INFO = 6;
    /**
     * Group ids for context menu entries. Each entry's item id is the playlist position it acts
     * on, so onContextItemSelected dispatches on the group id and reads the track index back from
     * the item id.
     */
    private static final int CM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_GROUP_DOWNLOAD = 12;
    private static final int CM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CM_GROUP_STREAM = 14;
    private static final int CM_GROUP_PLAY = 15;
    private static final int CM_GROUP_PAUSE = 16;
    private static final int CM_GROUP_STOP = 17;
    private static final int CM_GROUP_REWIND = 18;
    private static final int CM_GROUP_DELETE = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO is an indeterminate spinner shown
     * while a TrackInfoTask runs; when the task finishes it is removed and DIALOG_TRACK_INFO is
     * shown with the collected fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone save that was waiting for that grant.
     */
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

    /**
     * Static, so the value is shared by every instance of this screen; when false,
     * onCreateContextMenu leaves out both download entries but still offers cancel and stream.
     */
    private static boolean downloadMenuEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate, before onStart registers the receivers on it; the receivers here are
     * registered and unregistered only through this process-local manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. onServiceConnected may replace it with the service's own
     * instance when the two match, and from then on both share the current index and playback
     * state.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheNotifier cacheNotifier;

    private TextView timeCurrentText;
    private TextView trackTitleText;
    private SeekBar seekBar;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * setupAdapter and onServiceConnected first sees both a playlist and the service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, the first track is played once a playlist and the service are both available; it
     * is cleared in the same places as autoPlayTrack.
     */
    private boolean playFirstPending;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int positionA = -536870913;
    private int positionB = -536870913;

    /**
     * audioServiceBound turns true only in onServiceConnected, while audioBindRequested is set as
     * soon as bindService is called, so onStart does not issue a second bind while the first is
     * pending. onStop resets both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same pairing as the audio flags, for AudioCacheService: requested when bindService is
     * called, bound when the connection arrives, both reset in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * The refresh action item kept from onCreateOptionsMenu so the progress spinner can be
     * attached to it; null before the menu is built or when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * showRefreshProgress records a spinner request made before refreshMenuItem existed;
     * needRefreshAction decides whether the refresh item stays in the menu; playlistExpandable
     * marks a playlist built by the manager from resource arrays and kept in a file. All three are
     * written to and read back from the saved instance state.
     */
    private boolean showRefreshProgress;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean retainingInstance;

    private CacheRefreshTask cacheRefreshTask;

    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    // Ringtone type and playlist index waiting for a permission
    private int pendingRingtoneType = -1;
    /**
     * Both are -1 when no save is waiting. They outlive the trip to the write-settings screen or
     * the permission prompt and are reset once the save runs, is refused or the dialog is
     * cancelled.
     */
    private int pendingRingtoneIndex = -1;

    // View inside track info dialog
    private View trackInfoView;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean showShareContext = false;
    private String statusText;

    private int activityIndex = -1;
    private int toolbarColor;
    private boolean showShareOption = false;
    private int displayRotation = -1;

    // Track Info
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. fillTrackInfo sets the fields, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog copies them into trackInfoView;
     * trackInfoItem is the item whose details are being fetched and infoTask is the running fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Compared with an item URI by isNewHtml to decide whether a live item's details are fetched
     * again. Being volatile, a write on one thread is visible to reads on another.
     */
    volatile String lastHtml;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onCreate requests the playlist with a 0 maximum age when it was
     * restored as true.
     */
    boolean showingTrackInfo;

    // Blinking Current Time
    private boolean timeVisible = false;
    /**
     * Created with the activity object, so it posts to the looper of the thread that built the
     * activity; the track info code uses it to swap dialogs after the current callback has
     * returned.
     */
    private final Handler handler = new Handler();

    // Service Bindings
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // The binder carries a reference to the service, unwrapped here. If the service already
        // holds a non-empty playlist matching this screen's, the screen adopts the service's
        // instance so both see one current index and state; if the service has no tracks it is
        // given this screen's playlist. A non-empty service playlist that does not match is left
        // alone. A cache refresh then runs and any pending auto-play request is served, an
        // explicit track taking priority over playFirstPending.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute(new Void[0]);
                }
                // Example: launched with AutoPlayTrack 4 and the playlist already built, index 4
                // plays here and both auto-play flags are cleared, so setupAdapter will not start
                // it a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track's visibility reflects the service
            // state now known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null, so code that only checks for null may still call into it.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        // Selects the shared cache file and merges this screen's own cache file into it, turns
        // auto-play on again when the service is already on this playlist, and hands the service
        // to the adapter so rows can show download state. A cache refresh then reconciles each
        // item with the files on disk.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast10095_cache.dat");
            if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheNotifier(audioCacheService);
            }
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter's reference is dropped so rows stop querying a service that is gone;
            // audioCacheService itself is nulled only in onStop.
            cacheServiceBound = false;
            cacheNotifier = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheNotifier(null);
            }
        }
    };

    // Current Time Blinker
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each run applies the current timeVisible value and then flips it, so successive runs
        // alternate the current-time label between shown and hidden.
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Update Progress Bar
    private Runnable progressUpdater = new Runnable() {

        // Copies the service's position into the seek bar and the time label, showing 0:00 when
        // the service reports -1, and reposts itself one second later only while the service is
        // playing, so the loop stops by itself once playback pauses or stops.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentText == null) {
                            // The label is found lazily, so the updater still works when it runs
                            // before the view was looked up elsewhere.
                            timeCurrentText = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentText != null) {
                            timeCurrentText.setText(TimeFormatter.format(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentText == null) {
                            timeCurrentText = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentText != null) {
                            timeCurrentText.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Wraps a play intent so another component can start AudioService later; the download-and-play
     * menu entry passes it to AudioCacheService with the download. Callers supply a fresh request
     * code, since PendingIntents that differ only in extras are treated as the same one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
            int newIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, newIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when a playlist is given, the manager's package prefix and, when non-empty, a title. It
     * also nests a pending LOAD intent for Podcast10095_playlist.json, so whoever receives the
     * play intent can have the playlist reloaded from that file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int newIndex, String title) {
        Intent intent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", newIndex);
        intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast10095_PlaylistManager.getPackagePrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("syvito.swahiliradio.extra.TITLE", title);
        }
        Intent loadIntent = Podcast10095_PlaylistManager.buildLoadIntent(context, "Podcast10095_playlist.json");
        intent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Override to do stuff when we click on a track in the list
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored. The episode screen gets
        // the playlist through the manager's static current playlist, which is set before launch,
        // and the tapped index as TRACK_INDEX; the launch intent is handed to the interstitial ad
        // flow through ServiceStarter.
        if (position < 0) {
            return;
        }
        Intent readIntent = new Intent(this, Podcast10095_Episode.class);
        readIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        readIntent.putExtra("TRACK_INDEX", position);
        Podcast10095_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ServiceStarter(this, readIntent));
    }

    /**
     * Override to build the context menu for a track
     *
     * @param menu the menu
     * @param position the menu position
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Without a cache service only the share entry can appear. A remote, downloadable item
        // that is not cached gets download, cancel and stream entries based on its cache state
        // plus transport entries; any other item gets play, pause, stop, rewind and delete entries
        // driven by the playlist's playback state. Example: an uncached item in state STREAMING
        // gets Download but not Download and Play, and no Stream entry, because needsStream
        // excludes STREAMING.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.isLocal()
                    && !audioCacheService.isCached(audioItem.uri)) {
                if (downloadMenuEnabled) {
                    if (needsDownload(audioItem.uri)) {
                        if (audioCacheService.getItemStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CM_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CM_GROUP_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                if (needsCancelDownload(audioItem.uri)) {
                    menu.add(CM_GROUP_CANCEL_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                if (needsStream(audioItem.uri)) {
                    menu.add(CM_GROUP_STREAM, position, 0,
                            R.string.audio_context_menu_stream);
                }
                // Pause and stop act on the service's current track, so they appear only when the
                // service is on this playlist and the row is its current index.
                boolean isCurrentItem = (audioService != null)
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (isCurrentItem && audioService.isPlaying()) {
                    menu.add(CM_GROUP_PAUSE, position, 0,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CM_GROUP_STOP, position, 0,
                            R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(CM_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(CM_GROUP_REWIND, position, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentItem = (audioService != null)
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                // This branch reads the playlist's own playbackState, which tracks the service
                // because the service's instance is adopted on connection and
                // syncPlaylistWithService copies the state onto a newly loaded list.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if (!isCurrentItem || (playbackState != AudioService.PlaybackState.Playing)) {
                    menu.add(CM_GROUP_PLAY, position, 0,
                            R.string.audio_context_menu_play);
                }
                if (isCurrentItem) {
                    if ((playbackState == AudioService.PlaybackState.Playing)
                            || (playbackState == AudioService.PlaybackState.Preparing)) {
                        menu.add(CM_GROUP_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(CM_GROUP_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(CM_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(CM_GROUP_REWIND, position, 0,
                            R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for items whose audio is in the cache.
                if ((audioItem != null) && audioCacheService.isCached(audioItem.uri)) {
                    menu.add(CM_GROUP_DELETE, position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        if (showShareContext) {
            menu.add(CM_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Set ringtone including user approval of adjusting write permissions if needed.
     *
     * @param positionId The position of the ringtone item to set
     * @param ringtoneType The type of ringtone
     */
    private void setRingtone(int positionId, int ringtoneType) {
        // Two permissions are needed in turn: WRITE_SETTINGS, checked by canWriteSettings, then
        // external storage in startRingtoneSave. ringtoneType here is 1, 2 or 3, not a
        // RingtoneManager constant.
        if (canWriteSettings()) {
            startRingtoneSave(ringtoneType, positionId);
        } else {
            // If Write Settings permission is needed, display a dialog to start the permission
            requestWriteSettingsPermission(ringtoneType, positionId);
        }
    }

    /**
     * Display dialog to request the Write Settings permission.
     *
     * @param ringtoneType The type of ringtone
     * @param positionId The position of the ringtone item to set
     */
    private void requestWriteSettingsPermission(int ringtoneType, int positionId) {
        // The request is stored first so onActivityResult can resume it when the system settings
        // screen returns. OK opens this package's write-settings page with
        // REQUEST_SYSTEM_WRITE_SETTINGS, while Cancel and dismissing the dialog both clear the
        // pending request; one listener serves both buttons, hence the switch on the button id.
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = positionId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:syvito.swahiliradio"));
                                startActivityForResult(settingsIntent, REQUEST_SYSTEM_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    /**
     * Save the ringtone, asking for the Write Storage permission first if needed
     *
     * @param ringtoneType The type of ringtone (1 ringtone, 2 notification, 3 alarm)
     * @param positionId The position of the ringtone item to set
     */
    private void startRingtoneSave(int ringtoneType, int positionId) {
        // Records the request, then asks for the storage permission when it is missing, showing an
        // explanation dialog first if Android recommends one. The permission request code is the
        // ringtone type itself, so onRequestPermissionsResult maps 1, 2 and 3 to TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM. With permission already granted the save runs at once;
        // an unknown type saves nothing, and the pending values are cleared either way.
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = positionId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast10095.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    ringtoneType);
            return;
        }
        switch (ringtoneType) {
            case 1:
                saveAsRingtone(positionId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                saveAsRingtone(positionId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                saveAsRingtone(positionId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    // Shuffle mode is not supported, but return something anyway
    private Playlist.ShuffleMode getShuffleMode() {
        // The value returned here is SEQUENTIAL; expandPlaylist, onCreate and
        // PlaylistManagerReceiver copy it into every playlist this screen builds or receives, and
        // onClick compares against it.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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
     * Asks the playlist manager service to load Podcast10095_playlist.json with the given maximum
     * file age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver. Callers pass 0 or 86400000 ms, which is 24 hours.
     */
    private void startPlaylistLoad(long maxFileAgeMilliseconds) {
        Intent intent = new Intent("syvito.swahiliradio.Podcast10095.PlaylistManager.action.LOAD",
                null, this, Podcast10095_PlaylistManager.class);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Podcast10095_playlist.json");
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliseconds);
        startService(intent);
    }

    /**
     * Display permission dialog
     *
     * @param message Message text to display
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener that tells them apart by the button id; the
        // cancel listener covers dismissal by back press or touching outside.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void restoreListPosition() {
        // Scrolls to the index saved by saveListPosition, or to the top when nothing was saved.
        // setupAdapter calls this each time, so after a refresh the list comes back to the
        // position saved just before it.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
     * private preferences, together with the playlist's playback state name and current index.
     * commit() writes synchronously, so the values are stored before the method returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True when the service exists and its playlist matches this screen's. It decides whether
     * transport buttons go to the service and whether AudioServiceReceiver acts on a broadcast at
     * all.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a grant given on the settings screen; earlier
     * releases need no such grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Setup list adapter
     */
    private void setupAdapter() {
        // Creates the adapter on first use, otherwise swaps in the current playlist and cache
        // service, then restores the scroll position. With the service known it also serves
        // pending auto-play, and the explicit-track request is dropped whether or not it plays.
        // Example: AutoPlayTrack 2 while the service is paused on this same playlist plays nothing
        // and sets autoPlayTrack to -1, leaving the paused track in place. Without a service both
        // requests stay pending for onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        // Set up our adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter's click and context-menu callbacks go to this activity; the cache
            // service may still be null here and is supplied later through setCacheNotifier.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast10095));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheNotifier(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                // Auto play runs only when the service is stopped, or is paused on another
                // playlist. Either way the pending request is then dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstPending) {
                    return;
                }
                // Same rule as above for playFirstPending, starting from index 0.
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * The manager reads the playlist from its static current playlist, so that is set before the
     * SAVE intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("syvito.swahiliradio.Podcast10095.PlaylistManager.action.SAVE", null, this,
                Podcast10095_PlaylistManager.class);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Podcast10095_playlist.json");
        Podcast10095_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a fresh playlist built from the expander settings as the manager's current
     * playlist, then sends an EXPAND request carrying the four resource arrays for file names,
     * titles, descriptions and track types, asking for the result to be saved to the playlist
     * file. The expanded list comes back through the PLAYLIST_EXPANDED broadcast, and until then
     * the refresh action shows a spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("syvito.swahiliradio.Podcast10095.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast10095_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast10095/podcast_playlist_11";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "syvito.swahiliradio.Podcast10095_Episode";
        Podcast10095_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast10095_track_files);
        expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast10095_track_titles);
        expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast10095_track_descriptions);
        expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast10095_track_types);
        expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Podcast10095_playlist.json");
        expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Keep the audio service in step with a newly loaded playlist
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Carries the service's position over to a freshly loaded playlist, then makes it the
        // service's playlist. When the service holds a different playlist that does not match the
        // new one, nothing changes. The service playlist's current index is kept if it still names
        // the service's current item; otherwise that item is looked up in the new playlist by
        // identity, then by URI. Example: the old index is -1 but the playing item sits at
        // position 6 of the new list, so the new current index becomes 6. With no service
        // playlist, the new one is set without copying state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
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
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Play hands this screen's playlist to the service and starts its play action at the
        // playlist's current index, or 0 without a playlist. Previous and next go to the service
        // when it is on this playlist; otherwise they only move this playlist's own cursor and
        // redraw the list, without starting playback.
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast10095");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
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
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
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
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // The cycle advances from the playlist's current mode.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Example: a playlist at ONE_TRACK moves to ALL_TRACKS and shows the repeating-all
            // toast; a playlist with no mode counts as OFF and moves to ONE_TRACK.
            switch (repeatMode) {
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

    // This handles a response from a list context menu click
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position given when the entry was added; -1 and unknown
        // groups go to the superclass. Each branch checks the objects it uses again, because the
        // services can disconnect or be released in onStop between showing the menu and the click.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case CM_GROUP_RINGTONE:
                if (canSetRingtone) {
                    setRingtone(itemId, 1);
                }
                break;
            case CM_GROUP_NOTIFICATION:
                if (canSetNotification) {
                    setRingtone(itemId, 2);
                }
                break;
            case CM_GROUP_ALARM:
                if (canSetAlarm) {
                    setRingtone(itemId, 3);
                }
                break;
            case CM_GROUP_SHARE:
                if (showShareContext) {
                    // Shares plain text built by getNowPlayingText from the item's title, artist,
                    // album, date and URI, using the app-name variant when that text comes back
                    // empty; a missing item or playlist shows an error toast instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            case CM_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(itemId);
                    if (infoItem != null) {
                        trackInfoItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CM_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Live streams and items that are not downloadable are skipped. The
                    // PendingIntent that will play this index goes along with the download; when
                    // the cache service is not bound, the same request is sent as a DOWNLOAD
                    // intent with AUTOPLAY set, which also starts that service.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
                                intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast10095");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CM_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Plain download without auto-play, by direct call when bound and by DOWNLOAD
                    // intent otherwise; live and non-downloadable items are skipped.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent intent2 = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
                            intent2.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                            startService(intent2);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            case CM_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CM_GROUP_STREAM:
            // Stream and play share one path: playTrack selects the index and starts the service,
            // resuming from any position saved by the cache service.
            case CM_GROUP_PLAY:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast10095");
                break;
            case CM_GROUP_PAUSE:
                // Pause and stop act only while the clicked row is still the service's current
                // track; player type 2 and auto-play are set before the action intent is sent.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CM_GROUP_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CM_GROUP_REWIND:
                // For the current track the player seeks to 0 and the saved resume position is
                // cleared; for any other track only the saved position is cleared, which needs the
                // cache service. The list is redrawn only when something was reset.
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CM_GROUP_DELETE:
                // Deletes the cached file by direct call when bound, or by DELETE intent to the
                // cache service otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent6 = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent6.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
                            startService(intent6);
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
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: this is called once per id, and onPrepareDialog runs before every show
        // until removeDialog discards the instance. The track info layout is kept in trackInfoView
        // for onPrepareDialog and onSaveInstanceState to use.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the fetch and removes the dialog so the
                        // next request builds a new one; with no task running it is only
                        // dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Override to add menu items
     *
     * @param menu Menu to add to
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share action visible when enabled and removes it otherwise. The refresh item
        // is remembered so a spinner requested before the menu existed, recorded in
        // showRefreshProgress, is attached now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareOption) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback does not try to show dialogs for a
        // destroyed activity; the service reference is dropped as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Handle user response to action bar item click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave result false here, such as the shuffle entries, repeat entries without
        // a playlist and unknown ids, fall through to the superclass.
        boolean result;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                result = true;
                // Opens the episode screen at the service's current track, but only when the
                // service is on this playlist and it has a current index; otherwise a
                // no_current_track toast is shown.
                if ((playlist != null) && (audioService != null)) {
                    boolean matches = playlist.matches(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (matches && currentIndex != -1) {
                        Intent readIntent = new Intent(this, Podcast10095_Episode.class);
                        readIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        readIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast10095_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(readIntent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.refresh:
                result = true;
                // Saving the scroll position first lets setupAdapter bring the list back to it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast10095");
                break;
            case R.id.repeat_mode_all:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // With a service track, the text is the listening_to string filled with the
                // service's now-playing text, ignoring the no_track placeholder, followed by a
                // space and the current item's URI. Example: now-playing text News and URI u give
                // the filled string, a space, then u. Otherwise the playlist's current item is
                // described by getNowPlayingText.
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to share, the text falls back to "listening to" with the screen's
                // label.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Override to save list position and other configuration data
     */
    @Override
    public void onPause() {
        // Saves the scroll position and playback details each time the screen leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Override to do work when showing dialog
     *
     * @param id Message ID to prepare
     * @param dialog Existing dialog, if any
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // For DIALOG_TRACK_INFO, each of artist, album, year, shoutcast and description shows its
        // heading, divider and text only when non-empty, and hides all three otherwise. For
        // DIALOG_GETTING_TRACK_INFO it starts the fetch suited to trackInfoItem; the result, or an
        // error text, then replaces the spinner with DIALOG_TRACK_INFO.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is set; an empty title falls back to
            // track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        trackInfoTitleText.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setText(trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setVisibility(View.GONE);
                    }
                }
                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setText(trackInfoAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setVisibility(View.GONE);
                    }
                }
                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setText(trackInfoYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setVisibility(View.GONE);
                    }
                }
                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setText(trackInfoShoutcast);
                        trackInfoShoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setVisibility(View.GONE);
                    }
                }
                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setText(trackInfoDescription);
                        trackInfoDescriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the restored scroll offset is applied after the new
                            // description text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A live item is fetched remotely only when its URI differs from lastHtml, otherwise
            // empty info is shown at once. An asset item reads metadata from an
            // AssetFileDescriptor under the playlist folder, and any other item uses the URL task.
            // Every task reports through the callback, which ends in showTrackInfo.
            final AudioItem currentItem = trackInfoItem;
            if (currentItem != null) {
                if (currentItem.type.isLive()) {
                    if (isNewHtml(currentItem.uri)) {
                        trackInfoItem = currentItem;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            // Update user interface
                            @Override
                            public void onTrackInfoReady(TrackInfo trackInfo) {
                                showTrackInfo(currentItem, trackInfo);
                            }
                        };
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {currentItem.uri});
                        return;
                    }
                    showTrackInfo(currentItem, TrackInfo.empty());
                    return;
                }
                trackInfoItem = currentItem;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    // Update user interface
                    @Override
                    public void onTrackInfoReady(TrackInfo trackInfo) {
                        showTrackInfo(currentItem, trackInfo);
                    }
                };
                if (currentItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    infoTask = assetInfoTask;
                    try {
                        String fileName = currentItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder podcasts and uri ep1.mp3 open podcasts/ep1.mp3; a null
                        // or empty folder opens ep1.mp3 as given.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // A missing asset clears the fetch state and posts the swap from spinner
                        // to info dialog, showing could_not_locate_file_in_assets with the file
                        // name.
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = getString(R.string.could_not_locate_file_in_assets, currentItem.uri);
                                    trackInfoDescription = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                infoTask = urlInfoTask;
                urlInfoTask.execute(new String[] {currentItem.uri});
                return;
            }
            // No item to describe: posts the same swap with a generic
            // could_not_retrieve_file_information title.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = getString(R.string.could_not_retrieve_file_information);
                        trackInfoDescription = "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Override to prepare the menu
     *
     * @param menu Menu to prepare
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only under the same test its handler applies: the service
        // is on this playlist and that playlist has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (matches && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Override to handle request permission results
     *
     * @param requestCode The code associated with this request
     * @param permissions The permissions that were set or denied
     * @param grantResults The result of the request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from startRingtoneSave and equal the ringtone type; the save runs only
        // when the first result is a grant. The pending request is cleared afterwards in every
        // case, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Override to check for new status
     */
    @Override
    protected void onRestart() {
        // Only for manager-built playlists: the status saved by the manager decides whether to
        // expand again (EXPANDED) or to reload the saved file with a one-day maximum age (SAVED).
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast10095_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Allows us to retain data across rotation or configuration changes
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys mirror those read in onCreate. The scroll offset is taken from the live dialog view
        // only while it is shown; otherwise TrackInfoScrollY is not written and onCreate falls
        // back to 0. A pending trackInfoItem makes onCreate request the playlist with a 0 maximum
        // age.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the play mode preference each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayMode(this);

        // Connect to AudioService
        if (!audioServiceBound && !audioBindRequested) {
            // BIND_AUTO_CREATE creates the service if it is not running; the requested flag blocks
            // a second bind until onStop resets it.
            audioBindRequested = true;
            Intent bindIntent = new Intent("syvito.swahiliradio.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to AudioCacheService
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent bindIntent = new Intent("syvito.swahiliradio.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds until something stops it.
            startService(bindIntent);
            bindService(bindIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast10095_cache.dat");
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so a receiver is registered at most once per start.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.DELETED");
            intentFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.LOADED");
            intentFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("syvito.swahiliradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Writes the playlist only when the manager is not already saving.
        if (playlistExpandable && !Podcast10095_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // A cancelled task stops its loop at the next item and skips its redraw in onPostExecute.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheNotifier(null);
        }

        // Requested before unbinding, while audioCacheService still holds the bound reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        // These views are looked up again on demand after the next start.
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast10095_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Initial setup for activity
     *
     * @param savedInstanceState Previous instance state (if any)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the broadcast manager must exist before onStart registers receivers, and
        // the recycler and its layout manager must exist before setupAdapter or
        // restoreListPosition run.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent;

        setToolbarTitle(R.string.Podcast10095_activity_title);

        // Set up list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set theme color for indicators and other widgets
        if (activityIndex == -1) {
            activityIndex = AppTheme.getActivityIndex(this);
        }

        // Restore saved state
        boolean retained = false;
        // Restores the track info fields, status text and refresh flags written by
        // onSaveInstanceState; a saved trackInfoItem marks a fetch that was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                retained = true;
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
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack, when present, is served once a playlist and the service are both
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // Load or build the playlist
        boolean canSave = !Podcast10095_PlaylistManager.isLoading(this);
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file and arrives by broadcast, using a 0 maximum age when track info was in progress and
        // one day otherwise, while a fixed playlist is built from the resource arrays right here.
        // When a load is already running, its broadcast is awaited, and the expandable flags are
        // recomputed only when there is no saved state to restore them.
        if (canSave) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast10095_track_types,
                    R.array.Podcast10095_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(showingTrackInfo || retained ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast10095/podcast_playlist_11";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast10095_track_files,
                        R.array.Podcast10095_track_titles,
                        R.array.Podcast10095_track_descriptions, R.array.Podcast10095_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = "syvito.swahiliradio.Podcast10095_Episode";
                playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast10095_track_types,
                        R.array.Podcast10095_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast10095_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Offers streaming unless the item is already streaming, downloading, downloaded or playing;
     * false without a cache service. The state is fetched once and each comparison after the first
     * reads that stored value.
     */
    private boolean needsStream(String url) {
        CacheItem.CacheState state;
        return (audioCacheService != null)
                && (state = audioCacheService.getItemStatus(url)) != CacheItem.CacheState.STREAMING
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Offers download unless the item is queued, downloading, downloaded or playing; false without
     * a cache service.
     */
    private boolean needsDownload(String url) {
        CacheItem.CacheState state;
        return (audioCacheService != null)
                && (state = audioCacheService.getItemStatus(url)) != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Cancel is offered only while the item is actively downloading.
     */
    private boolean needsCancelDownload(String url) {
        return (audioCacheService != null)
                && (audioCacheService.getItemStatus(url) == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean cachedFileExists(String fileName) {
        // Resolves the name inside the cache service's directory; a null or empty name or a
        // missing service counts as no file.
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler so removeDialog,
     * fillTrackInfo and showDialog run on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, meaning anything other than TrackInfo.empty() compared by identity, the
     * title becomes the item title, two line separators and the song title, and the shoutcast text
     * lists online state, current and unique listeners, peak, maximum and bitrate on five lines.
     * Artist, album and year are set empty, which hides their sections, and the description comes
     * from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + crlf + crlf + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + crlf
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + crlf
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + crlf
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True when the text is non-null and differs from lastHtml; a null URI counts as not new.
     */
    private boolean isNewHtml(String text) {
        return (text != null) && !text.equals(lastHtml);
    }

    /**
     * Replaces the refresh action with an indeterminate progress view; before the menu exists the
     * request is only recorded, and onCreateOptionsMenu applies it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * Restores the normal refresh icon if the item exists and drops any recorded request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        showRefreshProgress = false;
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
     * named shared preferences file, and shows a non-empty message through one Toast created on
     * first use and reused after that.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("syvito.swahiliradio.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            String text = statusMessage;
            if ((text != null) && (text.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Sets the playlist's current index first, then starts the service's play action for that
     * index, adding SEEK_TO when the cache service reports a saved position of 0 or more so
     * playback resumes there. Beyond the index change nothing happens if the adapter has no item
     * at ix or the service is unknown. When not yet bound, the same intent is used to bind.
     */
    private void playTrack(int ix) {
        if (playlist != null) {
            playlist.setCurrentIndex(ix);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(ix);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", ix);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    playIntent.putExtra("syvito.swahiliradio.extra.SEEK_TO", seekTo);
                }
            }
            startService(playIntent);
            trackTitleText = null;
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Make sure external storage is available before attempting to write
     *
     * @return True if it is okay to write to external storage
     */
    private static boolean isExternalStorageReady() {
        // External storage must be mounted for the ringtone file to be written.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Ask SetRingtoneService to save the track as a ringtone
     *
     * @param index Index in playlist of audio item to save
     * @param ringtoneType Type of ringtone to set
     */
    private void saveAsRingtone(int index, int ringtoneType) {
        // Checks in order: mounted external storage, a playlist, a valid index, a non-live item
        // and, for TYPE_RINGTONE only, isWifiConnected; the first failing check shows a toast and
        // stops. When all pass, SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type.
        if (!isExternalStorageReady()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (!isWifiConnected() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * Return ringtone type name
     *
     * @param ringtoneType Type of ringtone being set
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types map to a name; any other value throws
        // IllegalArgumentException.
        int ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(ringtoneTypeName);
    }

    private static String eventName() {
        // Returns podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Example: title Ep 1, artist A, album B and a date give Ep 1 (A, B, abbreviated date) then a
     * space and the URI; with only an album, Ep 1 (B) and the URI; with none of the three, Ep 1
     * and the URI; with no title, just the URI. The result is then placed into the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artistName = audioItem.artist;
                String albumTitle = audioItem.album;
                String date = audioItem.pubDate;
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artistName;
                        if (hasAlbum) {
                            title = title + ", " + albumTitle;
                        }
                        if (hasDate) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            title = title + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        title = title + albumTitle;
                        if (hasDate) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    title = title + ")";
                }
                if (title.length() > 0) {
                    nowPlayingText = title + " ";
                } else {
                    nowPlayingText = title;
                }
                nowPlayingText = nowPlayingText + audioItem.uri;
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private boolean isWifiConnected() {
        // Returns true when no TelephonyManager is available or the device reports a phone type
        // other than none; a device without a phone radio gets false, which blocks setting a
        // ringtone in saveAsRingtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int pressedColor) {
        // A swatch color of -1 is ignored and leaves the previous toolbarColor.
        if (themeColor != -1) {
            toolbarColor = themeColor;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: a granted permission resumes the stored save, which
        // then checks storage permission; otherwise the pending request is dropped.
        if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
                    startRingtoneSave(pendingRingtoneType, pendingRingtoneIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        // Every view looked up by id in this screen comes from the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receive events from SetRingtoneService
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
     * Receive event from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both adopt the manager's current playlist with repeat off and the
         * shuffle mode from getShuffleMode, sync it into the service and refresh the adapter;
         * LOADED also saves it again, and EXPANDED ends the refresh spinner. NOT_LOADED, meaning
         * no usable saved playlist, starts a fresh expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service exists and its
                // playlist is null or matches the old one, so a service that was following this
                // screen is moved to the new list.
                boolean updateService = !((audioService == null) || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast10095_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !((audioService == null) || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast10095_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("syvito.swahiliradio.Podcast10095.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect, ending the
                    // spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Process events from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // STATUS_CHANGE redraws the rows, DELETED shows a toast when the URI belongs to this
            // playlist, LOADED for either cache file starts a refresh pass and a redraw, and ERROR
            // shows any non-empty message.
            String action = intent.getAction();
            String path;
            if ("syvito.swahiliradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "syvito.swahiliradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                path = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if ((path != null) && (path.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(path);
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.DELETED".equals(action)) {
                path = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if ((path != null) && (path.length() > 0) && (playlist != null)
                        && playlist.indexOfUri(path) != -1) {
                    Toast.makeText(Podcast10095.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");
                // Only the two cache files this screen uses trigger the refresh.
                if ((fileName != null) && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast10095_cache.dat"))) {
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("syvito.swahiliradio.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast10095.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service is on another playlist. State changes redraw the
     * rows, position changes move the seek bar and time label, and an error message replaces the
     * track title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("syvito.swahiliradio.extra.STATE");
                intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (timeCurrentText == null) {
                        timeCurrentText = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentText != null) {
                        timeCurrentText.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if (!"syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (!"syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
                        String trackName = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                        if (trackName != null) {
                            setTrackTitle(trackName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Long running task to update UI with cached status of track items
     */
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The service fields are copied into locals at the start so the loop keeps using the
            // same objects even if onStop nulls the fields meanwhile. With the audio service, each
            // item's cache entry is reconciled with the disk and the player; without it, only the
            // downloaded flags are reconciled.
            final AudioCacheService audioCacheService = Podcast10095.this.audioCacheService;
            final AudioService audioService = Podcast10095.this.audioService;
            boolean refreshNeeded = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean forDownloads = NetworkPolicy.isCacheAllowed();
                boolean forNetwork = NetworkPolicy.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands for the
                    // current item, so no row counts as current.
                    AudioItem currentItem = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem itemAt = playlist.getItem(i);
                        if (itemAt != null) {
                            String uri = itemAt.uri;
                            boolean isCurrent = itemAt.isSameAs(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A downloaded flag survives only while forDownloads holds and the
                                // file exists. An entry in DOWNLOADED state without the flag gets
                                // the flag back when the file is there and is reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    // The downloaded flag is kept only when the cache is usable and the file
                                    // still exists. Otherwise it is cleared.
                                    if (!(forDownloads && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemDownloaded(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (forDownloads && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start their download when forNetwork allows it; a
                                // PLAYING or STREAMING entry that is not the service's current
                                // item is marked STOPPED.
                                if (forNetwork && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (itemAt.isDownloadable() && !itemAt.type.isLive()) {
                                        audioCacheService.downloadFile(itemAt.uri, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playingCurrent || !isCurrent)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }
                            // The service's current item takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED when paused, left as is
                            // otherwise. Example: the current item is paused, so its entry becomes
                            // PAUSED and refreshNeeded is set.
                            if (playingCurrent && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, newState);
                                refreshNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flags are reconciled, by the same
                    // rule as above; player states are left untouched.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem itemAt = playlist.getItem(i);
                        if (itemAt != null) {
                            String uri = itemAt.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem ci = audioCacheService.getItem(uri);
                                if (ci.downloaded) {
                                    if (forDownloads && cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (forDownloads && cachedFileExists(ci.fileName)) {
                                        audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return refreshNeeded;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws the list only when the pass changed something and was not cancelled.
            Boolean bResult = (Boolean) result;
            if (!isCancelled() && bResult && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
