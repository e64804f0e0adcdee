/*
 * Runs an Android audio player screen: a RecyclerView playlist with play, pause, previous, next,
 * shuffle, repeat and seek controls, a track info dialog, and per-track actions such as setting a
 * ringtone, sharing and managing cache downloads. Playback lives in AudioService, and
 * Audio502166_PlaylistManager loads, expands and saves the playlist. The screen sends both of them
 * start intents, calls the bound AudioService directly, and hears back through local broadcasts.
 * Previous, next and seeking act on the player only while the local playlist matches the player's;
 * otherwise previous and next just move the local selection. onStart binds and registers the
 * receivers, and onStop saves, unbinds and unregisters.
 */
package syvito.swahiliradio;

import android.Manifest.permission;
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
 * Acts as its own click, row-click, context-menu and activity-callback listener, which is why
 * refreshAdapter passes this instance to the playlist adapter three times. The fields fall into
 * groups: service references and binding flags, views looked up on first use, track info dialog
 * state that onSaveInstanceState and onCreate carry across recreation, and pending permission
 * state that must outlive a system dialog or the settings screen.
 */
public class Audio502166 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        ActivityCallbacks.ActivityResultCallback, ActivityCallbacks.ActivityCallbackListener {
    private static boolean initialized = true;
    // Reconciles the cache item states with the playlist and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist, services and list the task reads and updates.
         * doInBackground dereferences it before any null check, so it has to be assigned before
         * execute is called.
         */
        Audio502166 activity;
        @Override
        protected final Boolean doInBackground(Void[] params) {
            // Returns true only when some cache entry was rewritten, which tells onPostExecute to
            // redraw. With the player bound it also copies the playback state onto entries.
            // Without the player it only checks the downloaded flags against the files on disk.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both policies are read once per run, so a policy change while the loop runs
                // takes effect on the next run.
                boolean cachingAllowed = NetworkPolicy.isCacheAllowed();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Matching the current item only counts when this screen's playlist is the one
                    // the player holds. Otherwise the current item is AudioItem.empty(), and the
                    // later mirroring step is also skipped by its currentPlaylistPlaying test.
                    boolean currentPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylistPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked before each item, so cancel(true) from onStop stops the scan
                        // between items. AsyncTask then calls onCancelled instead of
                        // onPostExecute, so a cancelled run never redraws the list.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // The item's uri is the key the cache service stores this entry under.
                            String fileName = item.uri;
                            boolean matchesCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                // An entry flagged as downloaded loses the flag when caching is no
                                // longer allowed or its file is absent from the cache directory.
                                // For example, a missing file turns the flag false and sets
                                // changed to true.
                                if (cacheItem.downloaded) {
                                    if (!cachingAllowed || !activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when the download policy
                                // allows it and the item is downloadable and not live. Starting a
                                // download does not set changed, so the list is not redrawn for
                                // it.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylistPlaying || !matchesCurrent)) {
                                    // An entry still marked as playing or streaming that is not
                                    // the player's current item on this playlist becomes STOPPED.
                                    // For example, after the player moves from track 2 to track 3,
                                    // track 2's PLAYING entry becomes STOPPED here, and track 3 is
                                    // set in the next block.
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs whether or not the cache service had an entry for this uri.
                            // Only the playing and paused cases write a state, so a stopped player
                            // leaves the entry's status as it is.
                            if (currentPlaylistPlaying && matchesCurrent) {
                                // Mirror the player's state on the current item.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the downloaded flag is reconciled. Items that
                    // need no repair reach a continue statement and so leave changed untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry whose file is present and whose caching
                                    // is allowed needs nothing, so it is skipped without recording
                                    // a change.
                                    if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(fileName, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Without a player, no other state has anything to reconcile.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }
        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only when the scan changed something. notifyDataSetChanged rebinds every
            // row, so each row shows its updated cache state.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves it through AppTheme.getActivityIndex. It selects the app
     * name used as the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Holds menu code 1, 2 or 3 (ringtone, notification or alarm) while a permission request or
     * the settings screen is open; -1 means nothing is pending. The same code is the permission
     * request code that onRequestPermissionsResult switches on.
     */
    private int pendingPermissionCode = -1;
    /**
     * Holds the playlist position of the track awaiting a permission result; -1 means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * The last text given to the title, recorded even when the view was not found. It is saved in
     * the bundle and compared with the no_track string to decide whether a later status may
     * overwrite the title.
     */
    private String statusText;
    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop,
     * so a null reference means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It gates the save in onStop and the reload in onRestart, and it is kept in the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter plays track 0 if the player is stopped, or paused on another
     * playlist, and a new service connection plays track 0. Both then clear the flag, and onCreate
     * sets it to false.
     */
    private boolean refreshPending;
    /**
     * Set while the framework collects the non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    // UI references.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up on first use and nulled in onStop and playTrack so that it is found again.
     * updateSeekBar also treats a null view as permission to refill the title from the player.
     */
    private TextView trackTitleView;
    /**
     * Looked up again on each updateSeekBar call and nulled in onStop. Position broadcasts and
     * progress polling do nothing while it is null.
     */
    private SeekBar seekBar;
    /**
     * The toolbar refresh item when the menu keeps it, otherwise null. The spinner is shown by
     * swapping an action view into this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheNotifier pendingLoader;
    /**
     * Tint for the main controls and time and title text until applyThemeColors computes colors
     * from the theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * The last toolbar swatch color, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * serviceBound follows the player connection. bindRequested is set whenever bindService is
     * called and reset in onStop together with serviceBound, so onStart skips binding while a
     * connection is pending.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    // Menu items.
    private boolean showRingtoneOption = false;
    /**
     * These show flags start false. onCreateContextMenu adds the matching entry, and
     * onContextItemSelected acts on its choice, only when the flag is true.
     */
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = false;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown permanently or
     * removed.
     */
    private boolean showShareAction = false;
    // Toggles the current time view while playback is paused.
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from info lookup
     * callbacks run on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Set from the binder on connect and cleared in onDestroy. It is left set after onStop
     * unbinds.
     */
    private AudioService audioService;

    // Track info dialog such as ID3 tag and shoutcast info.
    // These are saved so the dialog can be recreated after a configuration change.
    boolean showingTrackInfo;
    /**
     * Inflated once by onCreateDialog(2) and filled by onPrepareDialog each time that dialog is
     * shown. onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is reset to 0 for new info and restored after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is parceled into
     * the saved bundle so that onCreate knows a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live item's uri by isNewHtml. volatile makes a write from another thread
     * visible to the main thread.
     */
    volatile String lastBadHtml;

    // Used to control action bar refresh icon rotation.
    private boolean progressWhenReady;

    // Whether the refresh action is shown in the options menu.
    private boolean needRefreshAction;

    /**
     * This screen's copy of the playlist. On a service connection it is replaced by the player's
     * own instance when the two match, so both then refer to one object.
     */
    private Playlist playlist;
    // Track to play automatically, taken from the launching intent.
    private int autoPlayTrack = -1;
    // Last display rotation.
    private int lastRotation = -1;
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder, and serviceRef.get() yields the running
            // service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // selectFile runs before loadAndMerge on every connection.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio502166_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    private AudioCacheService audioCacheService;
    
    /**
     * Each tick applies blinkVisible and then flips it, so starting from false the time label goes
     * hidden, shown, hidden, and so on. stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer =
        new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    /**
     * Connecting hands the playlist between screen and player in one direction or the other. A
     * player with no playlist gets the local list, a matching player list replaces the local one,
     * and a different non-empty player list is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed first so that it reflects the player as soon as the
            // connection exists.
            updateSeekBar();
            // If the player was paused on this playlist while the screen was away, the paused
            // blink resumes on reconnect.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the playlists match, the activity adopts the service's instance, which
                    // keeps the player's current index and order, and points the adapter at it.
                    if (playlist.matches(serviceList)) {
                        // Use the service's copy of the playlist.
                        playlist = serviceList;
                        // Start current track from beginning.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no playlist. Set it.
                    audioService.setPlaylist(playlist);
                    // Start current track from beginning.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent wins over a pending refresh. Either
                // one is played once and then cleared, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons are refreshed from the saved modes after every connection, whether or not
            // a playlist was handed over.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Obtained in onCreate. All three receivers are registered with it, so they only get
     * broadcasts sent through LocalBroadcastManager inside the app.
     */
    private LocalBroadcastManager broadcastManager;
    // Updates progress while player is playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Re-posts itself every 1000 ms only while the player reports playing, so the chain
            // ends by itself after a pause or stop; updateSeekBar starts it. An unknown position
            // of -1 is passed to the seek bar as is while the label shows 0:00.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) { // if not unknown
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // This Runnable will run again in 1 second.
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };


    // Builds the share text describing the given audio item.
    private String listeningToText(AudioItem item) {
        // For title T with album A and artist R the text is "T (A, R)"; with only a year Y it is
        // "T (Y)"; a shareable uri is appended after a space. An item without a title falls back
        // to its uri, and a null item leaves the text empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }
                if (item.hasShareableUri()) {
                    // There's a web link to this audio.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // Fall back to the item's location.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text goes through the listening_to format.
        return getString(R.string.listening_to, text);
    }
    /**
     * Maps types 1, 2 and 4, as used by setAsRingtone, to display names. Any other value throws
     * IllegalArgumentException, so callers must turn menu code 3 into 4 first.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }
        return typeName;
    }
    private void stopRefreshSpinner() {
        // Removes the spinner action view and clears progressWhenReady, so a later menu rebuild
        // does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        progressWhenReady = false;
    }

    private void showToast(String message) {
        // Null or empty messages show nothing. Otherwise the shared toast gets the new text and is
        // shown again, so fast repeated taps replace messages rather than stacking them.
        if (message != null && message.length() > 0) {
            // If there is already a toast showing, modify and use it.
            if (toast == null) {
                // No toast is already showing. Create a new one.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestRingtonePermission(int ringtoneType, int itemPosition) {
        // The menu code and track position are recorded first because the result may arrive later,
        // in onRequestPermissionsResult or onActivityResult. When storage permission is already
        // granted, the action runs at once with menu code 3 turned into type 4. For example,
        // choosing alarm on track 5 calls setAsRingtone(5, 4).
        pendingPermissionCode = ringtoneType;
        pendingRingtoneType = itemPosition;
        if (ContextCompat.checkSelfPermission(this,
                permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, an explanation dialog comes first.
            // OK requests the permission with the pending menu code as request code; Cancel, any
            // other button or dismissal clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio502166.this,
                                                new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed. Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1: setAsRingtone(itemPosition, 1); break;
                case 2: setAsRingtone(itemPosition, 2); break;
                case 3: setAsRingtone(itemPosition, 4); break;
            }
            // Cleared because the action has already run.
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void loadPlaylist(long maxRestoredAge) {
        // Starts the manager's LOAD command with the saved file name and a maximum age in
        // milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and PlaylistManagerReceiver expands a fresh playlist on the latter.
        Intent intent = new Intent("syvito.swahiliradio.Audio502166.PlaylistManager.action.LOAD", null,
                this, Audio502166_PlaylistManager.class);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio502166_playlist.json");
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxRestoredAge);
        startService(intent);
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons, so each caller switches on which button was
        // pressed. Dismissing the dialog without pressing a button goes to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // May be called from a lookup callback, so it clears the lookup state at once and posts
        // the UI work to handler. On the main thread it closes the progress dialog, fills the info
        // fields and shows dialog 2, whose content onPrepareDialog sets from those fields.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A null result, or the TrackInfo.empty() instance (compared by reference),
                    // shows only the item title. The stream section is left empty, so
                    // onPrepareDialog hides it.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Line breaks use the platform separator. The stream section lists online
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, one per line.
                        String lineBreak = System.getProperty("line.separator");
                        // With a song title, the dialog title reads the item title, a blank line,
                        // then the song title, for example "Station", blank, "Song". An empty song
                        // title leaves just the item title.
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
                                item.title + lineBreak + lineBreak + trackInfo.getSongTitle() :
                                item.title;
                        // Generate Shoutcast information.
                        trackInfoShoutcast = "" +
                                getString(trackInfo.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                lineBreak +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) +
                                lineBreak +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) +
                                lineBreak +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    }
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // sections for info shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds dialog 2 through onCreateDialog on first use and runs
                    // onPrepareDialog before every show.
                    showDialog(2);
                    isNewHtml(item.uri);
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

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only changes the tint and keeps whatever drawable is already set. The other
        // modes also reset the drawable to the shuffle icon and use the inactive tint.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to the local playlist, reshuffling it when shuffle is turned on, and
        // then to the player's playlist. It then saves the mode and shows message if one is given.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's list is reshuffled only when hasSameOrder reports that it differs
                // from the local list. When the player holds the very object shuffled above, it is
                // not shuffled a second time.
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !serviceList.hasSameOrder(playlist);
                }
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, where getSavedShuffleMode reads it. commit writes
                // synchronously before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        // ONE_TRACK switches to the repeat-one drawable. OFF uses the inactive tint, while
        // ONE_TRACK and ALL_TRACKS use the active tint.
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Sets the player's mode first, then the local playlist's, then the icon, then the saved
        // REPEAT_MODE preference. getRepeatMode prefers that preference over both playlists.
        if (audioService != null) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // If current playlist isn't playing, then don't show pause.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        // When both views exist, exactly one of play and pause ends up visible. Both buttons are
        // looked up on first use.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns whether the specified html is one that hasn't been seen before.
    private boolean isNewHtml(String html) {
        // Null is never new. Any other string counts as new unless it equals lastBadHtml, which
        // lets a live item skip the remote lookup.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // for the file inside the service's cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void inlineMergePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound player and a new playlist. When the player has no
        // playlist, the new one is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // This block is skipped when the player's list equals the playlist field. Both
                // callers assign the new list to that field first, so the comparison is with the
                // new list itself.
                if (!serviceList.equals((Object) playlist)) {
                    // A player list that does not match the new one is kept, and the new list is
                    // not handed over.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The player's current index is reused if it still points at the player's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by uri. For example, if index 4 holds the current item, 4 is
                    // reused; if not, and the item sits at 6 in the new list, 6 is used.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's playback state is copied even when the match checks were skipped,
                // so saveListState records the player's real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Each hand-over also resets startIndex to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int itemPosition) {
        // Records the pending choice and explains why system settings access is needed. OK opens
        // the system write-settings screen for this package with request code 50, which
        // onActivityResult handles; Cancel or dismissal drops the pending choice.
        pendingPermissionCode = ringtoneType;
        pendingRingtoneType = itemPosition;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:syvito.swahiliradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void setTotalTime(String text) {
        // setTotalTime, setCurrentTime and setTrackTitle each look up their view once and keep it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyThemeColors(final int themeColor) {
        // A themeColor of -1 means none was given. The primary color then comes from the toolbar
        // theme if one is declared; otherwise the current primaryColor stays. The secondary color
        // defaults to the primary and is derived from the toolbar theme when there is one.
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveTheme(this, toolbarThemeResId));
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, toolbarThemeResId), primaryColor);
        }
        // Play, pause, previous, next, the title, current time and total time get the primary
        // color. The shuffle and repeat indicators get the secondary color until updateShuffleIcon
        // and updateRepeatIcon tint them by mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    private void setAsRingtone(final int itemPosition, final int ringtoneType) {
        // Checks run in this order: external storage mounted, playlist present, valid position,
        // not a live stream, and for type 1 a phone radio. The first failure shows a long toast.
        // For example, a device with PHONE_TYPE_NONE cannot set a ringtone but can set a
        // notification sound.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String typeName = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work, receiving the item, the playlist
                        // folder and the type. Its results come back as broadcasts to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(Audio502166.this, SetRingtoneService.class);
                        intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int index) {
        // The index is selected in the local playlist even when the player is not connected yet.
        // The item itself comes from the adapter, so recyclerView must already exist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // Start audio service to play given audio item.
        if (item != null && audioService != null) {
            // Copy current playlist to service.
            audioService.setPlaylist(playlist);
            // Start current track from beginning.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play command goes through startService with the track index, so the service
            // keeps running as a started service even after this screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes updateSeekBar treat the title as not yet shown and
            // refill it from the player.
            trackTitleView = null;
            // If the player is not bound yet, binding with the same intent leads to
            // onServiceConnected, which refreshes the seek bar instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                // Refresh title, time, and seekbar.
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio502166_activity_title);
    }

    private static String analyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setTrackTitle(String path) {
        // statusText is updated even when the view cannot be found.
        statusText = path;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(path);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void expandPlaylist() {
        // Publishes a playlist description (resource path, saved modes and owner class) through
        // the manager's static setCurrentPlaylist. It then starts the EXPAND command with the
        // resource arrays of track files, titles, descriptions and types. The result arrives as
        // PLAYLIST_EXPANDED, or as an ERROR broadcast whose ERROR_EXPANDING status stops the
        // spinner started here.
        Intent intent = new Intent("syvito.swahiliradio.Audio502166.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio502166_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio502166/playlist_10";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio502166_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio502166_track_files);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio502166_track_titles);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio502166_track_descriptions);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio502166_track_types);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio502166_playlist.json");
        // This service saves the playlist after expanding it.
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    // Notify adapter that data has changed.
    private void refreshAdapter() {
        // Does nothing before onCreate has found the list. The adapter is created once and
        // afterwards only receives the new playlist; the saved scroll position is then restored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio502166));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        // A requested track plays only if the player is stopped, or paused on a different
        // playlist, so active playback is not interrupted; the request is dropped either way. A
        // pending refresh plays track 0 under the same rule, and with neither pending the method
        // ends here.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Just do it once.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Just do it once.
            refreshPending = false;
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // We are playing if our playlist is the same as the service playlist.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by the shuffle and repeat settings. The list position
        // uses the activity's own getPreferences file instead.
        return getSharedPreferences(
                "syvito.swahiliradio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives OFF. A stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL. A stored name that is not a ShuffleMode constant
            // makes valueOf throw IllegalArgumentException.
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins. The playlist's mode and then the player's are used only when
        // no preference could be read, with SEQUENTIAL as the last resort.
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: the preference first, then the playlist, then the player,
        // then OFF.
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

    // Restores the saved list position.
    private void restoreListIndex() {
        // Scrolls to the position saved by saveListState, or to 0 when nothing is saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Save list position and player state in preferences.
    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible, plus the
            // playlist's playback state and current index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Write-settings access is a runtime grant only from Android M onward; earlier versions
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhoneService() {
        // Defaults to true, including when no telephony manager is available; only a phone type of
        // NONE makes it false.
        boolean present = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            present = false;
        }
        return present;
    }

    private static boolean isExternalStorageMounted() {
        // Read-only or absent storage counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        // When the refresh item exists, the progress view replaces its icon at once. Otherwise
        // progressWhenReady makes onCreateOptionsMenu start the spinner once the menu is built.
        boolean protect = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            protect = false;
        }
        progressWhenReady = protect;
    }

    private void updateSeekBar() {
        // Looks up the seek bar on every call. The bar is active only when this playlist is the
        // player's: max and progress then come from the player's duration and position, and
        // polling starts if it is playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refilled from the player only when the title view has not been
                    // looked up, no status is known, or the status reads no_track. Otherwise a
                    // shown error message stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // We are not displaying an error on the status.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) { // if known
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) { // if known
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags act: they seek the player
                // when its playlist is ours, and they move the time label in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only react to changes made by the user.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Not using the audio service, so make the seekbar inert.
                seekBar.setEnabled(false);
                // The inactive state resets both time labels to 0:00, sets the no_track title,
                // stops blinking and redraws the list; recyclerView must exist.
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Has the playlist manager save the current playlist.
    private void savePlaylist() {
        // The playlist reaches the manager through its static setCurrentPlaylist before the SAVE
        // command is started.
        Intent intent = new Intent("syvito.swahiliradio.Audio502166.PlaylistManager.action.SAVE", null,
                this, Audio502166_PlaylistManager.class);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio502166_playlist.json");
        Audio502166_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Acts only once the time view has been found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the menu codes set by requestRingtonePermission, and code 3
        // maps to type 4. pendingRingtoneType supplies the track position.
        switch (requestCode) {
            case 1:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset pending operation.
        pendingPermissionCode = -1;
        // This clearing runs for every request code, granted or not, including codes passed to
        // super.
        pendingRingtoneType = -1;
    }

    @Override
    public final void onItemClick(int trackNumber) {
        // Negative positions are ignored. Otherwise the row's track plays and a Play analytics
        // event is logged.
        if (trackNumber < 0) {
            return;
        }
        playTrack(trackNumber);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio502166");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackNumber) {
        // Each entry's group id names the action and its item id carries the track position, which
        // onContextItemSelected reads back. Nothing is added for a position outside the playlist,
        // and the track info entry needs a non-null item.
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem item = playlist.getItem(trackNumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. If access is now granted, the storage step continues
        // with the saved choice; otherwise the choice is dropped.
        switch (requestCode) {
            case 50:
                // Returning from the settings screen; check the permission again.
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
                        requestRingtonePermission(pendingPermissionCode, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            // Dispatches on the tapped view's id. Play, pause and stop need a connected player,
            // while previous and next fall back to moving the local selection when this playlist
            // is not the player's.
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Copy current playlist to service.
                        audioService.setPlaylist(playlist);
                        // Start current track from beginning.
                        audioService.startIndex = 0;
                        // Play hands the local playlist to the player and plays its current index
                        // (0 without a playlist) with player type 0.
                        intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio502166");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Moves the local selection and redraws the list without touching the
                        // player.
                        playlist.previous();
                        RecyclerView.Adapter adapter2 =
                                recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 =
                                recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so a tap in that state turns
                    // shuffle off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast naming the new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track number; -1 means the item was not added by onCreateContextMenu.
        int trackNumber = menuItem.getItemId();
        if (trackNumber == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The group id picks the action and the item id is the track position. Group 6 is track
        // info; 1 to 3 are ringtone, notification and alarm; 4 is share; 11 downloads then plays;
        // 12 downloads; 13 cancels a download; 14 and 15 play; 16 pauses; 17 stops; 18 rewinds; 19
        // deletes the cached file. Unknown groups go to super, and handled ones return true.
        switch (menuItem.getGroupId()) {
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackNumber);
                    if (item != null) {
                        // Remembers the item and shows the progress dialog; onPrepareDialog(3)
                        // then starts the lookup for pendingItem.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:
                if (showRingtoneOption) {
                    // With write-settings access, the storage permission step follows. Otherwise
                    // the system settings screen is visited first, and onActivityResult resumes
                    // the flow.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackNumber);
                    } else {
                        requestWriteSettingsPermission(1, trackNumber);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackNumber);
                    } else {
                        requestWriteSettingsPermission(2, trackNumber);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackNumber);
                    } else {
                        requestWriteSettingsPermission(3, trackNumber);
                    }
                }
                break;
            case 4: {
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackNumber);
                        if (item != null) {
                            String text = listeningToText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
                            }
                            // Shares the text as plain text through ACTION_SEND. No intent is sent
                            // when the item or playlist is missing.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Download the track and play it once it is cached.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackNumber);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Two request codes from RequestCodes.next() keep the load and play
                        // PendingIntents apart, because PendingIntents whose intents differ only
                        // in extras are told apart by request code.
                        int requestCode = RequestCodes.next();
                        String title = item.title;
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager prefix, the title when present, and a PendingIntent that
                        // asks the manager to load the saved playlist.
                        Intent playIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackNumber);
                        playIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio502166_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("syvito.swahiliradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio502166_PlaylistManager.createLoadIntent(this,
                                "Audio502166_playlist.json");
                        playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // The download goes directly to the bound cache service, or as a DOWNLOAD
                        // command with autoplay when the service is not bound. Either way the play
                        // PendingIntent travels with it.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.swahiliradio.extra.FROM_URI", item.uri);
                                intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
                                intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio502166");
                        } else {
                            Toast.makeText(
                                    this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackNumber);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Without a bound cache service, the download is requested by command with
                        // autoplay off.
                        if (audioCacheService == null) {
                            // The cache service isn't bound. Use a command to download.
                            Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("syvito.swahiliradio.extra.FROM_URI", item.uri);
                            intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(item.uri, false);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackNumber);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(trackNumber);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio502166");
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause acts only when the chosen row is the current track of the playlist the
                    // player holds; other rows are ignored.
                    boolean current = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNumber);
                    if (current) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    // Stop follows the same current-track rule as pause.
                    boolean current = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNumber);
                    if (current) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // For the current track the player seeks to 0 and the saved cache progress is
                    // reset. For any other track only the saved progress is reset, which needs the
                    // cache service. The list redraws in both cases.
                    boolean current = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNumber);
                    if (current) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
                    } else {
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound cache service, or by a DELETE
                        // command when the service is not bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The controls stub is inflated before the buttons are looked up, and
        // the list is set up before a playlist can be shown. The bundle is read before the
        // playlist source is chosen, because a restored info dialog changes the allowed playlist
        // age.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio502166_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout declares for its root.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to its content do not change its own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityIndex == -1) {
            activityIndex = AppTheme.getActivityIndex(this);
        }
        boolean dialogPending;
        if (savedInstanceState != null) {
            // A restored info dialog or a lookup still in flight marks a dialog as pending.
            dialogPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dialogPending;
            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                dialogPending = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The refresh and expandability flags come back from the bundle, so the menu and
            // onStop behave as they did before recreation.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            dialogPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent is played once the adapter or the player
            // connection is ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // While the manager is idle, the source is chosen now: an expandable playlist is loaded
        // from its saved file, and a fixed one is built from resources and shown at once. While
        // the manager is busy, its broadcast will deliver the playlist, and an expansion in
        // progress shows the spinner.
        if (!Audio502166_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio502166_track_types,
                    R.array.Audio502166_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old unless a track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !dialogPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio502166/playlist_10";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio502166_track_files,
                        R.array.Audio502166_track_titles,
                        R.array.Audio502166_track_descriptions,
                        R.array.Audio502166_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio502166_track_types, R.array.Audio502166_track_files);
            }
            if (Audio502166_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Initial tints come from the toolbar theme; onToolbarSwatchReady replaces them when a
        // swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info and dialog 3 is the lookup progress; any other id goes to
        // super.
        switch (id) {
            case 2:
                // The dialog's content is filled in onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Closing the info dialog with OK or by cancelling clears
                                // showingTrackInfo, so the dialog is not restored after
                                // recreation.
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running lookup and forgets the
                        // pending item.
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

    // Menu items that are not used are removed from the menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int drawableId = R.drawable.ic_share_black_24dp;
                    shareMenuItem.setIcon(drawableId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is kept only for an expandable playlist. A spinner requested before
            // the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Remove the refresh menu item so it doesn't do anything.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // Shuffle choices leave handled false, so super also receives them. The repeat choices act
        // only when a playlist exists.
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // If playing, the user wants to share what we're playing.
                String sharedText = "";
                // Prefers what the player is playing: its now-playing text unless that reads
                // no_track, plus a shareable uri. Without a track the local current item is used,
                // and with no text at all the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = listeningToText(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to,
                            AppTheme.getAppName(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // Save list index so it can be restored after the refresh.
                saveListState();
                // expandPlaylist rebuilds the playlist in the manager, and refreshAdapter later
                // scrolls back to the position saved just before.
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio502166");
                handled = true;
                break;
            case R.id.stop:
                // Stop audio service if it's running.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Shows only a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save list state in case we stop immediately.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while the info dialog is meant to be showing and its view exists.
                // Each section's heading, divider and text are shown only when its field is
                // non-empty; for example, an empty album hides all three album views.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text, letting the saved offset apply to it.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Starts the lookup for pendingItem. A live item whose uri equals lastBadHtml
                // shows empty info without any fetch; other live items use RemoteInfoTask, asset
                // items AssetInfoTask, and all other items UrlInfoTask. Each callback posts to
                // handler, closes the progress dialog and shows the result.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, TrackInfo.empty());
                            return;
                        }
                        pendingItem = item;
                        TrackInfoTask.Callback callback =
                                new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoReady(final TrackInfo trackInfo) {
                                // Show the result on the main thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, trackInfo);
                                        }
                                    });
                                }
                            }
                        };
                        RemoteInfoTask loader = new RemoteInfoTask(callback);
                        infoTask = loader;
                        loader.execute(item.uri);
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Callback callback =
                                new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoReady(final TrackInfo trackInfo) {
                                // Show the result on the main thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, trackInfo);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String fileName = item.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                // An asset name is joined to the playlist folder: folder "music"
                                // and uri "a.mp3" open "music/a.mp3". An empty or absent folder
                                // uses the uri alone.
                                if (assetPath != null && !"".equals(assetPath)) {
                                    fileName = assetPath + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the lookup is cleared and the
                                // info dialog shows only the item's own title and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // Show the result on the main thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask loader = new UrlInfoTask(callback);
                            infoTask = loader;
                            loader.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the current shuffle and repeat modes before the menu
        // shows.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. An EXPANDED status re-runs
        // expansion, and a SAVED status reloads the saved file with the same age limit as
        // onCreate.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio502166_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The manager broadcasts the loaded playlist.
                loadPlaylist(86400000L);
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
        // The framework calls this when it retains the instance across a configuration change, and
        // the flag records that.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Everything in here is restored in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds with a START intent and player type 0 unless a binding exists or is pending;
        // BIND_AUTO_CREATE creates the service if needed. Receivers are registered only when not
        // already registered, and the seek bar is refreshed last so it shows the player's state.
        streamMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("syvito.swahiliradio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Local broadcasts from the audio service.
            IntentFilter audioFilter =
                    new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
            audioFilter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("syvito.swahiliradio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Local broadcasts from the ringtone service.
            IntentFilter ringtoneFilter =
                    new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // Local broadcasts from the playlist manager.
            IntentFilter playlistFilter =
                    new IntentFilter("syvito.swahiliradio.Audio502166.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("syvito.swahiliradio.Audio502166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("syvito.swahiliradio.Audio502166.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("syvito.swahiliradio.Audio502166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("syvito.swahiliradio.Audio502166.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding. After that, the sync task is cancelled, the player unbound, the receivers
        // unregistered, cached views dropped and the spinner stopped.
        super.onStop();
        // Save playlist if it is expandable and the manager isn't busy with it.
        if (playlistExpandable && !Audio502166_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.
                    unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.
                    unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.
                    unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected boolean isDetailActivity() {
        boolean detail = false;
        return detail;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onDestroy() {
        // Cancels a running lookup, then drops the pending item and the player reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, int themeColor) {
        // A swatch of -1 means none, which keeps the controls' background. The theme color is
        // passed on to applyThemeColors, where -1 again means use the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Copies player broadcasts into the controls, but only while this playlist is the
         * player's; broadcasts about another playlist are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If playlist is not playing, return.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
                intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold a PlaybackState name; a missing or unknown
                // name throws.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateExtra);
                // Preparing shows the pause button and resets the time. Stopped resets the time,
                // shows play and clears the title unless it reads no_track. Playing refreshes
                // everything through updateSeekBar, and Paused shows play and starts blinking. The
                // list redraws afterwards for any state.
                switch (state) {
                    case Preparing:
                        // After starting service, set title from service.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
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
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Update current time, and update status from service.
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Update play and pause icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives as SEEK_POSITION, defaulting to 0, and moves both the
                    // bar and the time label.
                    int position = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty one is blanked while the player is
                // stopped and the title shows something other than no_track.
                if (playingText != null && playingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Playback is stopped, so clear the displayed text.
                        playingText = "";
                    }
                } else {
                    playingText = getString(R.string.no_track);
                }
                setTrackTitle(playingText);
            } else if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
                // Errors are shown in place of the title. Because statusText then differs from
                // no_track, updateSeekBar leaves the message in place while the title view is
                // known.
                String error = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlists delivered by the playlist manager. LOADED and EXPANDED both adopt the
         * new playlist with the saved modes, merge it into the player and redraw; LOADED also
         * saves it and refreshes the seek bar. NOT_LOADED starts an expansion, and EXPANDED or an
         * ERROR_EXPANDING status stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.swahiliradio.Audio502166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the player has
                // no playlist or holds one matching the old local list, for example when the
                // player is playing this screen's list, and then the new list is given to the
                // player after the merge.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap, so the new playlist takes the current
                // settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio502166_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineMergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded playlist is handed back to the manager to be saved.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        // Start from beginning.
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Resumes blinking if the player is paused on this list.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("syvito.swahiliradio.Audio502166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create a new playlist if none could be loaded.
                expandPlaylist();
            } else if ("syvito.swahiliradio.Audio502166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for LOADED, made before the field is replaced.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio502166_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineMergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        // Start from beginning.
                        audioService.startIndex = 0;
                    }
                }
                // Applies whether playlist loaded or not.
                stopRefreshSpinner();
            } else if ("syvito.swahiliradio.Audio502166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("syvito.swahiliradio.Audio502166.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
            if ("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("syvito.swahiliradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
