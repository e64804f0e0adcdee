/*
 * Shows one audio playlist as a list with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService while AudioCacheService tracks
 * downloads and stored progress. The playlist comes from one of two places: it is built straight
 * from resource arrays, or, when it is expandable, it is loaded or expanded by
 * Audio116539_PlaylistManager, which hands it back through a static slot and announces the result
 * with a local broadcast. The activity and the service share Playlist objects, so current index,
 * shuffle order and playback state changes made on one side are seen by the other. onStart binds
 * the service and registers the broadcast receivers, and onStop undoes both and saves the
 * playlist. Long-pressing a track opens a context menu that can set it as a ringtone, notification
 * or alarm sound after two permission round trips, share it, or fetch track info for a dialog.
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
 * The activity is its own click, playlist item click and context menu listener, so PlaylistAdapter
 * rows and the control buttons all call back into the methods below. It also implements the
 * ActivityCallbacks result and listener interfaces.
 */
public class Audio116539 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,  ActivityCallbacks.ActivityResultCallback, ActivityCallbacks.ActivityCallbackListener
{
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate. Each key
     * must stay the same on both sides, or the restored value silently falls back to the Bundle
     * default (false, null or 0).
     */
    private final static String SHOWING_TRACK_INFO_SAV = "ShowingTrackInfo";
    private final static String LAST_BAD_HTML_SAV = "LastBad7Html";
    private final static String GETTING_TRACK_INFO_SAV = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE_SAV = "TrackInfoTitle";
    private final static String TRACK_INFO_ARTIST_SAV = "TrackInfoArtist";
    private final static String TRACK_INFO_ALBUM_SAV = "TrackInfoAlbum";
    private final static String TRACK_INFO_YEAR_SAV = "TrackInfoYear";
    private final static String TRACK_INFO_DESCRIPTION_SAV = "TrackInfoDescription";
    private final static String TRACK_INFO_SHOUTCAST_SAV = "TrackInfoShoutcast";
    private final static String TRACK_INFO_SCROLLY_SAV = "TrackInfoScrollY";
    private final static String START_PROGRESS_WHEN_ACTION_READY_SAV = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_SAV = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE_SAV = "PlaylistIsExpandable";
    private final static String STATUS_TEXT_SAV = "StatusText";

