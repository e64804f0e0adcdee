/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and track-info
 * lookups for it through two bound services and local broadcasts. onCreate either builds the
 * playlist straight from resource arrays or asks the playlist manager service to load or expand a
 * saved JSON copy, and that result arrives in PlaylistManagerReceiver. onStart binds the audio
 * service, starts and binds the cache service, and registers four broadcast receivers. The two
 * ServiceConnection callbacks hand the playlist to the audio service and run CacheSyncTask to
 * reconcile each item's cache state. Context-menu and button actions become intents to those
 * services, and onStop saves the playlist, unbinds both services and unregisters every receiver,
 * so each onStart is paired with an onStop.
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
import java.util.Date;

/**
 * The activity is its own button click listener and the PlaylistAdapter's item-click and
 * context-menu listener, so every row tap, long press and transport button ends up in the methods
 * below; setupAdapter passes this object to the adapter for both roles.
 */
public class Podcast10098
        extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener,
                ActivityCallbacks.ActivityResultCallback,
                ActivityCallbacks.ActivityCallbackListener
{
    // Offers the download items in the list's context menu
    private static boolean showDownloadItems = true;

    /**
     * Last status or error text shown in the track title view; onSaveInstanceState saves it and
     * onCreate shows it again, so an error reported by the audio service survives a rotation.
     */
    private String statusText;
    /**
     * -1 means not yet looked up; onCreate fills it from AppTheme, and the share actions pass it
     * to AppTheme.getAppName for their fallback text.
     */
    int activityIndex = -1;
    /**
     * Set only from audioServiceConnection and cleared in onDestroy, so it is null until the
     * service connects; each use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheServiceConnection connects and cleared in onStop after unbinding; while it is
     * null, the download and delete actions fall back to starting AudioCacheService with an
     * intent.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All four receivers are registered with this local manager in onStart and unregistered in
     * onStop, so they only hear broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * cacheStarted is set before bindService returns, so a second onStart before the connection
     * arrives does not start or bind the cache service again; onStop clears both flags together.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Holds the newest sync task; onStop cancels it, and each new connection or LOADED broadcast
     * replaces it with a fresh one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for the track info dialog and kept so onPrepareDialog can fill
     * its fields and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text for the track info dialog; each is saved and restored across recreation, and a null or
     * empty field hides its heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose track info is being fetched; a non-null value saved in the bundle makes
     * onCreate treat track info as pending.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask trackInfoLoader;
    /**
     * Compared by isNewHtml against a live item's URI to decide whether remote info is queried for
     * it; it is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the manager service (load, expand, save) rather than
     * being built in onCreate; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once the service is ready; every place that honours it clears
     * it, and autoPlayTrack takes priority over it.
     */
    private boolean playFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has not been built or
     * the item was removed; startRefreshSpinner falls back to refreshSpinning while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu starts
     * it then, and the flag is saved so the spinner returns after recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept; it follows playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is on screen; cleared by its OK button and by cancelling
     * it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCacheNotifier cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;

    /**
     * Primary toolbar color from onToolbarSwatchReady; a value of -1 is ignored there.
     */
    private int toolbarColor;
    /**
     * The ringtone request group (1, 2 or 3) and, in pendingRingtoneType, the playlist position
     * waiting for a permission; -1 in either means nothing is pending, and every end of the
     * permission flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Replaced in onStart with the play mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so rapid taps on the repeat indicator change the text of
     * the same toast instead of stacking new ones.
     */
    private Toast toast = null;
    private int unsetTrackIndex = -536870913;
    private int unsetSeekPosition = -536870913;

    /**
     * serviceBindRequested blocks a second bindService while a bind is in flight; onStop clears
     * both after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    /**
     * Each gates its context-menu group in onContextItemSelected: group 1 for ringtone, 2 for
     * notification and 3 for alarm.
     */
    private boolean ringtonePermissionPending;
    private boolean notificationPermissionPending;
    private boolean alarmPermissionPending;
    /**
     * shareEnabled gates the share context item; showShareAction decides whether the options-menu
     * share item stays.
     */
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Flipped on every tick of timeBlinker to alternate the time view's visibility.
     */
    private boolean timeBlinkOn;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; dialog work from the track info tasks is posted through it.
     */
    private final Handler handler;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then or when no display is
     * returned.
     */
    private int rotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed at most once,
     * by onServiceConnected or by setupAdapter when the service is already there.
     */
    private int autoPlayTrack;

    public Podcast10098()
    {
        // Every flag starts false and both -1 sentinels are set here; the Handler is the one
        // object created in the constructor rather than in onCreate.
        super();
        serviceBound = false;
        serviceBindRequested = false;
        ringtonePermissionPending = false;
        notificationPermissionPending = false;
        alarmPermissionPending = false;
        shareEnabled = false;
        showShareAction = false;
        timeBlinkOn = false;
        handler = new Handler();      // main thread
        rotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * When the audio service binds, the playlist is reconciled with the one the service already
     * holds, then cache state is resynced and any pending auto play runs. There are three cases:
     * the service has no tracks and takes this playlist; it holds a matching playlist and this
     * activity adopts the service's instance; or it is on another playlist and is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its reference read; that reference can yield
            // null, which the next check guards against along with a null playlist.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                // A missing or empty service playlist means nothing is queued, so this screen's
                // playlist becomes the service's.
                if (p == null || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                else if (playlist.matches(p))
                {
                    // Taking the service's own object keeps this screen's current track and
                    // playback state in step with what the service plays; the adapter is switched
                    // to it so the rows show that state.
                    Podcast10098.this.playlist = p;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(p);
                    }
                }

                // Bring the cache states of the playlist items up to date
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }

                // A track requested by the launching intent wins over playFirstTrack; both
                // requests are cleared, so the connection callback starts playback at most once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack)
                {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // The go-to-current-track item depends on audioService, so the menu is rebuilt now
            // that it is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; onStart tests it together with serviceBindRequested to
            // decide whether to bind again.
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, it is pointed at the shared cache file, this podcast's own
     * cache file is merged in, the adapter starts reading row states from it, and CacheSyncTask
     * reconciles the playlist with the merged data.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The shared file is selected before this podcast's file is merged, the same order
            // onStart uses when the service is already bound.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast10098_cache.dat");

            // Auto play is switched back on only when the service is already working on this
            // playlist.
            if (audioService != null && playlist != null)
            {
                if (playlist.matches(audioService.getPlaylist()))
                {
                    audioService.setAutoPlay(true);
                }
            }

            // recyclerView is set in onCreate before any bind can complete, so it is read here
            // without a null check.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheNotifier(audioCacheService);
            }

            // The field now points at this newer task, which is the one onStop cancels.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheSource and the adapter's notifier are dropped so rows stop reading state from
            // the lost service; audioCacheService itself is only cleared in onStop.
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheNotifier(null);
            }
        }
    };

    /**
     * Each tick shows or hides the current-time view and then flips timeBlinkOn, so the label
     * blinks at the BlinkTimer's interval. Starting from false, the first tick hides the view and
     * sets the flag, and the second tick shows it again.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and time label, then posts itself
     * again one second later while the service reports playing, so the updates stop on their own
     * once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int trackPosition = audioService.getPosition();
                // A position of -1 means the service has none; the label then reads 0:00, and the
                // -1 given to the seek bar is clamped by ProgressBar to its minimum.
                if (trackPosition != -1)
                {
                    seekBar.setProgress(trackPosition);
                    // The time view is found lazily and then kept, since this runnable can run
                    // before any earlier lookup.
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(trackPosition));
                    }
                }
                else
                {
                    seekBar.setProgress(trackPosition);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText("0:00");
                    }
                }
                // After onStop sets seekBar to null the first check fails, so the chain ends
                // without posting again.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast10098_activity_title);
    }

    /**
     * Builds podcast_event from the lowercased type name.
     */
    private static String getEventPrefix()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent chain comes from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Being static, one checker serves every instance of this class.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist and passes the largest age
     * it will accept; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the second one starts an expansion instead. onCreate passes
     * 0 when track info is showing or pending.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        String fileName = "Podcast10098_playlist.json";
        Intent intent = new Intent("syvito.swahiliradio.Podcast10098.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast10098_PlaylistManager.class);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Wraps the play intent in a PendingIntent for AudioService with flags 0. PendingIntents are
     * matched by request code and intent with extras ignored, so an equal earlier one would be
     * reused with its old extras; callers pass a fresh code from RequestCodes.next() to keep each
     * track's play intent separate.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        return PendingIntent.getService(context,
                requestCode,
                buildPlayIntent(context, playlist, trackIndex, title),
                0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when a playlist is given, the manager's action prefix and, only when non-empty, a title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("syvito.swahiliradio.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Podcast10098_PlaylistManager.getActionPrefix());
        if (title != null && title.isEmpty() == false)
        {
            intent.putExtra("syvito.swahiliradio.extra.TITLE", title);
        }
        // Lets the service load the playlist from its file when it needs it.
        Intent loadIntent = Podcast10098_PlaylistManager.createLoadIntent(context, "Podcast10098_playlist.json");
        // The load PendingIntent also gets its own request code, for the same matching reason as
        // in buildPlayPendingIntent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds a line of the form title (artist, album, date) uri, leaving out empty parts; with no
     * title it is just the URI, and with neither it is empty. For example a title Episode 1 with
     * only an album Season 2 gives Episode 1 (Season 2) then a space and the URI. The result is
     * then wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                s = item.title;
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasDate = (item.pubDate != null && item.pubDate.length() > 0);
                // The parentheses appear only when at least one of artist, album or date is
                // present, and each later part gets a leading comma only when a part came before
                // it.
                if (hasArtist || hasAlbum || hasDate)
                {
                    s = s + " (";
                    if (hasArtist)
                    {
                        s = s + item.artist;
                        if (hasAlbum)
                        {
                            s = s + ", " + item.album;
                        }
                        if (hasDate)
                        {
                            // The publication date is parsed by DateParser and formatted as an
                            // abbreviated date in the device's style.
                            Date date = DateParser.parse(item.pubDate);
                            int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
                            s = s + ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
                        }
                    }
                    else if (hasAlbum)
                    {
                        s = s + item.album;
                        if (hasDate)
                        {
                            Date date = DateParser.parse(item.pubDate);
                            int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
                            s = s + ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
                        }
                    }
                    else if (hasDate)
                    {
                        Date date = DateParser.parse(item.pubDate);
                        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
                        s = s + DateUtils.formatDateTime(this, date.getTime(), flags);
                    }
                    s = s + ")";
                }
                // The title is non-empty in this branch, so a space always separates it from the
                // URI.
                if (s.length() > 0)
                {
                    s = s + " ";
                }
                s = s + item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                s = item.uri;
            }
        }

        return getString(R.string.listening_to, s);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same manager instance registers the receivers in onStart and unregisters them in
        // onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast10098_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never alter its own size, so the many
        // notifyDataSetChanged calls below do not re-measure the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the not-yet-set value; this is the one place it is replaced.
        if (activityIndex == -1)
        {
            activityIndex = AppTheme.getActivityIndex(this);
        }

        // True when the saved state shows the track info dialog was open or its lookup was
        // running; it forces a fresh playlist load further down.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running counts as pending even when the dialog flag was false.
            if (pendingAudioItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing at save time, since
            // onSaveInstanceState only writes this key in that case.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the restored message back into the track title view.
                setStatusText(statusText);
            }

            // Look to see if we need to start or re-start showing the refresh
            // progress indicator after the Activity is re-created.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // needRefresh and playlistExpandable are restored so the menu is rebuilt the same way
            // before the manager answers.
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested; onServiceConnected and setupAdapter consume any
            // other value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // When the manager is idle this screen decides how to get its playlist; when it is already
        // loading or expanding, its broadcast delivers the playlist instead.
        if (Podcast10098_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // Whether the playlist needs expanding is decided from the track type and file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast10098_track_types,
                R.array.Podcast10098_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // Accept a saved playlist up to 24 hours old
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                // The default age is 24 * 60 * 60 * 1000 = 86,400,000 ms, computed as an int well
                // within range before it is widened to long. Restored track info drops the
                // accepted age to 0.
                if (showingTrackInfo == true || trackInfoPending == true)
                {
                    maxAgeMilliSecs = 0;
                }
                loadPlaylist(maxAgeMilliSecs);
            }
            else
            {
                // A non-expandable playlist is built at once from the file, title, description and
                // type arrays, with manual expansion, repeat OFF, the order from getPlaybackOrder
                // and the episode activity as owner, and the adapter is set up straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast10098/podcast_playlist_13";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Podcast10098_track_files, R.array.Podcast10098_track_titles, R.array.Podcast10098_track_descriptions, R.array.Podcast10098_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.MANUAL;
                trackExpander.shuffleMode = getPlaybackOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = "syvito.swahiliradio.Podcast10098_Episode";
                playlist = trackExpander.build();

                setupAdapter();
            }
        }
        else
        {
            // A fresh launch still works out whether the playlist is expandable; after recreation
            // the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast10098_track_types,
                    R.array.Podcast10098_track_files);
                needRefresh = playlistExpandable;
            }
            // Keep the spinner visible while the playlist is being expanded
            if (Podcast10098_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Allows volume control with hard buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdManager.loadAd(this, contentAdLayout);

        // The rotation is read from the window manager's default display; a null display leaves it
        // at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // -1 stands for no usable color, so the previous value is kept.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the banner into the same layout onCreate used.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Adds the choices for the long-pressed playlist item to its context menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // A missing playlist or invalid position leaves the menu empty. For every item added
        // below, the group id is the action code and the item id is the playlist position;
        // onContextItemSelected decodes both.
        if (playlist == null || playlist.isValidIndex(position) == false)
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            // A valid index can still hold a null item, and the generic title is used then.
            menu.setHeaderTitle(item.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Cache and playback choices are offered only while the cache service is bound; otherwise
        // at most the share item is added.
        if (audioCacheService != null)
        {
            boolean thisItemCurrent;

            // This branch covers downloadable, non-local items that are not yet cached. The
            // else branch covers cached items, items that cannot be downloaded and local items.
            if (item != null && item.isDownloadable() && item.isLocal() == false && audioCacheService.isCached(item.uri) == false)
            {
                if (showDownloadItems == true)
                {
                    CacheItem.CacheState downloadState = audioCacheService.getItemStatus(item.uri);
                    // Download choices are offered unless the item is QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING. Among the download and stream choices, a NONE item
                    // gets download-and-play, just-download and just-stream, a STREAMING item gets
                    // only just-download, and a DOWNLOADING item gets only cancel.
                    boolean canDownload = (downloadState != CacheItem.CacheState.QUEUED &&
                            downloadState != CacheItem.CacheState.DOWNLOADING &&
                            downloadState != CacheItem.CacheState.DOWNLOADED &&
                            downloadState != CacheItem.CacheState.PLAYING);
                    if (canDownload == true)
                    {
                        if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING)
                        {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        // Add "Just Download" item
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                if (audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                {
                    // Add "Cancel Download" item
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Add "Just Stream" item
                CacheItem.CacheState streamState = audioCacheService.getItemStatus(item.uri);
                boolean canStream = (streamState != CacheItem.CacheState.STREAMING &&
                        streamState != CacheItem.CacheState.DOWNLOADING &&
                        streamState != CacheItem.CacheState.DOWNLOADED &&
                        streamState != CacheItem.CacheState.PLAYING);
                if (canStream == true)
                {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // The item is current only when the service holds this playlist and the position
                // is the playlist's current index.
                thisItemCurrent = (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                if (thisItemCurrent == true && audioService.isPlaying() == true)
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop is offered while the current item is playing or paused, plus rewind when
                // its position is past 0; any other item gets rewind only when the cache holds
                // saved progress for it.
                if (thisItemCurrent == true && (audioService.isPlaying() == true || audioService.isPaused() == true))
                {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // Cached, local and non-downloadable items use the playlist's own playback state
                // rather than asking the service.
                thisItemCurrent = (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is offered unless this very item is current and Playing, so a current item
                // in another state gets play as well as stop.
                if (thisItemCurrent == false || playbackState != AudioService.PlaybackState.Playing)
                {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (thisItemCurrent == true)
                {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Add "Delete cache file" item
                if (item != null && audioCacheService.isCached(item.uri))
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added for every valid item when sharing is enabled, whether or not the cache
        // service is bound.
        if (shareEnabled == true)
        {
            // Add "Share" menu item
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Opens the episode screen for the clicked playlist item.
     *
     * @param position
     */
    @Override
    public final void onItemClick(int position)
    {
        // A negative position is ignored.
        if (position < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast10098_Episode.class);

        // CLEAR_TOP brings an existing episode screen forward with the new index instead of
        // stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The intent carries only the index; this playlist is published as the manager's current
        // playlist before the episode screen starts.
        Podcast10098_PlaylistManager.setCurrentPlaylist(playlist);

        // The intent is handed to AdManager.showInterstitial inside a ServiceStarter rather than
        // started directly here.
        AdManager.showInterstitial(this, new ServiceStarter(this, intent));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items whose id is -1 are not playlist rows and go to the base class.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and shows the progress dialog; onPrepareDialog then starts the
        // lookup for pendingAudioItem.
        if (groupId == 6)
        {
            // Track info for the selected item
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    pendingAudioItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Groups 1 to 3 set the item as ringtone, notification or alarm sound when the
            // matching pending flag is set. The second argument passed on is the playlist
            // position: it is stored in pendingRingtoneType and reaches setRingtoneFromItem as the
            // item index, while the group number picks the sound type.
            case 1:
            {
                if (ringtonePermissionPending)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
            }
            break;

            case 2:
            {
                if (notificationPermissionPending)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
            }
            break;

            case 3:
            {
                if (alarmPermissionPending)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
            }
            break;

            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // The share text is built from the item, and an empty result falls
                            // back to the app name.
                            String stateText = describeItem(audioItem);
                            if (stateText.length() == 0)
                            {
                                stateText = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, stateText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            break;

            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Live and non-downloadable items are skipped without a message.
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLive() == false)
                    {
                        // A fresh request code keeps this play PendingIntent apart from earlier
                        // ones, so each download's autoplay intent keeps its own track index.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same
                            // download with autoplay is requested by starting AudioCacheService
                            // with an intent, so the choice works before the service has bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
                                intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            // The analytics event is logged only when a play intent was built.
                            Analytics.logEvent("Podcast", "Play", "Podcast10098");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12:
            {
                // Just download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLive() == false)
                    {
                        // Same split as download-and-play, with autoplay off.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
            }
            break;

            case 13:
            {
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    // Cancelling needs the bound service; with it unbound this choice does
                    // nothing.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case 14:
            case 15:
            {
                // Streaming and playing both go through playTrack; the services decide between the
                // cached file and the stream.
                playTrack(itemId);

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast10098");
            }
            break;

            case 16:
            {
                // Pause and stop act only when the chosen row is the track the service is on, so
                // an item chosen from another row's menu leaves playback alone.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
            }
            break;

            case 17:
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
            }
            break;

            case 18:
            {
                // Rewind
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // Rewinding the service's current track seeks to 0 and clears its saved
                    // progress; any other track only has its saved progress set to 0, so its next
                    // playTrack starts from the beginning.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // Rows show progress, so they are redrawn when it changed.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19:
            {
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // As with downloading, deletion goes through a DELETE intent when the
                        // cache service is not bound.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
            }
            break;

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The first visible row, playback state and current track are written to preferences
        // before the screen can be stopped.
        saveScrollState();

        retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so a
        // save never overlaps a running expansion.
        if (playlistExpandable && !Podcast10098_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The sync task is cancelled first, since the cache service it reads is unbound below.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its cache notifier before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheNotifier(null);
        }

        // The cache is asked to save while audioCacheService still holds the bound service; it is
        // null here when the service never connected.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // cacheStarted is cleared together with cacheBound so the next onStart starts and
            // binds the cache service again.
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references so they get looked up again on restart of the Activity
        trackTitleView = null;
        seekBar = null;

        // Reset the spinner so its state is correct next time
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy()
    {
        // A running track info task is cancelled with interruption allowed before the activity
        // goes away.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingAudioItem = null;
        // The audio service reference is dropped here; the connection itself was unbound in
        // onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Called when the user does something that causes the application
        // to move into the background.
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The item is written only while a lookup is in progress; onCreate reads its absence as no
        // pending lookup.
        if (pendingAudioItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo == true && trackInfoView != null)
        {
            // Save where the track info view is scrolled, so position can be restored.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // Keep the spinner visible if needed after orientation change, etc.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Saved so onCreate can put the same text back into the title view.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The play mode preference is read again on every start, so a change made in the
        // preferences screen takes effect on return.
        playerType = PodcastPreferences.getPlayMode(this);

        // serviceBindRequested keeps a second bind from being sent while the first connection is
        // still pending.
        if (serviceBound == false && serviceBindRequested == false)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("syvito.swahiliradio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Player type 2 is the value this screen sends to the audio service everywhere.
            intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT asks the system to rank it with this client while bound.
        if (cacheBound == false && cacheStarted == false)
        {
            cacheStarted = true;
            Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // When the service stayed bound, the cache files are selected and merged again in the
            // same order as in the connection callback.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast10098_cache.dat");
        }

        if (audioCacheReceiver == null)
        {
            // Each receiver is registered only when onStop has cleared it, so repeated starts
            // never register one twice; the filters list every action the matching inner receiver
            // handles.
            IntentFilter audioCacheFilter = new IntentFilter("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("syvito.swahiliradio.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("syvito.swahiliradio.Podcast10098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.swahiliradio.Podcast10098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.swahiliradio.Podcast10098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.swahiliradio.Podcast10098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.swahiliradio.Podcast10098.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only a manager-based playlist is refreshed on restart; a resource-built one is still in
        // memory.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Podcast10098_PlaylistManager.getStatus(this);
            // EXPANDED status starts a new expansion, SAVED reloads the saved file if it is at
            // most a day old, and any other status leaves the playlist alone.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Accept a saved playlist up to 24 hours old
                long maxAgeMilliSecs = 60 * 60 * 24 * 1000;
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is shown as an action with an icon only when showShareAction is set;
        // otherwise it is removed.
        if (showShareAction == true)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and a spinner requested before
        // the menu existed starts now that the item can hold it.
        if (needRefresh == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning == true)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // intent collects an activity to launch after the switch, and dealtWith tells whether this
        // screen handled the item.
        Intent intent = null;
        boolean dealtWith = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null)
                {
                    boolean same = playlist.matches(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // Only a track of this playlist that the service is on opens the episode
                    // screen; otherwise a toast says there is no current track.
                    if (same == true && trackIndex != -1)
                    {
                        intent = new Intent(this, Podcast10098_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast10098_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null)
                {
                    String message = getString(R.string.no_current_track);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
            break;

            // Each repeat item needs a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    dealtWith = false;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    dealtWith = false;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    dealtWith = false;
                }
            }
            break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                dealtWith = false;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                dealtWith = false;
            }
            break;

            case R.id.share:
            {
                String stateText = "";
                // When the service has a track, its now-playing text is used unless it equals the
                // no_track string, and the current item's URI is appended after a space.
                if (audioService != null && audioService.hasTrack() == true)
                {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && titleText.equals(getString(R.string.no_track)) == false)
                    {
                        stateText = getString(R.string.listening_to, titleText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (stateText.length() > 0)
                        {
                            stateText = stateText + " ";
                        }
                        stateText = stateText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's current item is described instead.
                    stateText = describeItem(playlist.getCurrentItem());
                }

                // An empty result falls back to listening to the app name.
                if (stateText.length() == 0)
                {
                    stateText = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, stateText);
                startActivity(shareIntent);
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved so the list can return to it when the expanded
                // playlist reaches the adapter.
                saveScrollState();

                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast10098");
            }
            break;

            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
            }
            break;

            default:
            {
                dealtWith = false;
            }
            break;
        }

        // A collected intent is launched here and counts as handled.
        if (intent != null)
        {
            startActivity(intent);
            dealtWith = true;
        }

        // The base class sees the item only when this screen did not handle it.
        return dealtWith || super.onOptionsItemSelected(item);
    }

    private void restoreScrollPosition()
    {
        // Scrolls to the saved first-visible row, or to row 0 when none was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int firstVisibleListItem = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleListItem);
            }
        }
    }

    private void saveScrollState()
    {
        int firstVisibleListItem = 0;
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, and that is stored as 0. Nothing is saved while the layout manager is
            // missing.
            firstVisibleListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleListItem == RecyclerView.NO_POSITION)
            {
                firstVisibleListItem = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleListItem);
                    if (playlist != null)
                    {
                        // With a playlist, its playback state by enum name and its current index
                        // are stored alongside the row; commit writes synchronously.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setupAdapter()
    {
        // Nothing can be shown before onCreate has found the recycler view.
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once with this activity as context and both listeners; later
        // calls swap in the new playlist and, when bound, the cache notifier.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast10098);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheNotifier(audioCacheService);
                }
            }
        }
        // The scroll is restored after the adapter holds the new data.
        restoreScrollPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                // Auto play starts here only if the service is stopped, or paused on a
                // different playlist. Otherwise onServiceConnected handles it. The request is
                // cleared either way, so it runs at most once.
                if (autoPlayTrack >= 0)
                {
                    boolean playlistSame = playlist.matches(audioService.getPlaylist());
                    // isStopped is held in alreadyOn here. A stopped service, or one paused on
                    // another playlist, starts the requested track; a service paused or playing on
                    // this same playlist is left alone, and the request is cleared either way.
                    boolean alreadyOn = audioService.isStopped();
                    boolean pausedOnOther = (audioService.isPaused() == true && playlistSame == false);
                    if (alreadyOn || pausedOnOther)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack == true)
                {
                    // The same test applies to the first-track request.
                    boolean playlistSame = playlist.matches(audioService.getPlaylist());
                    boolean alreadyOn = audioService.isStopped();
                    boolean pausedOnOther = (audioService.isPaused() == true && playlistSame == false);
                    if (alreadyOn || pausedOnOther)
                    {
                        playTrack(0);
                    }
                    playFirstTrack = false;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Goto CURRENT song menu item is only available if one of our
        // playlist items is actually playing.
        MenuItem gotoSong = menu.findItem(R.id.goto_current_track);
        if (gotoSong != null)
        {
            // Visible only when this playlist is the service's and its current index is not -1.
            gotoSong.setVisible(
                playlist != null &&
                audioService != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.getCurrentIndex() != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Dialog 2 shows track info and dialog 3 is the progress spinner for its lookup; other ids
        // go to the base class.
        switch (id)
        {
            case 2:
            {
                // Track info dialog

                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Closing the dialog either way clears showingTrackInfo, so it
                                    // is not reopened after recreation.
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .create();
            }
            break;

            case 3:
            {
                // Progress dialog shown while the track info loads

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the task and removes the dialog, so the next
                // request builds a new one.
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Without a running task, cancelling changes no state.
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
        // metadata lookup for pendingAudioItem.
        if (id == 2)
        {
            // Track Info Dialog
            if (showingTrackInfo == false || trackInfoView == null)
            {
                return;
            }

            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
                String title;
                // An empty title shows the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    title = trackInfoTitle;
                }
                else
                {
                    title = getString(R.string.track_has_no_title);
                }
                tv.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each field toggles its heading, divider and text together: all visible with the
            // value set, or all GONE when it is empty, so no blank section is drawn. Album, year,
            // shoutcast and description repeat the same pattern.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // scrollTo is posted so it runs after the new text has been laid out; before
                    // layout the scroll view could not reach the saved offset.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // Restore the saved scroll position once the view is laid out
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Load the track metadata
            final AudioItem item = pendingAudioItem;
            // With no pending item the spinner is removed, posted through the handler so the
            // removal runs after this callback returns.
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // A live item is queried through RemoteInfoTask only when its URI differs from
            // lastBadHtml; otherwise the dialog opens at once with empty info.
            if (item.type.isLive())
            {
                if (isNewHtml(item.uri) == true)
                {
                    pendingAudioItem = item;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                    {
                        @Override
                        public final void onTrackInfoReady(TrackInfo info)
                        {
                            showTrackInfo(item, info);
                        }
                    };
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                    trackInfoLoader = remoteInfoTask;
                    remoteInfoTask.execute(item.uri);
                }
                else
                {
                    showTrackInfo(item, TrackInfo.empty());
                }
                return;
            }

            pendingAudioItem = item;
            // Results of the asset and URL tasks are posted to the main thread; a null result just
            // closes the spinner.
            TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
            {
                @Override
                public final void onTrackInfoReady(final TrackInfo info)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (info != null)
                                {
                                    showTrackInfo(item, info);
                                }
                                else
                                {
                                    removeDialog(3);
                                }
                            }
                        });
                    }
                }
            };

            if (item.isAsset() == true)
            {
                AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                trackInfoLoader = assetInfoTask;
                try
                {
                    String fileName = item.uri;
                    // The asset path joins the playlist's folder and the item's URI with a slash,
                    // or is the URI alone when there is no folder. For a folder audio and a URI
                    // ep1.mp3 the asset opened is audio/ep1.mp3.
                    String folder = playlist != null ? playlist.folder : null;
                    boolean emptyPath = folder == null || "".equals(folder);
                    String path = emptyPath ? fileName : folder + "/" + fileName;
                    assetInfoTask.execute(getAssets().openFd(path));
                }
                catch (IOException e)
                {
                    // When the asset cannot be opened, the lookup is abandoned and the spinner
                    // removed.
                    e.printStackTrace();
                    trackInfoLoader = null;
                    pendingAudioItem = null;
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
            }
            else
            {
                // Any other item has its metadata read from its URI.
                UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                trackInfoLoader = urlInfoTask;
                urlInfoTask.execute(item.uri);
            }
        }
    }

    private boolean isNewHtml(String html)
    {
        // True for any non-null URI other than the one in lastBadHtml; while lastBadHtml is null,
        // every non-null URI counts as new.
        return html != null && html.equals(lastBadHtml) == false;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // The task and item are released at once, and the dialogs are swapped on the main thread.
        trackInfoLoader = null;
        pendingAudioItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // Only real info adds the song title under the item title, separated by two
                    // line breaks, plus a five-line block of online status, listener counts and
                    // bitrate. TrackInfo.empty() is compared by reference.
                    if (info != null && info != TrackInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = trackInfoTitle + newLine + newLine + info.getSongTitle();
                        }
                        // An online value other than 0 picks the online status string.
                        trackInfoShoutcast =
                            getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so their sections stay hidden;
                    // the description comes from the item and scrolling starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog does not return early.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends the lookup once its result is in. */
    void resetTrackInfo()
    {
        trackInfoLoader = null;
        pendingAudioItem = null;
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

    /**
     * Keeps the list in step with the cache service. STATUS_CHANGE and a LOADED broadcast for
     * either of this screen's two cache files redraw the rows, LOADED also starting a new
     * CacheSyncTask; DELETED shows a toast only for URIs in this playlist, and ERROR shows a
     * non-empty message.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("syvito.swahiliradio.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("syvito.swahiliradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("syvito.swahiliradio.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                // indexOfUri returning -1 means the deleted file belongs to another playlist, so
                // no toast is shown.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1)
                {
                    Toast.makeText(Podcast10098.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("syvito.swahiliradio.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");
                // Only the shared file and this podcast's file matter here; loads of other cache
                // files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast10098_cache.dat")))
                {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("syvito.swahiliradio.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Nothing to do here
            }
            else if ("syvito.swahiliradio.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast10098.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service holds this playlist: state changes
     * redraw the rows, position changes move the seek bar and time label, and errors go to the
     * status text.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A broadcast about another playlist is dropped before its action is looked at.
            if (isCurrentPlaylistPlaying() == false)
            {
                return;
            }

            if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("syvito.swahiliradio.extra.STATE");
                intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekTo = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(seekTo));
                    }
                }
            }
            else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to do here
            }
            else if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do here
            }
            else if ("syvito.swahiliradio.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                // An empty message still replaces the status text; only null is skipped.
                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Records the text for onSaveInstanceState and shows it; the view is found lazily because
     * onStop and playTrack clear the kept reference.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds a playlist matching this one, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do here
            }
            else if ("syvito.swahiliradio.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do here
            }
        }
    }


    /**
     * Applies the playlist manager's results to this screen and, where allowed, to the audio
     * service.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("syvito.swahiliradio.Podcast10098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean changePlaylistOnService = true;
                // Decided before the playlist is replaced: the service gets the new playlist only
                // when it exists and holds either no playlist or one matching the old one. A
                // service busy with another podcast keeps that one.
                if (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist) == false))
                {
                    changePlaylistOnService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist storedPlaylist = Podcast10098_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null)
                {
                    // The manager's playlist replaces this one with repeat OFF and the order from
                    // getPlaybackOrder; restorePlaylistState carries over the service's track and
                    // state before the adapter is refreshed.
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);
                    setupAdapter();
                    // After a load, the playlist is saved back through the manager.
                    savePlaylist();
                    if (changePlaylistOnService == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("syvito.swahiliradio.Podcast10098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the data here into the playlist and save it
                expandPlaylist();
            }
            else if ("syvito.swahiliradio.Podcast10098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean changePlaylistOnService = true;
                if (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist) == false))
                {
                    changePlaylistOnService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist storedPlaylist = Podcast10098_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null)
                {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);
                    setupAdapter();
                    // The expansion was requested with SAVE_AFTER_EXPANDING, so no save is sent
                    // here.
                    if (changePlaylistOnService == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshSpinner();
            }
            else if ("syvito.swahiliradio.Podcast10098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here
            }
            else if ("syvito.swahiliradio.Podcast10098.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
                    // only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android M no runtime grant is needed to write settings, so the result is true;
        // from M on Settings.System.canWrite decides.
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeAllowed = Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to ringtone,
        // notification and alarm; pendingRingtoneType holds the playlist position at this point.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Both pending values are reset whatever the outcome, including a denial.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code requestWriteSettingsPermission uses for the system write-settings screen;
        // canWriteSettings is checked again to learn the outcome.
        if (requestCode == 50)
        {
            boolean writeAllowed = canWriteSettings();
            if (writeAllowed == true)
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // Every result, including code 50, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument; the back
        // key is reported through cancelListener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Records the request, then asks whether to open the system screen where the user can allow
     * this app to write settings; declining or backing out clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                // User clicked on positive or negative button
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Launch settings activity.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens that screen for this app, and onActivityResult
                            // picks up code 50.
                            intent.setData(Uri.parse("package:syvito.swahiliradio"));
                            startActivityForResult(intent, 50);
                        }
                        break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                        break;
                    }
                }
            },

            new DialogInterface.OnCancelListener()
            {
                // User clicked on back button
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * Records the request, then makes sure the storage permission is held before the sound is set.
     * Without it, a rationale dialog or the system prompt appears and the work resumes in
     * onRequestPermissionsResult; with it, the group number picks the sound type and the stored
     * position is used at once.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation for why we need this permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        // User clicked on positive or negative button
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingRequestCode holds the same value as requestCode, so
                                    // onRequestPermissionsResult receives 1, 2 or 3.
                                    ActivityCompat.requestPermissions(Podcast10098.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                }
                                break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                }
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        // User clicked on back button
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
                return;
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
                return;
            }
        }
        else
        {
            // Any other request code sets nothing but still clears the pending values.
            switch (requestCode)
            {
                case 1:
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2:
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3:
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * holds an item, the item is not live, and a ringtone is only set on a phone; each failure
     * shows a toast and stops. The work itself goes to SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromItem(int itemId, int ringtoneType)
    {
        if (isExternalStorageMounted() == false)
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemId))
        {
            item = playlist.getItem(itemId);
        }

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLive())
        {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        boolean cellPhone = isCellularPhone();
        if (cellPhone == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private boolean isCellularPhone()
    {
        // Defaults to true when no TelephonyManager is available.
        boolean phone = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                // Some tablets report this value
                phone = false;
            }
        }

        return phone;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only and every other state are treated as unavailable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private Playlist.ShuffleMode getPlaybackOrder()
    {
        // Yields SEQUENTIAL, the order given to the playlists this screen builds or adopts.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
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

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode is applied to the service and the playlist, then stored by enum name under
        // REPEAT_MODE.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // The value goes to the shared preferences file named here and is committed synchronously.
        SharedPreferences savedInstance = getSharedPreferences("syvito.swahiliradio.SoundBoardActivity", Context.MODE_PRIVATE);
        if (savedInstance != null)
        {
            SharedPreferences.Editor editor = savedInstance.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message, as sent from the options menu, shows no toast.
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;

        // Any type other than alarm, notification or ringtone throws IllegalArgumentException with
        // the value in its message.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                nameId = R.string.alarm_sound;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                nameId = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_RINGTONE:
            {
                nameId = R.string.ringtone;
            }
            break;

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(nameId);
    }

    // Carries the service's current track and playback state over to a newly loaded playlist
    private void restorePlaylistState(Playlist playlist)
    {
        // Acts only when both the service and the given playlist exist; callers have already
        // stored the new playlist in the field before calling.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist does not equal the field, the new playlist must
                // match it, or the method returns without giving it to the service. The current
                // index is then taken from the service's playlist if it still points at the
                // service's current item; otherwise that item is looked up in the new playlist,
                // first as an item and then by URI.
                if (servicePlaylist.equals(this.playlist) == false)
                {
                    if (servicePlaylist.matches(playlist) == false)
                    {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // For example, the service's list points at index 3 but the service now plays
                    // an item found at index 5 of the new list; indexOf gives 5, which becomes the
                    // current index.
                    if (trackIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the list, leaves the current index unchanged.
                    if (playlist.isValidIndex(trackIndex))
                    {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the rows show it.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // The service then holds the new playlist object with player type 2.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    private void playTrack(int index)
    {
        // The index is set on the playlist first, so the current track moves even when nothing
        // ends up playing.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            // The item is read through the adapter; with no adapter yet nothing is played.
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", index);

                // Restore last play position if present
                if (audioCacheService != null)
                {
                    // Saved progress of 0 or more becomes SEEK_TO; a negative value sends no seek.
                    int position = audioCacheService.getProgress(item.uri);
                    if (position >= 0)
                    {
                        intent.putExtra("syvito.swahiliradio.extra.SEEK_TO", position);
                    }
                }

                startService(intent);

                // Since we have changed the track, force the track title view to be re-found
                trackTitleView = null;

                // If the service was never bound, the play intent itself is used to bind, so the
                // connection callback runs once it arrives.
                if (serviceBound == false)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the audio
     * service is playing, off the main thread, and reports whether any row needs redrawing. The
     * rows are redrawn on the main thread only when the task was not cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object object)
        {
            final Boolean needsRedraw = (Boolean)object;
            // needsRedraw is unboxed here; doInBackground always returns a non-null Boolean.
            if (isCancelled() == false && needsRedraw == true)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] parms)
        {
            String uri;
            CacheItem cacheItem;
            int i, size;

            boolean needsRedraw = false;

            // The fields are copied once so the loop works on one playlist and one cache service
            // even if the main thread replaces them while it runs.
            Playlist p = playlist;
            AudioCacheService c = audioCacheService;

            if (p != null && c != null)
            {
                // allowDownloading comes from isCacheAllowed and decides whether files on disk are
                // trusted; startQueued comes from isDownloadAllowed and decides whether queued
                // items start.
                boolean allowDownloading = NetworkPolicy.isCacheAllowed();
                boolean startQueued = NetworkPolicy.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean mine = p.matches(audioService.getPlaylist());
                    // When the service is on another playlist, mine is false and every later
                    // current-track test fails, so no item is treated as the playing one.
                    AudioItem currentItem = mine ? audioService.getCurrentItem() : AudioItem.empty();
                    // The cancel check runs before each item, so onStop's cancel ends the loop
                    // within one item.
                    for (i = 0, size = p.size(); i < size && isCancelled() == false; ++i)
                    {
                        AudioItem item = p.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        uri = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);

                        if (c.hasItem(uri) == true)
                        {
                            cacheItem = c.getItem(uri);
                            if (cacheItem.downloaded == true)
                            {
                                // A downloaded entry counts as needing a download when the cache is not usable,
                                // when it has no file name, or when its file is gone from disk.
                                // Only then is it marked as not downloaded, so a downloaded item with
                                // its file in place keeps its state.
                                boolean needsDownloading = (allowDownloading == false || c == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || (new File(c.getFilePath(uri)).exists() == false));
                                if (needsDownloading == true)
                                {
                                    c.setItemDownloaded(uri, false);
                                    needsRedraw = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Any other DOWNLOADED entry is confirmed only when the cache is usable
                                // and its file still exists. Otherwise it drops back to NONE.
                                // Either way the row is redrawn, because the downloaded flag may
                                // have been rewritten.
                                boolean fileExists = (allowDownloading == true && c != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(c.getFilePath(uri)).exists() == true));
                                if (fileExists == true)
                                {
                                    c.setItemDownloaded(uri, true);
                                }
                                else
                                {
                                    c.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsRedraw = true;
                            }

                            // A queued item that is downloadable and not live starts downloading
                            // when downloads are allowed.
                            CacheItem.CacheState state = cacheItem.state;
                            if (startQueued == true && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLive())
                                {
                                    c.downloadFile(item.uri, false);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A row marked PLAYING or STREAMING that is not the service's
                                // current track is reset to STOPPED.
                                if (mine == false || currentTrack == false)
                                {
                                    c.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsRedraw = true;
                                }
                            }
                        }

                        // The service's current track takes its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other service state its
                        // status is left as it is.
                        if (mine == true && currentTrack == true)
                        {
                            CacheItem.CacheState newStatus = null;
                            if (audioService.isPlaying() == true)
                            {
                                newStatus = (audioService.isStreaming() == true ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            }
                            else if (audioService.isPaused() == true)
                            {
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            if (newStatus != null)
                            {
                                c.setItemStatus(uri, newStatus);
                                needsRedraw = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; queued downloads are not
                    // started and no playback state is set.
                    for (i = 0, size = p.size(); i < size && isCancelled() == false; ++i)
                    {
                        AudioItem item = p.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        uri = item.uri;
                        if (c.hasItem(uri) == true)
                        {
                            cacheItem = c.getItem(uri);

                            if (cacheItem.downloaded == true)
                            {
                                boolean needsDownloading = (allowDownloading == false || c == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || (new File(c.getFilePath(uri)).exists() == false));
                                if (needsDownloading == true)
                                {
                                    c.setItemDownloaded(uri, false);
                                    needsRedraw = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = (allowDownloading == true && c != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(c.getFilePath(uri)).exists() == true));
                                if (fileExists == true)
                                {
                                    c.setItemDownloaded(uri, true);
                                }
                                else
                                {
                                    c.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsRedraw = true;
                            }
                        }
                    }
                }
            }

            return needsRedraw;
        }
    }

    @Override
    public void onClick(View button)
    {
        // A null view is ignored.
        if (button == null)
        {
            return;
        }

        int id = button.getId();
        Intent intent;
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                // Play starts the playlist's current track, or index 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
                startService(intent);

                // Tell the analytics server about it
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast10098");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service when it holds this playlist; otherwise they only
            // move the playlist's own selection and redraw the rows.
            if (isCurrentPlaylistPlaying())
            {
                intent = new Intent(audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                intent = new Intent(audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The cycle advances from the playlist's current mode, and each tap shows its toast.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // For example, from OFF a tap sets ONE_TRACK and shows repeating_current_song, the
            // next tap sets ALL_TRACKS, and a third returns to OFF with repeat_is_off; a missing
            // playlist counts as OFF.
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                }
                break;

                case ONE_TRACK:
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                }
                break;

                case ALL_TRACKS:
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Starts an expansion on the manager service: a fresh empty playlist with this screen's
     * settings is published as the manager's current playlist, the resource array ids and save
     * file name are sent with SAVE_AFTER_EXPANDING, and the refresh spinner starts. A
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it again.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("syvito.swahiliradio.Podcast10098.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast10098_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast10098/podcast_playlist_13";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "syvito.swahiliradio.Podcast10098_Episode";
        Playlist emptyPlaylist = expander.build();

        Podcast10098_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast10098_track_files);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast10098_track_titles);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast10098_track_descriptions);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast10098_track_types);

        String savedFileName = "Podcast10098_playlist.json";
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", savedFileName);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    private void startRefreshSpinner()
    {
        // With the item present the spinner view replaces its icon and no later start is owed;
        // without it the flag records that onCreateOptionsMenu must start the spinner.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            // Passing null gives the item its normal icon back; the flag is cleared either way so
            // nothing restarts the spinner.
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        refreshSpinning = false;
    }

    /**
     * Publishes the current playlist as the manager's current one, then sends SAVE with the file
     * name; the PLAYLIST_SAVED reply causes no change in PlaylistManagerReceiver.
     */
    private void savePlaylist()
    {
        String fileName = "Podcast10098_playlist.json";
        Intent intent = new Intent("syvito.swahiliradio.Podcast10098.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast10098_PlaylistManager.class);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", fileName);
        Podcast10098_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
