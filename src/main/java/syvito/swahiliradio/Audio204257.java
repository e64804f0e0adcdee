/*
 * Drives an audio player screen: it shows a track list, binds to a playback service and a cache
 * service, and keeps the seek bar, time labels, play/pause buttons and shuffle/repeat indicators
 * in step with broadcasts from the playback service. The playlist is built from resource arrays
 * or, when expandable, loaded or expanded by a playlist manager service, which hands the result
 * back through a static getter plus a local broadcast; the receiver then passes that list to the
 * playback service and redraws the list. The playlist field and the audioService reference are
 * shared by almost every method, and most of them check both for null. onStart binds the service
 * and registers the receivers, and onStop undoes both. Setting a ringtone, notification or alarm
 * sound takes several dialogs: write-settings access, then storage permission, then the ringtone
 * service. The pending fields carry the request across those dialogs.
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
 * The activity is its own click listener for the player buttons and its own row-click and
 * context-menu callback for the list adapter; refreshList passes this for all three roles when it
 * creates the adapter.
 */
public class Audio204257 extends AndromoActivity implements View.OnClickListener, ActivityCallbacks.ActivityResultCallback, ActivityCallbacks.ActivityCallbackListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Intent ID's
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;

    /**
     * Filled once in onCreate and later used to pick the app name for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Holds the toolbar swatch's primary color once onToolbarSwatchReady reports one, and is
     * painted as the background of the controls layout.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved in the instance state and compared with the "no track" string to decide whether the
     * title may be overwritten.
     */
    private String statusText;

    /**
     * Obtained in onCreate; every receiver here is registered on it in onStart and removed in
     * onStop, so these broadcasts only come from inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the success and error results that the ringtone service broadcasts after
     * setSoundFromMenu starts it; onStart registers it for exactly those two actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // set ringtone successful
            } else if ("syvito.swahiliradio.SetRingtoneService.ERROR".equals(action)) {
                // set ringtone failed
            }
        }
    }

    /**
     * Carry a sound request across asynchronous permission dialogs, with -1 meaning nothing
     * pending. The second field holds the list index of the chosen track, because the context menu
     * passes trackIndex in that position.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    // Dialog ID's
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog. Showing the progress dialog is what
     * starts a lookup, because onPrepareDialog launches the info task for it.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permissions requests
    private static final int REQUEST_PERMISSIONS_SET_RINGTONE = 1;
    /**
     * These codes serve both as runtime permission request codes and as the pendingRequestCode
     * kept while the write-settings screen is open; applySoundWithPermission maps each one to a
     * RingtoneManager type.
     */
    private static final int REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSIONS_SET_ALARM_SOUND = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * The context menu stores the track index in each item's id and the action in its group id;
     * onContextItemSelected switches on the group and reads the index back from the id.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_DOWNLOAD_AUTOPLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD_NO_AUTOPLAY = 12;
    private static final int GROUP_CANCEL_CACHE_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_ALTERNATE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_CACHE_FILE = 19;

    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so it can outlive
     * an unbind; nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Cache actions call it directly when it is set, and
     * otherwise start the cache service with an intent.
     */
    private AudioCacheService cacheService;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The views below are found lazily and cached. onStop nulls seekBar and trackTitleView, so
     * they are looked up again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast is reused so a new message replaces the text of the one showing instead of queuing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Starting tints, used until applyToolbarColors resolves the theme colors in onCreate or the
     * toolbar swatch replaces them.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;

    // Flags to indicate whether service is running and bound
    private boolean serviceBound = false;
    /**
     * True from the bindService call until unbinding; onStart checks it together with serviceBound
     * so a second bind is not issued while one is in flight.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Null whenever it is not registered; the null checks in onStart and onStop keep it from being
     * registered or removed twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the context menu and
     * the share action of the options menu. Each is checked both when the menu is built and again
     * when an entry is handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Toggled by each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Set true when the platform retains state across a configuration change and reset to false in
     * onPause.
     */
    private boolean retaining;
    /**
     * Created with the activity on the main thread; task callbacks post dialog changes through it
     * so those changes run on the thread that owns the views.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    private AudioCacheNotifier cacheStatusMonitor;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * List index to start playing once both the list and the service are ready, taken from the
     * "AutoPlayTrack" intent extra; -1 means none. Whichever of onServiceConnected or refreshList
     * acts first clears it, so it fires at most once.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist; // The current playlist

    /**
     * Request to play the first track once both the list and the service are ready; onCreate
     * resets it, and it is cleared alongside autoPlayTrack.
     */
    private boolean playFirstPending;
    /**
     * True when the list comes from the playlist manager. It is saved in the instance state, and
     * it decides whether onStop writes the list back and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes that entry when
     * this is false.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once the item is inflated.
     */
    private boolean refreshSpinning;

    private MenuItem refreshItem;

    /**
     * Track whose info lookup is pending; non-null means a lookup is running or about to start. It
     * is parcelled into the saved state so the lookup can resume after the activity is recreated.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track's uri by isNewHtml; volatile because it can be touched off the main
     * thread.
     */
    volatile String lastHtml;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState, which
     * reads the scroll position of its scroll view.
     */
    private View trackInfoView;

    /**
     * Each tick flips the current-time label between visible and hidden, so the elapsed time
     * flashes while playback is paused; it starts on the Paused state and ends through
     * stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs once the playback service is bound and merges this screen's list with whatever list the
     * service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Make sure SeekBar info is updated
            updateSeekBar();

            // If the service is already paused on this screen's list, the time label starts
            // flashing at once instead of waiting for the next state broadcast.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Add local playlist to the service if it's missing
            if ((playlist != null) && (audioService != null)) {
                // When the service holds a non-empty list that matches the local one, the local
                // field adopts the service's instance so both share one current index, and the
                // adapter is pointed at it. When the service's list is empty or missing, the local
                // list is handed over. A non-empty service list that does not match is left
                // untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the intent takes priority over the play-first request; both
                // are cleared so neither fires again when refreshList runs.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending == true) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The indicators are redrawn after binding because getShuffleMode and getRepeatMode
            // can fall back on the service's modes when no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected, the service is pointed at its shared cache
     * file first and then merges this screen's own cache file into it; the merge needs the file
     * selected first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Select the shared cache file and merge this activity's cache into it
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio204257_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The status monitor is dropped together with the connection.
            cacheStatusMonitor = null;
        }
    };

    /**
     * Moves the seek bar and elapsed-time label along, then reposts itself 1000 ms later only
     * while the service reports playing. The loop therefore ends by itself after a pause or stop,
     * and updateSeekBar or the Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none, so the label shows 0:00 instead of
                // a formatted time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String currentTime = TimeFormatter.format(currentPosition);
                    setCurrentTime(currentTime);
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stores the request and sound codes, then checks storage write permission. If the permission
     * is missing and a rationale is due, an OK/Cancel dialog asks first; otherwise the system
     * request goes out directly and its answer arrives in onRequestPermissionsResult. If the
     * permission is already granted, the sound is applied at once. For example,
     * (REQUEST_PERMISSIONS_SET_RINGTONE, 3) becomes setSoundFromMenu(3, TYPE_RINGTONE).
     */
    private void applySoundWithPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives both buttons this listener, so Cancel reaches
                        // the default branch and drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio204257.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }

                    }
                };
                // Backing out of the dialog clears the request the same way the negative button
                // does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The request carries requestCode, which comes back in onRequestPermissionsResult
                // to choose the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the request code maps straight to a RingtoneManager
            // type and the stored track index is applied.
            switch (requestCode) {
                case REQUEST_PERMISSIONS_SET_RINGTONE: {
                    setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND: {
                    setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSIONS_SET_ALARM_SOUND: {
                    setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after use so a later onActivityResult does not replay a request that has
            // already been handled.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Runtime write-settings access only exists from API 23 (M); earlier versions report true, so
     * the context menu goes straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Handles the return from the system write-settings screen. If access is now granted and a
     * request is pending, the flow continues into the storage permission step with the same codes.
     * If access is still missing, the request is dropped. The base class always runs so it can
     * handle its own request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
                    applySoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The list is handed to the manager through a static setter before the service starts, so the
     * intent carries only the file name. The manager reports success with a PLAYLIST_SAVED
     * broadcast, which the receiver below ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("syvito.swahiliradio.Audio204257.PlaylistManager.action.SAVE", null, this, Audio204257_PlaylistManager.class);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio204257_playlist.json");

        Audio204257_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the share text. The title comes first, with the artist, album and year that are
     * present in parentheses and comma-separated; a shareable uri follows after a space; the
     * result is wrapped in the listening_to string. Example: title "T", no artist, album "Al",
     * year "Yr" gives "T (Al, Yr)". An item without a title contributes only its uri, and a null
     * item contributes an empty string.
     */
    private String describeItem(AudioItem item) {
        String itemText = "";
        String title;
        String firstDetail;
        String secondDetail;
        String thirdDetail;
        boolean hasFirstDetail;
        boolean hasSecondDetail;
        boolean hasThirdDetail;

        if ((item != null) && ((title = item.title) != null) && (title.length() > 0)) {
            firstDetail = item.artist;
            secondDetail = item.album;
            thirdDetail = item.year;

            hasFirstDetail = (firstDetail != null) && (firstDetail.length() > 0);
            hasSecondDetail = (secondDetail != null) && (secondDetail.length() > 0);
            hasThirdDetail = (thirdDetail != null) && (thirdDetail.length() > 0);

            // Inside the parentheses, each detail after the first present one is prefixed with ",
            // ", so missing details never leave stray separators.
            if (hasFirstDetail || hasSecondDetail || hasThirdDetail) {
                itemText = title + " (";
                if (hasFirstDetail) {
                    itemText += firstDetail;
                    if (hasSecondDetail) {
                        itemText += ", " + secondDetail;
                    }
                    if (hasThirdDetail) {
                        itemText += ", " + thirdDetail;
                    }
                } else {
                    if (hasSecondDetail) {
                        itemText += secondDetail;
                        if (hasThirdDetail) {
                            itemText += ", " + thirdDetail;
                        }
                    } else {
                        if (hasThirdDetail) {
                            itemText += thirdDetail;
                        }
                    }
                }
                itemText += ")";
            } else {
                itemText = title;
            }

            if (item.hasShareableUri()) {
                if (itemText.length() > 0) {
                    itemText += " ";
                }
                itemText += item.uri;
            }
        } else {
            // With no usable title, the uri alone describes the item.
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
                itemText = item.uri;
            }
        }
        String text = getString(R.string.listening_to, itemText);
        return text;
    }

    /**
     * Asks the manager to read the saved JSON copy, passing maxAge in milliseconds. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("syvito.swahiliradio.Audio204257.PlaylistManager.action.LOAD", null, this, Audio204257_PlaylistManager.class);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio204257_playlist.json");
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Completion point of every info lookup. The task and item are cleared first, so the progress
     * dialog's cancel listener can no longer cancel a lookup that has finished. The rest is posted
     * through the handler because the callback may not run on the main thread. It fills the dialog
     * fields and shows the info dialog, whose prepare step copies the fields into views.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null or empty result leaves only the playlist title, with no stream block.
                    if ((info == null) || (info == TrackInfo.empty())) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        // With metadata, the song title sits two line breaks below the playlist
                        // title, and the stream block lists status, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        String lineBreak = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast = "";

                        // Any non-zero online flag selects the "online" text.
                        String status = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackShoutcast += status + lineBreak;

                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackShoutcast += currentListeners + lineBreak;

                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackShoutcast += peakListeners + lineBreak;

                        String maximumListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackShoutcast += maximumListeners + lineBreak;

                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackShoutcast += bitrate;
                    }
                    // Artist, album and year are blanked, which hides their sections, and the
                    // scroll position resets so the new text opens at its top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends the lookup once its result is in. */
    void removeTrackInfoDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The info dialog shows new fields from their top. */
    void formatTrackDescription() {
        trackInfoScrollY = 0;
    }

    /** The menu is rebuilt for the info now shown. */
    void clearStationInfo() {
        invalidateOptionsMenu();
    }

    /**
     * Texts shown in the info dialog, kept in fields so onSaveInstanceState can store them across
     * recreation; onPrepareDialog hides any section whose text is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog, reapplied after layout when the description is shown.
     */
    int trackInfoScrollY;

    /**
     * True while the info dialog is meant to be visible; cleared by the dialog's OK button and by
     * cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Applies the mode to both the local list and the service's list, updates the indicator and
     * stores the mode's name under PLAYLIST_MODE_PREF. The menu entries pass a null message, so
     * they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when no local list exists or its order differs
            // from the freshly shuffled local list. When both fields hold the same instance, as
            // after onServiceConnected adopts it, it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service shuffled a different set of tracks, reshuffle
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Pass the indicator
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local list, redraws the indicator and stores
     * the mode name under REPEAT_MODE_PREF, where getSavedRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shuffle on tints the icon with the primary color; off or any other value restores the plain
     * shuffle icon and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int filterColor;
            switch (shuffleMode) {
                case SHUFFLE: {
                    filterColor = primaryColor;
                    shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = secondaryColor;
                    shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The off state uses the plain repeat icon in the secondary color; single-track repeat
     * switches to the repeat-one icon; both repeat states are tinted with the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int filterColor;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = secondaryColor;
                    repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = primaryColor;
                    repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(filterColor);
                    filterColor = primaryColor;
                    repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The pause button is shown only when playback is running and the service's list is this
     * screen's list; otherwise the play button shows. For example, while the service plays some
     * other list, this screen keeps offering Play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastHtml; null always gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    // Returns true if the cached file for the given path exists on disk
    private boolean cacheFileExists(String filePath) {
        // Cache file names are resolved against the cache service's directory; a missing service
        // or an empty name counts as absent without touching the disk.
        return (cacheService != null) && (filePath != null) && (filePath.length() > 0) && new File(cacheService.getCacheDirectory(), filePath).exists();
    }

    /**
     * Keeps the request codes in the pending fields and explains why write-settings access is
     * needed. OK opens the system screen for this package, and its result returns through
     * onActivityResult with ACTIVITY_REQUEST_WRITE_SETTINGS. Cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" uri opens the settings screen directly on this app's entry
                        // instead of the full app list.
                        intent.setData(Uri.parse("package:syvito.swahiliradio"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * An empty or null message shows nothing. The toast is created once with empty text and then
     * retargeted with setText.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // -----------------------------------------------------------------------------
    // Name: isDetailActivity
    // Desc: Declares whether this is a detail activity or not
    // -----------------------------------------------------------------------------
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // -----------------------------------------------------------------------------
    // Name: getParentClassNamesArray
    // Desc: Gets the class names of the parent activities
    // -----------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ----------------------------------------------------------------------------------------
    // Name: getActivityTitleForAnalytics
    // Desc: Gets the title for analytics tracking
    // ----------------------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio204257_activity_title);
    }

    // ----------------------------------------------------------------------------------------
    // Name: getActivityTypeForAnalytics
    // Desc: Gets the activity type for analytics
    // ----------------------------------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
       // Lowercases the activity type and appends "_event", giving "audio_event".
       return "Audio".toLowerCase() + "_event";
    }

    // -----------------------------------------------------------------------------
    // Name: getPrefs
    // Desc: Gets the media player preferences
    // -----------------------------------------------------------------------------
    private static final String AUDIO_PREFS = "syvito.swahiliradio.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
    }

    // -----------------------------------------------------------------------------
    // Name: getSavedShuffleMode
    // Desc: Gets the saved playlist mode of the audio player
    // -----------------------------------------------------------------------------
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    // -----------------------------------------------------------------------------
    // Name: getSavedRepeatMode
    // Desc: Gets the saved repeat mode of the audio player
    // -----------------------------------------------------------------------------
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    // -----------------------------------------------------------------------------
    // Name: getShuffleMode
    // Desc: Gets the current playlist mode of the audio player
    // -----------------------------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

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

    // -----------------------------------------------------------------------------
    // Name: getRepeatMode
    // Desc: Gets the current repeat mode of the audio player
    // -----------------------------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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
     * Scrolls to the index saved by saveListPosition, or to 0 when none has been saved.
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
     * Stores the first completely visible row, with -1 (no row fully visible, for example an empty
     * list) stored as 0. When a list exists, it also stores its playback state name and current
     * index.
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
     * False when either the service or the local list is missing; otherwise whether the service's
     * list matches this screen's list, as Playlist.matches decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            return playlist.matches(audioService.getPlaylist());
        }
        return false;
    }

    // -----------------------------------------------------------------------------
    // Name: isPhoneDevice
    // Desc: Returns true if the current device is a phone
    // -----------------------------------------------------------------------------
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // -----------------------------------------------------------------------------
    // Name: isExternalStorageMounted
    // Desc: Returns true if external storage is mounted
    // -----------------------------------------------------------------------------
    private static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * If the refresh item exists, its action view becomes an indeterminate progress layout right
     * away. If not, refreshSpinning records the request so onCreateOptionsMenu can start the
     * spinner once the item has been inflated.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any recorded request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the manager to rebuild the list from its sources. An empty expander list carrying the
     * current modes and owner class is handed over statically, and the intent names the resource
     * arrays plus the file to save to afterwards. The manager answers with PLAYLIST_EXPANDED, or
     * with an ERROR broadcast whose status is ERROR_EXPANDING, and either one stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("syvito.swahiliradio.Audio204257.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio204257_PlaylistManager.class);

        // Set expander info in the intent
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio204257/playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio204257_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio204257_track_files);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio204257_track_titles);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio204257_track_descriptions);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio204257_track_types);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio204257_playlist.json");
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        startRefreshSpinner();
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different list that does not match the new one, the method
        // returns and the service keeps playing its own list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carries the service's current track into the new list. The service's own
                    // index is trusted only if it points at the item actually playing; otherwise
                    // the item is looked up in the new list, first as the same item and then by
                    // uri. Example: the service plays index 2, and after a refresh that track sits
                    // at index 4, so the new list's current index becomes 4.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if ((newIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's playback state before replacing the
                // service's list, so the rows show the same state as before.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks the seek bar up again on every call. With the service on this screen's list, it
     * enables the bar, sets max to the duration and shows position, title and times, then installs
     * the drag listener. Otherwise it disables and zeroes the bar, shows "no track" and redraws
     * the rows.
     */
    private void updateSeekBar() {
        // Get current seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set the current track title
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String currentTime;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    // Restarts the one-second progress loop, which stops itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBarLocal, int progress, boolean fromUser) {
                        // Only user drags count. The service seeks only while it plays this
                        // screen's list, but the time label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTime(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBarLocal) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBarLocal) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The rows are redrawn so no row still shows a playing state once the service has
                // left this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the local current index, then needs both an adapter row at that index and a bound
     * service before handing the list over and sending the play action with the index. Without a
     * service, only the local index changes. If the service is not yet bound, it is bound here,
     * and onServiceConnected calls updateSeekBar later.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((currentItem != null) && (audioService != null)) {
            // Assign the playlist to the media player
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar rewrite the title for
            // the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Make sure SeekBar info is updated
                updateSeekBar();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so it can still be saved
     * and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The label is forced visible after stopping, since the last tick may have left it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position. A pending autoplay or play-first request starts only if the service is
     * stopped, or paused on a different list, so a paused session of this same list is not
     * restarted. If the service is not yet bound, the pending values are kept for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio204257));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (sameList == false))) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay index is consumed even when playback was not started, so it cannot
                // fire later.
                autoPlayTrack = -1;
            } else if (playFirstPending == true) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (sameList == false))) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the play-first flag needs no reset.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Sets up the controls, list and saved state, then picks where the playlist comes from. If the
     * manager is idle, an expandable list is loaded from its saved copy and a plain list is built
     * from resources at once; if the manager is busy, this screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio204257_activity_title);

         // Inflate the media player controls stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub has to be inflated before the buttons are looked up, because they live
        // in the inflated layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up player buttons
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the screen's place in the list of screens is not looked up yet.
        if (activityIndex == -1) {
            activityIndex = AppTheme.getActivityIndex(this);
        }

        // True when track info was showing or a lookup was pending before recreation. It makes the
        // saved-playlist load below use a maximum age of 0.
        boolean trackInfoPending = false;

        // Get the stored values
        if (savedInstanceState != null) {

            // Get the state of showing track info
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled item means a lookup was running. The platform reshows managed dialogs
            // after recreation, and onPrepareDialog then starts a fresh lookup for this item.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text as it was before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Get the saved activity values
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the values from the intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the intent's AutoPlayTrack extra can request playback here; play-first stays off.
        playFirstPending = false;

        if (!Audio204257_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio204257_track_types, R.array.Audio204257_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours. The maximum age drops to 0 while track info is showing
                // or pending.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Assign a playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio204257/playlist_7";

                // Get the tracks from the resource arrays
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio204257_track_files, R.array.Audio204257_track_titles, R.array.Audio204257_track_descriptions, R.array.Audio204257_track_types);

                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();

                // A non-expandable list is built synchronously from the resource arrays, using the
                // current shuffle and repeat modes, and shown at once.
                playlist = trackExpander.build();

                refreshList();
            }
        } else {
            // The manager is still busy from an earlier instance. Without saved state,
            // expandability is computed here so the refresh entry appears; with saved state, both
            // values were already restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio204257_track_types, R.array.Audio204257_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio204257_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume control should be directed at the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad goes into the content ad layout; onDelayedAdLoad repeats the call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Saves the in-flight lookup item, dialog texts, spinner and refresh flags, expandability and
     * title. The info scroll is saved only while the info dialog is showing and its view exists;
     * otherwise it reads back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the user's current activity state
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo == true) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore the saved activity state
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A primary color of -1 means the swatch has none, so the controls background is left
     * unchanged; the accent color is passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor((int) controlsColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * An accent of -1 is replaced by the toolbar theme's primary color when that theme resolves.
     * The secondary color starts equal to the primary and is derived from it when the theme
     * exists. The transport buttons, title and times get the primary color and the two mode
     * indicators the secondary, until updateShuffleIndicator and updateRepeatIndicator recolor
     * those indicators by mode.
     */
    private void applyToolbarColors(int accentColor) {
        ImageView img;

        if (accentColor == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, styleId));
                this.primaryColor = accentColor;
            }
        } else {
            this.primaryColor = accentColor;
        }
        secondaryColor = primaryColor;

        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, styleId), primaryColor);
        }

        ImageView player = (ImageView) findViewById(R.id.play);
        if (player != null) {
            player.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        player = (ImageView) findViewById(R.id.pause);
        if (player != null) {
            player.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor((int) primaryColor);
        }
    }

    /**
     * Binds the playback service, registers the three receivers and primes the seek bar. The bar
     * usually stays disabled here, since binding completes later and onServiceConnected updates it
     * again.
     */
    @Override
    public void onStart() {
        // Called when the activity is made visible
        super.onStart();

        // Get the stored values
        playerType = PodcastPreferences.getPlayMode(this);

        // Start the audio service, if it's not running
        if (!serviceBound && !serviceBinding) {
            // Start the service
            serviceBinding = true;
            // The START action plus BIND_AUTO_CREATE creates the service for the binding; playback
            // itself starts later through separate startService calls.
            Intent intent = new Intent("syvito.swahiliradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receivers
        if (audioServiceReceiver == null) {
            // Create the filter
            IntentFilter filter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results for load, failed load, save, expand and errors.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.swahiliradio.Audio204257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.swahiliradio.Audio204257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.swahiliradio.Audio204257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.swahiliradio.Audio204257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.swahiliradio.Audio204257.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Initialize the SeekBar
        updateSeekBar();
    }

    /**
     * Writes an expandable list back unless the manager is busy with it, cancels the cache task,
     * unbinds, unregisters every receiver and drops the cached views. audioService stays set until
     * onDestroy.
     */
    @Override
    public void onStop() {
        // Called when the activity is no longer visible
        super.onStop();

        // An expandable playlist is written back unless the manager is saving or expanding it.
        if (playlistExpandable && !Audio204257_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound == true) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Called when the activity is closed
        super.onPause();

        // The list position is saved on every pause, not only when the activity stops.
        saveListPosition();

        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called to retain all state (configuration change)
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //-----------------------------------------------------------------------------
    // Name: OnRestart
    // Desc: Called when the activity is restarted from a stopped state
    //-----------------------------------------------------------------------------
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == true) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio204257_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the whole local list to the service and plays its current index, or index 0 when
     * there is no list; without a service the click does nothing. Previous and next go to the
     * service only while it plays this screen's list; otherwise they just move the local index and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Assign the playlist to the media player
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);

                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio204257");

                    return;
                }
            }
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                    return;
                }
            }

            if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                    return;
                }
            }

            // When the service is missing, isPlayingCurrentPlaylist returns false, so this branch
            // never reaches the service and only moves the local selection.
            if (viewId == R.id.prev) {
                boolean usePlaylist = isPlayingCurrentPlaylist();
                if (usePlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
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
            if (viewId == R.id.next) {
                boolean usePlaylist = isPlayingCurrentPlaylist();
                if (usePlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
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
            // Flips between sequential and shuffle, showing a toast for the new mode.
            if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
                return;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each step.
            if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message;
                switch (repeatMode) {
                    case OFF: {
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Negative indexes are ignored; a row click plays that track and logs a play event.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio204257");
    }

    /**
     * Only valid indexes get a menu. The track's title becomes the header along with a track-info
     * entry, and the optional sound and share entries follow their flags; the ringtone entry also
     * requires a phone device.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track index and the group id picks the action; an id of -1, or an
     * unknown group, goes to the base class. Download, cancel, play, info, sound, share, pause,
     * stop and restart each handle only their own group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case GROUP_CACHE_DOWNLOAD_NO_AUTOPLAY: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live tracks are cached. A bound cache service
                        // downloads directly; otherwise a DOWNLOAD intent starts the service.
                        if ((currentItem != null) && currentItem.isDownloadable() && !currentItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(currentItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);

                                this.startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }
                case GROUP_CANCEL_CACHE_DOWNLOAD: {

                    if ((playlist != null)&& (cacheService != null)) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    return true;
                }
                case GROUP_CACHE_DOWNLOAD_AUTOPLAY: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if ((currentItem != null) && currentItem.isDownloadable() && !currentItem.type.isLive()) {
                            // Builds a pending PLAY intent for the track, with its index, playlist
                            // id, manager prefix, title and a nested pending intent that reloads
                            // the saved list. The cache service gets this intent with the download
                            // so playback can start when the file is ready. Each PendingIntent
                            // takes its own request code from RequestCodes.next, so the platform
                            // keeps them as separate intents.
                            int autoplayFilterCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = currentItem.title;
                            Intent intent1 = new Intent("syvito.swahiliradio.audio.action.PLAY", null, this, AudioService.class);

                            intent1.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
                            intent1.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent1.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent1.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Audio204257_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                intent1.putExtra("syvito.swahiliradio.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio204257_PlaylistManager.createLoadIntent(this, "Audio204257_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                            intent1.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent currentIntent = PendingIntent.getService(this, autoplayFilterCode, intent1, 0);
                            if (currentIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(currentItem.uri, false, true, currentIntent);
                                } else {
                                    Intent downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", currentItem.uri);
                                    downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", currentIntent);

                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio204257");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached copy directly through the bound service, or through a DELETE
                // intent when the service is not bound.
                case GROUP_DELETE_CACHE_FILE: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(currentItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", currentItem.uri);

                                this.startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }
                case GROUP_PLAY:
                case GROUP_PLAY_ALTERNATE: {
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio204257");

                    return true;
                }
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual lookup.
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            trackInfoItem = currentItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }
                // Sound entries check write-settings access first; only then does the storage
                // permission step run. The track index travels as the second argument.
                case GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(REQUEST_PERMISSIONS_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSIONS_SET_RINGTONE, trackIndex);
                        }
                    }
                    return true;
                }
                case GROUP_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    return true;
                }
                case GROUP_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(REQUEST_PERMISSIONS_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSIONS_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    return true;
                }
                case GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                // The share text comes from describeItem; if it is empty, the app
                                // name wrapped in the listening_to string is shared instead.
                                String shareString = describeItem(currentItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }
                // Pause, stop and restart act only on the row that is the current track of the
                // service's list. Each resets the service's start index and turns autoplay off
                // before acting.
                case GROUP_PAUSE: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    return true;
                }
                case GROUP_STOP: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    return true;
                }
                // Restart on the current track seeks the service to 0 and zeroes the cached
                // progress. On any other track, only the cached progress is zeroed, which needs a
                // bound cache service.
                case GROUP_RESTART: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
     * item is kept and remembered only while refreshNeeded is true, and a spinner requested
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem menuItem = null;

        if (shareActionEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning == true) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items left unprocessed fall through to the base class. That includes the shuffle entries,
     * which never set processed, and the repeat entries when no list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {

                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share: {
                String shareString = "";

                // While the service has a track, the share text uses its now-playing text, unless
                // that is empty or "no track", followed by the current item's shareable uri.
                // Otherwise it describes the local current item; if the result is empty, the app
                // name is used.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }

                    // Add the URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareString = describeItem(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);

                startActivity(shareIntent);
                processed = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            }

            // Saves the scroll position before expanding, so the refreshed list can be restored to
            // the same row.
            case  R.id.refresh: {
                saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio204257");
                processed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                processed = true;
                break;
            }
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any running lookup and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The info dialog is inflated from the layout and reused while the platform keeps it; OK and
     * cancel both mark it as no longer shown. Cancelling the progress dialog stops the running
     * lookup and removes the dialog so it is created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    /**
     * Runs each time a managed dialog is shown. For the info dialog, it copies the stored fields
     * into views. For the progress dialog, it starts the lookup suited to the track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled in unless the dialog is meant to be showing and its view
                // exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title is replaced by the "no title" text instead of leaving the
                    // view blank.
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        textView.setText(trackTitle);
                    } else {
                        String trackTitle = getString(R.string.track_has_no_title);
                        textView.setText(trackTitle);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when the text is
                // non-empty and hidden together otherwise; the same pattern repeats for album,
                // year, stream info and description.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would have no height to scroll.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final View scrollRef = scrollView;
                            scrollView.post(new Runnable()  {
                                @Override
                                public void run() {
                                    scrollRef.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Without a pending item there is nothing to look up. The dialog is removed in a
                // posted call instead of during prepare.
                if (trackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                final AudioItem currentItem = trackInfoItem;
                // Live streams get a remote lookup only when isNewHtml reports a uri different
                // from lastHtml; otherwise the dialog opens with empty info, showing just the
                // title.
                if (currentItem.type.isLive()) {
                    // Just get the title and metadata from a live stream
                    if (isNewHtml(currentItem.uri)) {
                        trackInfoItem = currentItem;

                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoReady(TrackInfo trackInfo) {
                                showTrackInfoDialog(currentItem, trackInfo);
                            }
                        };

                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(currentItem.uri);

                        return;
                    }
                    showTrackInfoDialog(currentItem, TrackInfo.empty());
                    return;
                }

                trackInfoItem = currentItem;

                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfoReady(TrackInfo trackInfo) {
                        showTrackInfoDialog(currentItem, trackInfo);
                    }
                };

                if (currentItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;

                    try {
                        String uri = currentItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // For example, folder "f" and uri "a.mp3" open "f/a.mp3".
                        String fileName = ((folder == null) || "".equals(folder)) ? uri : folder + "/" + uri;
                        AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                        task.execute(assetFd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showToast(getString(R.string.unable_to_get_track_info, currentItem.title));
                                }
                            });
                        }
                    }
                } else {
                    // Tracks that are neither live nor assets are looked up by their uri.
                    UrlInfoTask task = new UrlInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(currentItem.uri);
                }
                return;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes. Repeat starts
     * from the off entry and switches only for the single-track and all-tracks modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int filterId;
        SubMenu subMenu = null;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    filterId = R.id.shuffle_mode_off;
                } else {
                    filterId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(filterId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                repeatMode = getRepeatMode();

                filterId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        filterId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        filterId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                item = subMenu.findItem(filterId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_SET_RINGTONE: {
                // Only the first result is checked, because each request asks for the single
                // storage permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSIONS_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
            }
        }

        // The pending fields are cleared whatever the outcome, including request codes handled by
        // the base class.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Checks, in order, that storage is mounted, that a list exists, that the index is valid, that
     * the track is not live, and that a ringtone goes only to a phone, showing a toast at the
     * first failure. It then hands the item, folder and sound type to the ringtone service, which
     * reports back through the SetRingtoneReceiver actions.
     */
    private void setSoundFromMenu(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneDevice() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(intent);
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the three RingtoneManager types used by the menu and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int type) {
        int soundNameId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundNameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                soundNameId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                soundNameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(soundNameId);
    }

    /**
     * Retries the content ad after the base class's delayed-load step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //-----------------------------------------------------------------------------
    // Name: setContentView
    //-----------------------------------------------------------------------------
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the playlist manager's answers. On load and expand, playerUpdateNeeded is computed
     * before the swap, against the old local list. The saved repeat and shuffle modes are
     * reapplied, since the manager's copy may carry other modes. The new list then goes to the
     * service, the rows and the indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("syvito.swahiliradio.Audio204257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playerUpdateNeeded = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audio204257_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();

                    // Pass the indicator
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written straight back through the manager; the expand
                    // branch skips this because the expand request already asked the manager to
                    // save.
                    savePlaylist();

                    // The service takes the new list only if it had no list or was on the old
                    // local one, so playback of an unrelated list is not replaced.
                    if (playerUpdateNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Make sure SeekBar info is updated
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("syvito.swahiliradio.Audio204257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from its sources.
                expandPlaylist();
            } else if ("syvito.swahiliradio.Audio204257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerUpdateNeeded = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audio204257_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();

                    // Pass the indicator
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerUpdateNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("syvito.swahiliradio.Audio204257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The current playlist was saved successfully
                // nothing to do
            } else if ("syvito.swahiliradio.Audio204257.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; only an expansion error needs handling,
                // which stops the spinner.
                String statusString = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // An error occurred during playlist expansion.
                            stopRefreshSpinner();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to handle
        }
    }

    /**
     * Applies playback broadcasts to the controls, ignoring every broadcast unless the service is
     * playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
                // Update the gui based on the new state
                String stateName = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
                intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);

                // Preparing and Playing show the pause button and stop the blinking; Playing also
                // restarts the progress loop through updateSeekBar. Paused shows the play button
                // and starts the blinking. Stopped zeroes the bar and clears the title unless it
                // already reads "no track".
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        // Set the track title
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        // Disable the play button
                        updatePlayPauseButtons(true);

                        // Stop the blinker
                        stopBlinking();

                        // Set the seekbar progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }

                    case Playing: {
                        // Make sure SeekBar info is updated
                        updateSeekBar();

                        // Disable the play button
                        updatePlayPauseButtons(true);

                        // Stop the blinker
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        // Enable the play button
                        updatePlayPauseButtons(false);

                        // Start the blinker
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Enable the play button
                        updatePlayPauseButtons(false);

                        // Stop the blinker
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Rows are redrawn after every state change so each row's playing indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Get the media player position
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing, and it moves both the
                    // bar and the label.
                    int position = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Update the indicator
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTime(currentTime);
                }
            } else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the "no track" string. Non-empty text is blanked while the
                // service is stopped and the title is not already "no track".
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    // Clear the text if the player has stopped
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title, so updateSeekBar keeps them until the
                // status reads "no track" again.
                String errorMessage = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the service's
     * playback. The activity field has to be set before execute, because every step reads through
     * it. The result tells onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Audio204257 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Find out if the playlist, cache and audio playlist are all aligned...
                boolean wifiConnected = NetworkPolicy.isCacheAllowed();
                boolean networkUsable = NetworkPolicy.isDownloadAllowed();
                // With the service bound, the loop also syncs playing states. The current item is
                // taken from the service only when its list matches this one; otherwise an empty
                // item matches no row.
                if (activity.audioService != null) {

                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int index = 0; (index < itemCount) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Keep the cache updated - must handle both pinned and non-pinned
                            // items, otherwise cache file hashmap builds up over time
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // An entry flagged downloaded loses that flag unless caching is
                                // allowed and its file exists. An entry in the DOWNLOADED state
                                // without the flag gains the flag when both conditions hold and
                                // falls back to NONE otherwise. Example: a flagged entry whose
                                // file was deleted is unflagged, and changed becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(wifiConnected && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the track is downloadable and not live. Entries left PLAYING or
                                // STREAMING for a track that is no longer current become STOPPED.
                                if (networkUsable && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri, false);
                                    }
                                } else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) && (!sameList || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Get the status of the audiotrack item
                            if (sameList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState;
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setItemStatus(uri, cacheState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service, only the downloaded flag is reconciled, by the same
                    // rules. Rows that need no change continue early so they do not set changed.
                    int itemCount = activity.playlist.size();

                    for (int index = 0; (index < itemCount) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            // Keep the cache updated - must handle both pinned and non-pinned items,
                            // otherwise cache file hashmap builds up over time
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && changed.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