    private static boolean isFirstRun = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by cacheConnection while the cache service is bound. cacheService itself is what the
     * code checks before calling into the cache.
     */
    private boolean cacheBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Together with bindingInProgress, makes onStart call bindService only once per start/stop
     * cycle. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Phase of the paused-state blink. The blinker runnable flips it on every tick.
     */
    private boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();
    /**
     * A pending ringtone request that is waiting on a permission dialog or on the system settings
     * screen. The code is 1 for ringtone, 2 for notification and 3 for alarm.
     * pendingPermissionType holds the list position of the track, not a permission. Both are -1
     * when nothing is pending, and every dismissal path resets them to that.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds.
     * onContextItemSelected checks them again before it acts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * A single Toast that showToast reuses, so repeated shuffle or repeat messages change its text
     * instead of each creating a new toast.
     */
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheNotifier cacheWatcher;
    /**
     * The display rotation, captured in onCreate.
     */
    private int rotation = -1;
    /**
     * A track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
     * once, when the playlist and the service are both available, either in refreshAdapter or in
     * onServiceConnected, whichever comes second.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Lazily resolved from AppTheme in onCreate and used to look up the app name for share text.
     */
    int activityIndex = -1;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Records that a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu shows the spinner once the item is built.
     */
    private boolean progressRunning;
    /**
     * Initial colour values that applyToolbarColors overwrites in onCreate and again whenever the
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds "audio_event" from the literal by lower-casing "Audio" and appending the suffix.
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Installs the current playlist in the list, either by creating the adapter on the first call
     * or by swapping the playlist into the existing one. It then restores the saved scroll
     * position and, if a playlist and a bound service both exist, consumes a pending auto-play. If
     * either the playlist or the service is missing, the pending values stay set so a later call
     * or onServiceConnected can use them.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            // The activity fills the adapter's first three constructor parameters, followed by the
            // playlist and the row layout for this screen.
            recyclerView.setAdapter(new PlaylistAdapter(Audio116539.this, Audio116539.this, Audio116539.this, playlist, R.layout.audio_list_row_audio116539));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // The scroll position is restored only after the adapter holds the playlist, so the target
        // row exists.
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            // An explicit track from the intent takes priority over the generic pending flag.
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                // Auto-play interrupts nothing: it runs only if the service is stopped, or is
                // paused on a different playlist. For example, with autoPlayTrack 2 and the
                // service paused on this same playlist, no playback starts, but autoPlayTrack is
                // still reset below.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared whether or not playback started, so a later
                // refreshAdapter call cannot trigger it a second time.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                {
                    playTrack(0);
                }
            }
            else return;
            autoPlayPending = false;
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the files on disk and with what the
     * service is playing, off the main thread. doInBackground returns a Boolean that is true when
     * any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The owning activity must be assigned before execute, because doInBackground dereferences
         * it without a null check.
         */
        Audio116539 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changes = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // wifiOnly takes NetworkPolicy.isCacheAllowed and streamingAllowed takes
                // NetworkPolicy.isDownloadAllowed. Below, wifiOnly decides whether a downloaded
                // mark survives, and streamingAllowed decides whether queued downloads are
                // started.
                final boolean wifiOnly = NetworkPolicy.isCacheAllowed();
                final boolean streamingAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // Playback statuses are compared only when the service holds this playlist.
                    // Otherwise every item is compared against AudioItem.empty().
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = (playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.playlist.size();
                    // Each iteration checks isCancelled, so onStop's cancel(true) ends the pass
                    // part way through the list.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean match = item.isSameAs(current);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cItem = activity.cacheService.getItem(uri);
                                if (cItem.downloaded)
                                {
                                    // A downloaded mark is kept only when wifiOnly is true, the
                                    // record has a non-empty file name, and that file exists at
                                    // the path the cache service reports. For example, if wifiOnly
                                    // is true but the file was deleted, the mark is cleared and
                                    // changes becomes true.
                                    if (!(wifiOnly &&
                                                    (activity.cacheService != null &&
                                                            cItem.fileName != null &&
                                                            cItem.fileName.length() > 0 &&
                                                            new File(activity.cacheService.getFilePath(uri)).exists())
                                    ))
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changes = true;
                                    }
                                }
                                else if (cItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (wifiOnly &&
                                                    (activity.cacheService != null &&
                                                            cItem.fileName != null &&
                                                            cItem.fileName.length() > 0 &&
                                                            new File(activity.cacheService.getFilePath(uri)).exists())
                                    )
                                    {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changes = true;
                                }
                                // Queued items restart their download only when streamingAllowed
                                // is true and the item is downloadable and not live. Items shown
                                // as playing or streaming that are not the service's current track
                                // are set to STOPPED.
                                CacheItem.CacheState cacheState = cItem.state;
                                if (streamingAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive()) activity.cacheService.downloadFile(item.uri, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistMatches || !match))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                            // The current track's record follows the service's state: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. A stopped service leaves the record unchanged.
                            if (playlistMatches && match)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changes = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cItem = activity.cacheService.getItem(uri);
                                if (cItem.downloaded)
                                {
                                    boolean ok = (wifiOnly &&
                                            (activity.cacheService != null &&
                                                    cItem.fileName != null &&
                                                    cItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(uri)).exists())
                                    );
                                    if (!ok)
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changes = true;
                                    }
                                }
                                else if (cItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean ok = (wifiOnly &&
                                            (activity.cacheService != null &&
                                                    cItem.fileName != null &&
                                                    cItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(uri)).exists())
                                    );
                                    if (ok)
                                    {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.cacheService;
            }
            // The primitive result is autoboxed here, and onPostExecute unboxes it from the
            // Object.
            return (changes);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changes = (Boolean)result;
            // A cancelled task does not touch the list. A non-cancelled task redraws it only when
            // some record actually changed.
            if (!isCancelled() && changes)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, takes the service from the binder's serviceRef and refreshes the controls. It
     * then reconciles playlists: an empty service gets this playlist without auto-play, and a
     * matching one is adopted so both sides share one object. Last, it runs any auto-play that was
     * waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // serviceRef.get() may yield null, so the code below checks audioService before each
            // use.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshSeekBar();
            if (audioService != null)
            {
                // The paused blink is restarted only if the service is paused on this screen's
                // playlist.
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks, so it receives this playlist as is, starting at index
                // 0 with auto-play off. Nothing starts playing here.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Unlike refreshAdapter, this path plays the pending track without checking
                // whether the service is busy. Both pending values are then cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn after connecting because the effective modes can fall
            // back to values read from the service.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * When connected, points the cache service at the shared cache file name and then calls
     * loadAndMerge with this activity's own cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio116539_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The cache watcher reference is dropped together with the binding.
            cacheWatcher = null;
        }
    };

    /**
     * Re-finds the seek bar and brings every playback control in line with the service. With no
     * service, or a service on another playlist, the controls are reset to an idle "no track"
     * display and the method returns. Otherwise it sets the range, position, times and title from
     * the service, schedules progress polling while playing, attaches the seek listener and sets
     * the play/pause buttons.
     */
    private void refreshSeekBar()
    {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // This early return also leaves the seek listener unattached, so the bar cannot be
            // dragged while the screen is idle.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so that row highlights for a playing state disappear as
                // well.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);
            if (!audioService.hasTrack())
            {
                seekBar.setProgress(0);
            }
            else
            {
                // The bar's maximum is the track duration, so progress values are the same
                // position units the service reports and seekTo accepts.
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view is
                // cached yet, no status exists, or the title reads "no track". playTrack and
                // onStop null titleView to force this refresh, and otherwise an error or broadcast
                // text is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 means the service has none yet, and it is shown as 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                if (total != -1)
                {
                    setTotalTime(TimeFormatter.format(total));
                }
                else
                {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Starts the one-second polling loop. progressUpdater reposts itself for as
                    // long as the service reports playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek. setProgress calls made by this class arrive
                    // with fromUser false and are ignored. Seeking goes to the service only when
                    // it is playing this playlist, and otherwise only the time label changes.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            // audioService is known to be non-null here because the idle branch above returned.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible, which makes it blink
     * while playback is paused. stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and mirrors it on the bar and label. It reschedules
     * itself only while the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // The unknown position (-1) is still passed to the bar, but the label
                        // shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The view is found lazily and cached. The cached value persists until the activity is
     * destroyed.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * The label is forced visible again because the blink may have stopped while it was hidden.
     * Nothing happens before the label has been found.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when started is true and the
     * service is playing this playlist. For example, if started is true but the service is on
     * another playlist, play stays visible.
     */
    private void updatePlayPauseButtons(boolean started)
    {
        boolean playing = started && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(Audio116539.this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the method reports true. From 23
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) result = Settings.System.canWrite(Audio116539.this);
        return (result);
    }

    /**
     * Remembers the pending request and asks the user before opening the system write-settings
     * screen for this package. The screen is started with request code 50, which onActivityResult
     * matches to resume the ringtone flow. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition)
    {
        pendingRequestCode = requestCode;
        pendingPermissionType = itemPosition;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionActivity = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionActivity.setData(Uri.parse("package:syvito.swahiliradio"));
                                startActivityForResult(permissionActivity, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * The same okListener is attached to both the positive and the negative button, so the
     * listener tells them apart by the which argument. A cancel by back press or outside touch
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener
    )
    {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(Audio116539.this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();

    }

    /**
     * The device is treated as phone capable unless TelephonyManager exists and reports
     * PHONE_TYPE_NONE. A missing manager therefore counts as capable.
     */
    private boolean isPhoneCapable()
    {
        boolean result = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) result = false;
        return (result);
    }

    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Maps a RingtoneManager type constant to its label. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneTypeFlags)
    {
        int resId;
        switch (ringtoneTypeFlags)
        {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneTypeFlags));
        }
        return (getString(resId));
    }

    /**
     * Validates the request and then hands the work to SetRingtoneService. The checks, in order,
     * are: external storage mounted, playlist present, valid position, item not a live stream,
     * and, for ringtones only, a phone-capable device. Each failure shows its own long toast and
     * returns without starting the service.
     */
    private void setRingtone(int itemPosition, int ringtoneTypeFlags)
    {
        String errorMsg;

        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) item = playlist.getItem(itemPosition);
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        errorMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneTypeFlags));
                        Toast.makeText(Audio116539.this, errorMsg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && ringtoneTypeFlags == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio116539.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's folder and the ringtone type travel as extras.
                    // Completion and errors come back as SetRingtoneService broadcasts.
                    Intent intent = new Intent(Audio116539.this, SetRingtoneService.class);
                    intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeFlags);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(Audio116539.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio116539.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            errorMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneTypeFlags));
            Toast.makeText(Audio116539.this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second permission step of the ringtone flow. It first stores the pending request, then
     * checks WRITE_EXTERNAL_STORAGE. Without it, it shows a rationale dialog or requests the
     * permission directly, and onRequestPermissionsResult finishes the job. With it, it maps the
     * request code to a ringtone type, sets the ringtone immediately and clears the pending
     * values.
     */
    private void setRingtoneWithPermission(int requestCode, int itemPosition)
    {
        pendingRequestCode = requestCode;
        pendingPermissionType = itemPosition;
        if (ContextCompat.checkSelfPermission(Audio116539.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio116539.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field set at the start
                                        // of this method, so the permission result can be routed
                                        // back to the right ringtone type.
                                        ActivityCompat.requestPermissions(Audio116539.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(Audio116539.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Codes 1, 2 and 3 mirror the context menu group ids for ringtone, notification and
            // alarm. Any other code does nothing.
            switch (requestCode)
            {
                case 1:
                    setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Negative positions are ignored. Otherwise the tapped track plays and an "Audio" / "Play"
     * analytics event is logged.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio116539");
    }

    /**
     * Builds the long-press menu for one track. Each entry's group id names the action and its
     * item id is the track position, and onContextItemSelected decodes both. An invalid position
     * or missing playlist leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info (group 6) is offered only when the item itself could be read.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone entries also require a phone-capable device, and setRingtone repeats that
        // check.
        if (ringtoneAllowed && isPhoneCapable())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds share text of the form "listening to <title> (<artist>, <album>, <year>) <uri>",
     * leaving out empty parts. For example, title "Song", artist "A", no album and year "1999"
     * give "Song (A, 1999)", followed by the uri if it is shareable. With no title the uri alone
     * is used and not repeated. A null item gives the template filled with an empty string.
     */
    private String describeItem(AudioItem item)
    {
        String message = this.getString(R.string.listening_to, "");
        if (item == null) return (message);
        String title = item.title;
        if (title == null || title.length() == 0)
        {
            title = item.uri;
            if (title != null && title.length() > 0)
            {
                message = this.getString(R.string.listening_to, item.uri);
            }
            return (message);
        }
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Only the present parts are joined, separated by ", ", so no empty separators appear.
        if (hasArtist || hasAlbum || hasYear)
        {
            title += " (";
            if (hasArtist)
            {
                title += artist;
                if (hasAlbum) title += ", " + album;
                if (hasYear) title += ", " + year;
            }
            else if (hasAlbum)
            {
                title += album;
                if (hasYear) title += ", " + year;
            }
            else if (hasYear)
            {
                title += year;
            }
            title += ")";
        }
        if (item.hasShareableUri())
        {
            if (title.length() > 0)
            {
                title += " ";
            }
            title += item.uri;
        }
        message = this.getString(R.string.listening_to, title);
        return (message);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Audio");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio116539_activity_title));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the return from the write-settings screen (request code 50). If the grant is now
     * present and a request is pending, the storage-permission step resumes. Otherwise the pending
     * request is dropped. Every result is still passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPermissionType != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    /**
     * Looks up reachability through the shared ParentChecker, using the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(Audio116539.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen and chooses the playlist source. If the manager is already busy, the
     * activity waits for its broadcast. An expandable playlist is loaded through the manager, and
     * any other playlist is built from resource arrays right away. The service is not bound until
     * onStart, so audioService is still null here and auto-play waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio116539_activity_title);

        // Inflate the music controls.

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music controls layout. If inflation returns nothing, the
        // stub is hidden.
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id declared in its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set click listeners

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // play and pause are cached in fields because updatePlayPauseButtons toggles them. The
        // other buttons only need a listener.
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null)
        {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.next);
        if (b != null)
        {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null)
        {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null)
        {
            b.setOnClickListener(this);
        }

        // Initialize the recycler view

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler gets a vertical linear layout manager. restoreListPosition and
        // saveListPosition use layoutManager for scroll positions.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean refreshOnStart;

        // The activity index is resolved only once, so a value assigned earlier is kept.
        if (activityIndex == -1)
        {
            activityIndex = AppTheme.getActivityIndex(this);
        }
        // Restores the info dialog state, the lookup in progress, the status text and the refresh
        // flags. refreshOnStart becomes true if the info dialog was showing or a lookup was
        // pending, and that makes the playlist reload below ignore its age limit.
        if (savedInstanceState != null)
        {
            refreshOnStart = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_SAV);
            showingTrackInfo = refreshOnStart;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_SAV);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_SAV);
            if (pendingTrackItem != null) refreshOnStart = true;
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_SAV);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_SAV);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_SAV);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR_SAV);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_SAV);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_SAV);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_SAV, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_SAV);
            // The restored status text is written back to the title view.
            if (statusText != null) setTrackTitle(statusText);
            // Restore saved instance state
            progressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_SAV);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_SAV);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_SAV);
        }
        else
        {
            refreshOnStart = false;
        }

        intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, meaning no auto-play.
            int trackToPlay = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = trackToPlay;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is sent, because its
        // broadcast will deliver the playlist. A fresh start still works out whether the playlist
        // is expandable, and the spinner is shown only while expanding.
        if (Audio116539_PlaylistManager.isLoadingOrExpanding(Audio116539.this))
        {
            // This chained assignment sets both needRefresh and playlistExpandable. After
            // recreation, both keep their restored values instead.
            if (savedInstanceState == null) needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio116539_track_types, R.array.Audio116539_track_files);
            if (Audio116539_PlaylistManager.isExpanding(Audio116539.this)) showRefreshProgress();
        }
        else if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio116539_track_types, R.array.Audio116539_track_files))
        {
            needRefresh = true;
            long refreshInterval;
            // A maximum age of 0 is used when the info dialog was showing or pending, and 86400000
            // otherwise. It is sent as the manager's MAX_AGE_MILLISECS extra, where it equals 24
            // hours.
            refreshInterval = ((showingTrackInfo || refreshOnStart) ? 0 : 86400000);
            refreshPlaylist(refreshInterval);
        }
        else
        {
            // A non-expandable playlist is built synchronously from resource arrays, using the
            // current effective shuffle and repeat modes, and installed in the list at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio116539.this);
            expander.path = "Audio116539/playlist_19";
            Playlist.PlaylistExpander loaded = expander.fromResources(Audio116539.this, R.array.Audio116539_track_files, R.array.Audio116539_track_titles, R.array.Audio116539_track_descriptions, R.array.Audio116539_track_types);
            loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
            loaded.shuffleMode = getEffectiveShuffleMode();
            loaded.repeatMode = getEffectiveRepeatMode();
            loaded.ownerClassName = this.getClass().getName();
            playlist = loaded.build();
            refreshAdapter();
        }

        // Set the volume control stream type to STREAM_MUSIC.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the adview container.

        LinearLayout adViewContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        // An ad is loaded into the content ad container.
        AdManager.loadAd(this, adViewContainer);

        // The current display rotation is recorded.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }


        // -1 means no foreground colour was supplied, so applyToolbarColors takes its colours from
        // the toolbar theme.
        applyToolbarColors(-1);

    }

    /**
     * A bgColor of -1 leaves the background unchanged. Any other value is stored and painted
     * behind the music controls. The foreground is then applied, with -1 again meaning the theme
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(fgColor);
    }

    /**
     * primaryColor comes from fgColor or from the toolbar theme. secondaryColor starts equal to it
     * and is replaced by the theme's secondary colour when a toolbar theme exists. Play, pause,
     * prev, next, title and times use primary, and the shuffle and repeat indicators use secondary
     * until their update methods recolour them by mode.
     */
    private void applyToolbarColors(int fgColor)
    {
        if (fgColor == -1)
        {
            int toolbarThemeResource = ThemeUtils.resolveResourceId(Audio116539.this, R.attr.toolbar_theme);
            if (toolbarThemeResource != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(Audio116539.this, toolbarThemeResource));
            }
        }
        else
        {
            primaryColor = fgColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeResource = ThemeUtils.resolveResourceId(Audio116539.this, R.attr.toolbar_theme);
        if (toolbarThemeResource != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(Audio116539.this, toolbarThemeResource), primaryColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the state that onCreate restores. The dialog's scroll offset is read live from its
     * scroll view only while the info dialog is showing. The pending lookup item is stored only
     * when present, so after restore getParcelable returns null for "no lookup".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_SAV, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML_SAV, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_SAV, showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null)
                {
                    trackInfoScrollY = scroller.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLLY_SAV, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_SAV, infoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_SAV, infoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_SAV, infoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_SAV, infoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_SAV, infoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_SAV, infoDescription);
        // Save current instance state
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_SAV, progressRunning);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_SAV, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_SAV, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_SAV, statusText);
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than the given
     * age. The value is sent under the MAX_AGE_MILLISECS extra, and callers pass either 0 or
     * 86400000. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeSecs)
    {
        Intent intent;

        // The explicit component plus the manager's action string select the load operation.
        intent = new Intent("syvito.swahiliradio.Audio116539.PlaylistManager.action.LOAD",
                null,
                this,
                Audio116539_PlaylistManager.class);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116539_playlist.json");
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeSecs);
        startService(intent);
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save the result. The
     * unexpanded playlist is handed over through the manager's static setCurrentPlaylist slot
     * before the service starts, so it is in place when the expand request runs. The refresh
     * spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("syvito.swahiliradio.Audio116539.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio116539_PlaylistManager.class);

        // Save the playlist object to the service class, where the service will retrieve it
        // from.

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio116539.this);
        // Uses the same path and mode settings as the non-expandable branch of onCreate, so both
        // sources describe the playlist the same way.
        expander.path = "Audio116539/playlist_19";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio116539_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add the ids of the arrays containing the track data to the intent used
        // to launch PlaylistManager as well as the name of the file to which the playlist
        // should be saved when it's been expanded.

        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio116539_track_files);
        // Only resource ids travel in the intent, and the service side reads the arrays itself.
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio116539_track_titles);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio116539_track_descriptions);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio116539_track_types);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116539_playlist.json");

        // Ask the manager to save the playlist once it has been expanded.

        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start PlaylistManager, passing it the intent.

        startService(intent);
        // If the menu is not built yet, the spinner request is recorded in progressRunning.
        showRefreshProgress();
    }

    /**
     * The current playlist is put into the manager's static slot before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("syvito.swahiliradio.Audio116539.PlaylistManager.action.SAVE",
                null,
                Audio116539.this,
                Audio116539_PlaylistManager.class);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116539_playlist.json");
        Audio116539_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the reloaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens unless both the service and the new playlist exist. A service with no
        // playlist just receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // playlist already refers to newPlaylist when the receivers call this, so the
                // index is mapped only when the service holds a different object. If that object
                // does not match the new playlist, the service keeps it unchanged.
                if (!servicePlaylist.equals((Object)playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item at that index is the
                    // service's current item. Otherwise the current item is searched in the new
                    // playlist, first as an item and then by uri. For example, if the current uri
                    // sat at index 3 and is at index 5 in the new list, index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state so the list shows what
                // is actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The text is always stored in statusText, so it is saved and restored even if the title view
     * is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Most UI updates are gated on this check, so controls react only to the service while it
     * holds a playlist matching this screen's.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Marks the track as current, installs this playlist in the service and sends the service's
     * play action with TRACK_INDEX. The item comes from the adapter, so an empty adapter or a bad
     * index makes this a no-op. Nothing is played while audioService is null.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio116539.this, audioService.getClass());
                intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next refreshSeekBar rewrite the title
                // from the new track.
                titleView = null;
                // The service is re-bound if the connection was lost, and otherwise the controls
                // are refreshed now.
                if (!serviceBound)
                {
                    bindingInProgress = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    refreshSeekBar();
                }
            }
        }
    }

    /**
     * Binds the audio service once per start and registers the three local receivers: service
     * state, ringtone results and playlist manager results. Each receiver is created only while
     * its field is null, and onStop nulls them, so registrations pair with unregistrations. The
     * final refreshSeekBar shows idle controls until the connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(Audio116539.this);
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent intent = new Intent("syvito.swahiliradio.audio.action.START", null, Audio116539.this, AudioService.class);
            intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = null;

            filter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
            filter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
            filter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
            filter.addAction("syvito.swahiliradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("syvito.swahiliradio.Audio116539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.swahiliradio.Audio116539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.swahiliradio.Audio116539.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.swahiliradio.Audio116539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.swahiliradio.Audio116539.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshSeekBar();
    }

    /**
     * Completes the storage-permission step. Codes 1, 2 and 3 set a ringtone, notification or
     * alarm sound for the remembered track position when the first result is granted. A denial or
     * an empty result does nothing. Other codes go to the superclass. The pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds the service and unregisters all receivers. The cached title and seek
     * bar are dropped so the next onStart finds them again, and any refresh spinner is removed.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio116539_PlaylistManager.isSavingOrExpanding(Audio116539.this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();

    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Get the ad container layout

        LinearLayout adViewContainer = (LinearLayout)findViewById(R.id.contentAdLayout);

        // Pass the activity and adview container to the ad manager.

        AdManager.loadAd(Audio116539.this, adViewContainer);
    }

    /**
     * Cancels a running track info lookup and forgets its item before the activity goes away. The
     * service reference is also cleared.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;


        audioService = null;
        super.onDestroy();
    }

    /**
     * Dispatches the control buttons by view id. Previous and next go to the service only while it
     * plays this playlist. Otherwise they move this playlist's cursor locally and redraw the list,
     * or show an error toast when there is no playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;
        int id = v.getId();

        // Audio player buttons

        if (id == R.id.play)
        {
            // Installs this playlist in the service and plays from its current index, or from 0
            // without a playlist. The press is logged to analytics.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio116539.this, audioService.getClass());
                intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio116539");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio116539.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio116539.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio116539.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Audio116539.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio116539.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Audio116539.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getEffectiveShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any other mode also switches to
            // SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (mode)
            {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    /**
     * Handles context menu choices. The item id is the track position and the group id selects the
     * action. Groups 1 to 3 set sounds, 4 shares, and 6 shows info. 11 downloads and then plays,
     * 12 downloads, and 13 cancels a download. 14 and 15 play, 16 pauses, 17 stops, 18 rewinds,
     * and 19 deletes the cached file. Handled groups return true, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track position, so the choice is left to the superclass.
        if (trackIndex == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            case 1:
                if (!ringtoneAllowed) break;
                // The write-settings grant is checked first. setRingtoneWithPermission then checks
                // storage, so both permissions are obtained one after the other.
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(1, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem menuItem = null;
                    menuItem = playlist.getItem(trackIndex);
                    if (menuItem == null) break;
                    // The item is stored before showDialog because onPrepareDialog starts the
                    // lookup for pendingTrackItem.
                    pendingTrackItem = menuItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
                break;
            case 2:
                if (!notificationAllowed) break;
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(2, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (!alarmAllowed) break;
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(3, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                if (!shareAllowed) break;
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem menuItem = playlist.getItem(trackIndex);
                    if (menuItem != null)
                    {
                        String message = describeItem(menuItem);
                        // If the description comes back empty, the share text falls back to the
                        // app name.
                        if (message.length() == 0)
                        {
                            message = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else
                    {
                        Toast.makeText(Audio116539.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Audio116539.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) startActivity(intent);
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio116539");
                break;
            case 16:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing, and otherwise do nothing.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent cIntent = new Intent(audioService.getPauseAction(), null, Audio116539.this, audioService.getClass());
                        startService(cIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent cIntent = new Intent(audioService.getStopAction(), null, Audio116539.this, audioService.getClass());
                        startService(cIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    // Rewind seeks the service to 0 when the row is currently playing and also
                    // resets the cached progress for its uri. For any other row only the cached
                    // progress is reset, and only while the cache service is bound.
                    boolean needNotifyDataSetChanged = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        needNotifyDataSetChanged = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            needNotifyDataSetChanged = true;
                        }
                    }
                    if (needNotifyDataSetChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem menuItem = playlist.getItem(trackIndex);
                    // Live streams and items that cannot be downloaded are skipped.
                    if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(menuItem.uri, false);
                        }
                        else
                        {
                            // Without a bound cache service, the download request is sent as a
                            // DOWNLOAD intent carrying the uri, with auto-play off.
                            Intent dlIntent = new Intent(
                                    "syvito.swahiliradio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            dlIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", menuItem.uri);
                            dlIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null)
                {
                    AudioItem menuItem = playlist.getItem(trackIndex);
                    if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLive())
                    {
                        // The play request is wrapped in a PendingIntent that the cache side fires
                        // after the download completes. It also carries a second PendingIntent
                        // that reloads the playlist file, so the service can restore the playlist.
                        // Both use separate RequestCodes values, because PendingIntents for the
                        // same component and request code are treated as equal regardless of
                        // extras.
                        int startReq = RequestCodes.next();
                        Playlist queue = playlist;
                        String title = menuItem.title;
                        Intent dlIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, this, AudioService.class);
                        dlIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
                        dlIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                        if (queue != null) dlIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", queue.id);
                        dlIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Audio116539_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) dlIntent.putExtra("syvito.swahiliradio.extra.TITLE", title);
                        Intent loadIntent = Audio116539_PlaylistManager.createLoadIntent(this, "Audio116539_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        dlIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        PendingIntent startPending = PendingIntent.getService(this, startReq, dlIntent, 0);
                        // A null PendingIntent means playback cannot be scheduled, and the user
                        // sees an error toast instead.
                        if (startPending != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(menuItem.uri, false, true, startPending);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "syvito.swahiliradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", menuItem.uri);
                                cacheIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", startPending);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio116539");
                        }
                        else
                        {
                            Toast.makeText(
                                    Audio116539.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service. Without it the choice is ignored.
                if (playlist != null && cacheService != null)
                {
                    AudioItem menuItem = playlist.getItem(trackIndex);
                    if (menuItem != null)
                    {
                        cacheService.cancelDownload(menuItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    AudioItem menuItem = playlist.getItem(trackIndex);
                    if (menuItem != null)
                    {
                        Intent dlIntent;
                        // Deleting works either through the bound service or through a DELETE
                        // intent carrying the uri.
                        if (cacheService == null)
                        {
                            dlIntent = new Intent(
                                    "syvito.swahiliradio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            dlIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", menuItem.uri);
                            startService(dlIntent);
                        }
                        else
                        {
                            cacheService.deleteFile(menuItem.uri);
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set before the superclass builds the retained object. onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the options menu. Share stays only when shareInMenu is set, and refresh only when
     * needRefresh is set. A refresh spinner that was requested before the menu existed is shown
     * now that its item does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Tweak some menu attributes

        if (shareInMenu)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the effective shuffle mode.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null)
        {
            SubMenu sub = mi.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                mi = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) mi.setChecked(true);
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null)
        {
            SubMenu sub = mi.getSubMenu();
            if (sub != null)
            {
                // OFF, and any mode not listed, keeps the "off" entry checked.
                int submenuId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode)
                {
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                }
                mi = sub.findItem(submenuId);
                if (mi != null) mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. Share, refresh, stop, the repeat entries with a playlist, and
     * go-to-current are consumed here. The shuffle entries, repeat entries without a playlist, and
     * unknown ids also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Handle item selection

        switch (item.getItemId())
        {
            // The share text comes from the service's now-playing text plus a shareable uri, else
            // from the playlist's current item, else from the app name. For example, with
            // now-playing "Morning Show" and a shareable uri, the text is the listening-to
            // template with "Morning Show" followed by a space and the uri.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    boolean ok = (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)));
                    if (ok) message = getString(R.string.listening_to, title);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) message += (message.length() > 0 ? " " : "") + item1.uri;
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The list position is saved first so refreshAdapter can scroll back to it after
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio116539");
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio116539.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle choice is applied here, but the superclass also sees the event
                // because handled is false.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio116539.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Contents of the track info dialog. They are filled by showTrackInfo, read by
     * onPrepareDialog, and carried across recreation through the saved state.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoDescription;
    String infoShoutcast;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The item whose info is being looked up. It is non-null only while a lookup is pending or in
     * flight.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask infoTask;
    private final static int DIALOG_SHOW_TRACK_INFO = 2;
    private final static int DIALOG_GET_TRACK_INFO = 3;
    /**
     * The last live-stream uri whose lookup failed. hasNewHtml rejects it so the same failing
     * request is not repeated. Being volatile, every read sees the latest write from any thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private int toolbarColor;
    private String statusText;
    /**
     * True while the info dialog is meant to be visible. OK and cancel clear it, and onCreate
     * restores it to decide whether the dialog is still wanted.
     */
    boolean showingTrackInfo;

    /**
     * True for a non-null uri that differs from the last failed one. For example, with lastBadHtml
     * "u1", "u1" gives false and "u2" gives true.
     */
    private boolean hasNewHtml(String html)
    {
        boolean result = (html != null && !html.equals(lastBadHtml));
        return (result);
    }

    /**
     * Creates the two managed dialogs. The info dialog clears showingTrackInfo on OK or cancel.
     * The progress dialog's cancel stops a running lookup and removes the dialog, so the next
     * showDialog builds it again and onPrepareDialog starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Fills the info dialog from the stored fields, hiding each heading, line and text trio whose
     * value is empty. For the progress dialog it starts the lookup that matches pendingTrackItem.
     * With nothing pending, the progress dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        View view = trackInfoView;

                        TextView titleView = (TextView)view.findViewById(R.id.title_text);
                        if (titleView != null)
                        {
                            // An empty title is replaced by the "no title" string instead of being
                            // hidden.
                            titleView.setText((infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title)));
                        }

                        View heading = view.findViewById(R.id.artist_heading);
                        View line = view.findViewById(R.id.artist_line);
                        TextView txt = (TextView)view.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (txt != null)
                            {
                                txt.setText(infoArtist);
                                txt.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (txt != null) txt.setVisibility(View.GONE);
                        }

                        heading = view.findViewById(R.id.album_heading);
                        line = view.findViewById(R.id.album_line);
                        txt = (TextView)view.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (txt != null)
                            {
                                txt.setText(infoAlbum);
                                txt.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (txt != null) txt.setVisibility(View.GONE);
                        }

                        heading = view.findViewById(R.id.year_heading);
                        line = view.findViewById(R.id.year_line);
                        txt = (TextView)view.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (txt != null)
                            {
                                txt.setText(infoYear);
                                txt.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (txt != null) txt.setVisibility(View.GONE);
                        }

                        heading = view.findViewById(R.id.shoutcast_heading);
                        line = view.findViewById(R.id.shoutcast_line);
                        txt = (TextView)view.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (txt != null)
                            {
                                txt.setText(infoShoutcast);
                                txt.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (txt != null) txt.setVisibility(View.GONE);
                        }

                        heading = view.findViewById(R.id.description_heading);
                        line = view.findViewById(R.id.description_line);
                        txt = (TextView)view.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (txt != null)
                            {
                                txt.setText(infoDescription);
                                txt.setVisibility(View.VISIBLE);
                                // The scroll offset is restored in a posted runnable so the text
                                // is laid out before scrollTo runs. This happens only when a
                                // description is present.
                                final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scroller != null)
                                {
                                    scroller.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (txt != null) txt.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                if (pendingTrackItem != null)
                {
                    AudioItem item = pendingTrackItem;
                    // Live streams use the remote lookup unless their uri failed last time. In
                    // that case the dialog opens at once with empty info.
                    if (item.type.isLive())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            pendingTrackItem = item;
                            TrackInfoTask.Callback callback;
                            callback = new TrackInfoTask.Callback()
                            {
                                @Override
                                public void onTrackInfoReady(TrackInfo result)
                                {
                                    showTrackInfo(item, (result != null ? result : TrackInfo.empty()));
                                }

                                @Override
                                public void onTrackInfoError(String message)
                                {
                                    // A failed live lookup records the uri in lastBadHtml, so the
                                    // next request for it skips the network.
                                    pendingTrackItem = null;
                                    infoTask = null;
                                    lastBadHtml = item.uri;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        TrackInfoTask.Callback callback;
                        pendingTrackItem = item;
                        callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onTrackInfoReady(TrackInfo result)
                            {
                                showTrackInfo(item, (result != null ? result : TrackInfo.empty()));
                            }

                            @Override
                            public void onTrackInfoError(String message)
                            {
                                pendingTrackItem = null;
                                infoTask = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        };
                        // Assets are opened as file descriptors, and any other item is looked up
                        // by URL.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try
                            {
                                String filename = item.uri;
                                String basePath = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset name. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (basePath != null && !"".equals(basePath)) filename = basePath + "/" + filename;
                                AssetFileDescriptor afd;
                                afd = this.getAssets().openFd(filename);
                                assetTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                // removeDialog is posted to the main handler so it runs after the
                                // current prepare call has finished, not while the dialog is being
                                // shown.
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }

                        else
                        {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            infoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                }
                else if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Ends the lookup and, on the main thread, swaps the progress dialog for the info dialog. The
     * title becomes the item title, followed by two line separators and the song title when one is
     * known. The shoutcast text lists the online status, listener counts and bitrate. Artist,
     * album and year are cleared, the description comes from the item, and scrolling starts at the
     * top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        infoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String extra = "";
                    // The shared empty instance is detected by identity, and it leaves the
                    // statistics text empty.
                    if (info != null && info != TrackInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        infoTitle = (info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title);
                        extra = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        extra += lineSeparator;
                        extra += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        extra += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        extra += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        extra += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        infoTitle = item.title;
                    }
                    infoShoutcast = extra;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio116539.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends the lookup once its result is in. */
    void resetTrackInfo()
    {
        infoTask = null;
        pendingTrackItem = null;
    }

    /** The info dialog shows new fields from their top. */
    void populateTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /** The menu is rebuilt for the info now shown. */
    void refreshTrackInfoViews()
    {
        invalidateOptionsMenu();
    }

    private SharedPreferences getAppPreferences()
    {
        // Private preferences holding PLAYLIST_MODE and REPEAT_MODE, the stored shuffle and repeat
        // choices.
        SharedPreferences prefs = getSharedPreferences("syvito.swahiliradio.AudioActivity", Context.MODE_PRIVATE);
        return (prefs);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is stored. An unrecognised
     * stored name makes valueOf throw IllegalArgumentException. The result is null only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return (mode);
    }

    /**
     * The stored preference always wins. The playlist, then the service, then SEQUENTIAL are used
     * only when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (mode);
    }

    /**
     * Same as loadShuffleMode but for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return (mode);
    }

    /**
     * Falls back to the playlist, then the service, then OFF, only when no stored mode could be
     * read.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return (mode);
    }

    /**
     * SHUFFLE only recolours the indicator with the primary colour and keeps its current icon.
     * Every other mode resets the shuffle icon and uses the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, redraws the indicator,
     * stores the choice and shows the optional message. Choosing SHUFFLE reshuffles this playlist.
     * The service's playlist is reshuffled only when it has no counterpart here or hasSameOrder
     * reports a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needNewOrder = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
                if (needNewOrder) servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is saved before the method
                // returns.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the primary colour, and ALL_TRACKS shows the repeat
     * icon in primary. OFF and any other mode show the repeat icon in the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The new repeat mode goes to the service and to this playlist, is shown on the indicator,
     * stored in preferences, and announced with the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Scrolls to the position saved by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible and the manager
     * returns -1. The playlist's playback state name and current index are stored alongside it.
     * Nothing is written before the layout manager exists.
     */
    private void saveListPosition()
    {
        int listIndex;

        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * With the refresh item present, the spinner is shown and the flag is cleared at once. Without
     * it, progressRunning stays true so onCreateOptionsMenu can show the spinner later, and so the
     * saved state records it.
     */
    private void showRefreshProgress()
    {
        progressRunning = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        }
    }

    /**
     * The spinner is removed if the item exists, and the pending request flag is cleared either
     * way.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        progressRunning = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The list position is saved each time the screen is paused, so restoreListPosition finds it
     * after a reload.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For expandable playlists, coming back to the screen refreshes the ads and re-syncs with the
     * manager's last recorded status. EXPANDED triggers a new expansion, and SAVED triggers a load
     * with a maximum age of 86400000.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio116539_PlaylistManager.readStatus(Audio116539.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long refreshInterval = 86400000;
                refreshPlaylist(refreshInterval);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("syvito.swahiliradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts on the controls. All of them are ignored unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action))
            {
                String rawState = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
                intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf does not
                // accept other values.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(rawState);
                switch (state)
                {
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // When playback stops, the title is blanked unless it already reads "no
                        // track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-reads everything through refreshSeekBar, which also restarts the
                    // once-a-second polling.
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                }
                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The bar and label follow the position pushed by the service, with 0 when the
                // extra is missing.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");
                if (message != null && message.length() != 0)
                {
                    // Text that arrives after the service has stopped is blanked, unless the title
                    // already reads "no track". Null or empty text becomes "no track".
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        message = "";
                    }
                }
                else message = getString(R.string.no_track);
                setTrackTitle(message);
            }
            else if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("syvito.swahiliradio.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the effective shuffle and repeat modes, sync it into the service, redraw the list and
     * update the indicators. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("syvito.swahiliradio.Audio116539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean matched = false;
                // matched is computed against the old playlist, before it is replaced, and means
                // the service had no playlist or one matching this screen. It stays false without
                // a service, which is why audioService can be used below without a null check.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    matched = (servicePlaylist == null || servicePlaylist.matches(playlist));
                }
                Playlist.RepeatMode era = getEffectiveRepeatMode();
                Playlist.ShuffleMode esm = getEffectiveShuffleMode();
                Playlist p = Audio116539_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = era;
                    playlist.shuffleMode = esm;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // Only the LOADED branch saves the adopted playlist and refreshes the seek bar
                    // and blinker. The EXPANDED branch leaves saving to the manager's
                    // SAVE_AFTER_EXPANDING request.
                    savePlaylist();
                    if (matched)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("syvito.swahiliradio.Audio116539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("syvito.swahiliradio.Audio116539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean matched = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    matched = (servicePlaylist == null || servicePlaylist.matches(playlist));
                }
                Playlist.RepeatMode era = getEffectiveRepeatMode();
                Playlist.ShuffleMode esm = getEffectiveShuffleMode();
                Playlist p = Audio116539_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = era;
                    playlist.shuffleMode = esm;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (matched)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("syvito.swahiliradio.Audio116539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("syvito.swahiliradio.Audio116539.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
                if (errorText != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

}
