/*
 * Shows one audio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, mirroring the service's state in a bar of play and pause buttons, seek bar, times
 * and title. onCreate builds the playlist from resource arrays or asks Audio55693_PlaylistManager
 * to load it. PlaylistManagerReceiver later swaps in the manager's shared playlist and hands it to
 * the service. onStart binds the service and registers three local receivers, and onStop saves,
 * unbinds and unregisters them. Shuffle and repeat modes persist in a named preferences file, and
 * a per-track context menu reaches track info, cache actions, sharing and a ringtone permission
 * chain.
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

import syvito.swahiliradio.AudioService.PlaybackState;
import syvito.swahiliradio.Playlist.AdvanceReason;
import syvito.swahiliradio.Playlist.ExpandMode;
import syvito.swahiliradio.Playlist.PlaylistExpander;
import syvito.swahiliradio.Playlist.RepeatMode;
import syvito.swahiliradio.Playlist.ShuffleMode;

/**
 * The activity is the adapter's click listener and its context-menu listener at once: refreshList
 * passes this for three constructor arguments of PlaylistAdapter. It is also the click listener of
 * every control-bar button, so onClick dispatches on view ids, not on separate listener objects.
 */
public class Audio55693 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener,
ActivityCallbacks.ActivityResultCallback, ActivityCallbacks.ActivityCallbackListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * A value of -1 means the theme index has not been looked up yet. onCreate resolves it once
     * through AppTheme, and the share actions pass it to AppTheme.getAppName for their fallback
     * text.
     */
    int activityIndex = -1;

    /**
     * Null until onCreate builds it from resources or a manager broadcast delivers the shared
     * playlist, so nearly every method checks it. It can later be replaced by the manager's shared
     * instance or by the service's own instance in onServiceConnected, after which both point at
     * the same object and share one current index.
     */
    private Playlist playlist;

    /**
     * A tap on a row plays that row, then logs a Play analytics event.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored so playTrack never sees them.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio55693");
    }

    /**
     * Each entry is added with the track position as its item id and an action constant as its
     * group id. onContextItemSelected relies on exactly this split: it reads the track index from
     * getItemId and the action from getGroupId.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Invalid positions and a missing playlist leave the menu empty, so no action can ever
        // receive an out-of-range index from here.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Track info is offered only for a real item, whose title also becomes the header; a
            // null item gets the generic header and no info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its allow flag and telephony; setAsRingtone checks
            // telephony again, because the entry and the action can run at different times.
            if (ringtoneAllowed && hasTelephony())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids for context-menu actions; onContextItemSelected switches on them, so each value
     * must stay unique among these constants.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ADD_TO_DOWNLOADS = 12;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_DOWNLOADS = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;

    private static final int CONTEXT_MENU_GROUP_PLAY_CURRENT = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_CURRENT = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_CURRENT = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;

    /**
     * Defaults to STREAM and is overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView; // created in onCreate()
    /**
     * Also the source and target of the saved scroll position: saveListPosition reads the first
     * fully visible row from it and restoreListPosition scrolls it back.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55693_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // the ViewStub can be rendered unusable if the inflate() call fails, so check the return value
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of taking
            // one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                // inflate() failed, now the ViewStub is broken, so remove it from the layout
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons flips their visibility;
        // the null checks cover a layout in which the controls failed to inflate.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev); // no reference is saved because we do not need to change it
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next); // no reference is saved because we do not need to change it
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // No null check here: the layout from setContentView must contain R.id.recycler, or the
        // next line throws.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // optimization since changes in content do not change the layout size of the RecyclerView

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, so the index stays fixed for the activity's lifetime.
        if (activityIndex == -1) {
            activityIndex = AppTheme.getActivityIndex(this);
        }

        // Becomes true when the info dialog was open or a lookup was still pending; either case
        // makes the expandable branch below reload with a maximum age of 0.
        boolean wasShowingTrackInfo = false;

        // Restores the values written by onSaveInstanceState under the same keys; a key renamed in
        // one method and not the other silently restores defaults.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means a lookup was running. When the framework restores the
            // managed progress dialog, onPrepareDialog starts a new lookup for this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes back on screen before the service is bound, so the title
            // does not flash empty after a rotation.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack is -1 when the launching intent names no track. refreshList or
        // onServiceConnected consumes it, whichever first finds both a playlist and a service.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Exactly one of three paths runs: the manager is already loading (wait for its
        // broadcast), the playlist is expandable (ask the manager to load), or the playlist is
        // fixed and is built right here.
        if (Audio55693_PlaylistManager.isLoading(this)) {
            // Only on a fresh start; after a configuration change the restored flags are kept, so
            // a refresh started before rotation keeps its menu item.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio55693_track_types, R.array.Audio55693_track_files); // show Refresh when loading playlist, even though save state hasn't been set to "SAVED" yet
            if (Audio55693_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        } else if (Playlist.isExpandable(this, R.array.Audio55693_track_types, R.array.Audio55693_track_files)) {
            playlistExpandable = true;
            refreshNeeded = true;
            // The age is 0 when track info was showing or pending, and otherwise 86400000 ms (24
            // hours); the manager receives it as MAX_AGE_MILLISECS. Its reply arrives as a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            loadPlaylistIfStale(wasShowingTrackInfo || trackInfoShowing ? 0L : 86400000L);
        } else {
            playlistExpandable = false;
            // The path string must equal the one in expandPlaylist, so fixed and expanded
            // playlists carry the same identity.
            PlaylistExpander expander = new PlaylistExpander(this);
            expander.path = "Audio55693/playlist_1";
            PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio55693_track_files,
                        R.array.Audio55693_track_titles,
                        R.array.Audio55693_track_descriptions,
                        R.array.Audio55693_track_types);
            resourceExpander.expandMode = ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.ownerClassName = this.getClass().getName();
            // The playlist exists at once in this branch, so refreshList can attach the adapter
            // before the service connects.
            playlist = resourceExpander.build();
            refreshList();
        }

        // While this activity is in front, the hardware volume keys adjust the music stream
        // instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // attach ad view
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // save the initial display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation at creation in displayRotation; -1 stays when no display is
        // returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // initially show theme toolbar color
        applyToolbarColor(-1); // resets swatch to default
    }

    /**
     * Ids for the activity's managed dialogs: one shows the collected info, the other is the
     * spinner shown while it is being fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState also reads the
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible; both of its close paths reset it, so
     * onPrepareDialog skips filling and the saved state records it as closed.
     */
    boolean trackInfoShowing;
    /**
     * The saved scroll offset of the info dialog's ScrollView; it is saved on rotation and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The text shown in the info dialog. showTrackInfo fills these fields and the saved state
     * carries them; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null means a lookup is in progress and is saved so
     * it can be restarted after rotation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling the spinner or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * volatile makes a value written on one thread visible to readers on another; the field is
     * saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The framework calls this once per id and caches the result until removeDialog drops it, so
     * the listeners set here stay attached for every later showDialog of the same id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Clearing the flag on OK and on cancel keeps onSaveInstanceState from
                            // saving a closed dialog as open.
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Pressing back during a lookup cancels the task and forgets the item.
                        // removeDialog discards the cached spinner, so the next lookup builds a
                        // new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
     * Runs on every showDialog, after onCreateDialog for a new dialog. For the info dialog it
     * copies the fields into the views; for the spinner it starts the lookup itself, so opening
     * the spinner is what triggers fetching.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog was not meant to show or its view was never
                // inflated, so stale fields are not drawn.
                if (!trackInfoShowing || trackInfoView == null)
                    break;

                final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    // An untitled track shows the track_has_no_title string rather than an empty
                    // line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        title = getString(R.string.track_has_no_title);
                    else
                        title = trackInfoTitle;
                    titleView.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section below follows the same rule: null or empty text hides its heading,
                // divider line and value, and any other text shows all three. showTrackInfo sets
                // artist, album and year to empty strings, so after a lookup those three rows are
                // hidden.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                // The trackInfoShoutcast section holds the multi-line status text that
                // showTrackInfo builds from TrackInfo; it is empty when no info came back.
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted because scrollTo before layout has no content
                        // height to scroll within; running after layout restores the offset saved
                        // before rotation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;
            // A lookup takes one of three routes: a live stream goes to RemoteInfoTask, an asset
            // file goes to AssetInfoTask and anything else goes to UrlInfoTask. Each ends in
            // showTrackInfo through the callback.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    if (pendingItem.type.isLive()) {
                        // A live stream is queried only when its uri differs from lastBadHtml. A
                        // uri equal to that value shows the dialog at once with empty info,
                        // without starting a task.
                        if (isNewText(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new TrackInfoTask.Callback() {
                                @SuppressWarnings("WeakerAccess")
                                @Override
                                public void onTrackInfoReady(final TrackInfo info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            pendingTask = remoteTask;
                            // pendingTask is set before execute, so a cancel that arrives while
                            // the task runs can still reach it.
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(pendingItem, TrackInfo.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        TrackInfoTask.Callback taskCallback = new TrackInfoTask.Callback() {
                            @SuppressWarnings("WeakerAccess")
                            @Override
                            public void onTrackInfoReady(final TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Assets are read locally through a file descriptor rather than a URL, so
                        // the playlist folder has to be prefixed to the item's uri first.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
                            pendingTask = assetTask;
                            try {
                                String uri = item.uri;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3" unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(taskCallback);
                            pendingTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called from a lookup callback, possibly off the UI thread. It clears the lookup state at
     * once, so a cancel or save in the meantime sees no pending lookup, then posts the dialog work
     * to the handler, which runs it on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastStatus = "";
                    // Without usable info, only the item's own title and description are shown and
                    // the status section stays empty.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        // The song title, if any, goes below the item title after a blank line.
                        // Example: item "Radio One" and song "News" give "Radio One", an empty
                        // line, then "News", joined with the platform line separator.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from a formatted string
                        // resource.
                        shoutcastStatus = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top. Setting trackInfoShowing before
                    // showDialog makes onPrepareDialog fill the views instead of skipping them.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewText(item.uri);
                }
            });
        }
    }

    /** Ends the lookup once its result is in. */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** The info dialog shows new fields from their top. */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** The menu is rebuilt for the info now shown. */
    void showTrackInfoDialog() {
        invalidateOptionsMenu();
    }

    // true if the text differs from the last text that could not be parsed
    private boolean isNewText(String text) {
        // A null text always counts as not new, so an item without a uri never starts a remote
        // lookup.
        return text != null && !text.equals(lastBadHtml);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false to the base activity for its custom window color handling.
        return false;
    }

    /**
     * Shuffle on keeps the current drawable and only tints it with the accent color; every other
     * mode resets the plain shuffle icon and tints it with toolbarIconColor, so the two states
     * differ by color alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)Audio55693.this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(Audio55693.this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(Audio55693.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(Audio55693.this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(Audio55693.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(Audio55693.this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's. The preference is
     * written last, so getShuffleMode returns the new mode even when neither playlist exists yet.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notice) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist currentPlaylist = null;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service already holds a playlist in the same order as the one just
                // shuffled, it is not shuffled a second time. A service playlist in any other
                // order gets its own shuffle.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist))
                    currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // save the setting
        SharedPreferences settings = getPreferences3();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum constant's name; loadSavedShuffleMode reads it back with
                // valueOf, so renaming a ShuffleMode constant makes that call throw for values
                // saved earlier.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and toggle silently, while the control-bar button passes a
        // notice shown as a toast.
        if (notice != null && notice.length() > 0)
            showToast(notice);
    }

    /**
     * OFF shows the plain repeat icon in toolbarIconColor, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon in the accent color, so only the shape tells
     * one-track from all-tracks.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)Audio55693.this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(Audio55693.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(Audio55693.this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(Audio55693.this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(Audio55693.this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(Audio55693.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio55693.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(Audio55693.this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(Audio55693.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(Audio55693.this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode first, so a track ending right now already advances under the
     * new rule. The local playlist, the indicator and the saved REPEAT_MODE preference follow, the
     * last read back by loadSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        // save the setting
        SharedPreferences settings = getPreferences3();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0)
            showToast(notice);
    }
    /**
     * Colors for the music controls. Accent and icon colors start from a fixed ARGB value until
     * applyToolbarColor replaces them when the toolbar swatch is known.
     */
    private int toolbarColor;
    private int accentColor = -536870913;
    private int toolbarIconColor = -536870913;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across rotation and compared with the no_track string to decide whether incoming text may
     * overwrite the title.
     */
    private String statusText;

    @Override
    protected void onToolbarSwatchReady(int titleBarColor, int swatchColor) {
        // A titleBarColor of -1 means no bar color was found, so the control bar keeps its current
        // background.
        if (titleBarColor != -1) {
            toolbarColor = titleBarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(swatchColor);
    }

    /**
     * A swatch of -1 takes the primary color of the theme named by toolbar_theme; if that theme id
     * resolves to 0, accentColor keeps its previous value. The icon color is the theme's secondary
     * color derived from the accent, or the accent itself when there is no theme.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            // use theme default style color
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }
        toolbarIconColor = accentColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), accentColor);
        }

        int defaultColor = accentColor;

        // Transport icons and time and title texts use the accent color, while the shuffle and
        // repeat indicators use the icon color; the update indicator methods later switch an
        // active indicator to the accent color.
        ImageView playIcon = (ImageView)Audio55693.this.findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)Audio55693.this.findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)Audio55693.this.findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(defaultColor);

        TextView timeText = (TextView)Audio55693.this.findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(defaultColor);
        ImageView prevIcon = (ImageView)Audio55693.this.findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)Audio55693.this.findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView)Audio55693.this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)Audio55693.this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)Audio55693.this.findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(defaultColor);
    }

    @Override
    protected void setContentView() {
        // The base activity calls this to set its layout; audio_main must provide the recycler,
        // the contentAdLayout and the music_controls stub looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty or null messages are dropped. One Toast is created lazily with empty text and then
     * reused, each notice setting new text on that same instance.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55693_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent activity class names come from the activity_000_classes array; the base class uses
     * them for up navigation.
     */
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
     * Codes 1 to 3 go through requestPermissions and return in onRequestPermissionsResult. Code 50
     * goes through startActivityForResult and returns in onActivityResult. The two paths are
     * separate, so a shared number would not collide.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_MODIFY_SETTINGS = 50; // Activity request code

    private Toast toast = null;

    /**
     * The ringtone request in progress, held across the rationale dialog, the settings screen and
     * the permission prompt. The value -1 means none, and every outcome resets both values to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Each flag controls one context-menu entry. It is checked both when the menu is built and
     * when the selection is handled, so an entry cannot act after its flag is turned off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
     * it removes the item.
     */
    private boolean showShareAction = false;

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the check passes
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a null
        // manager is treated as having telephony.
        return !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request before showing the prompt, because the answer returns later through
     * onActivityResult, where only these fields say which track and sound type were asked for.
     */
    private void showWriteSettingsPrompt(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        String rationale = Audio55693.this.getString(R.string.write_settings_permission_request);

        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings screen for this app's own package, with
                        // PERMISSION_REQUEST_MODIFY_SETTINGS as the result code.
                        intent.setData(Uri.parse("package:syvito.swahiliradio"));
                        Audio55693.this.startActivityForResult(intent, PERMISSION_REQUEST_MODIFY_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * The settings screen's result code is not used. canWrite is checked again on return, and only
     * a real grant with a stored track moves on to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The second stage of the chain: without storage permission it asks, with or without a
     * rationale dialog, and the answer arrives in onRequestPermissionsResult. With permission
     * already granted it maps the request code to a RingtoneManager type and starts the work at
     * once.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = Audio55693.this.getString(R.string.file_save_permission_request);

                showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the argument, so the request
                                // code is whatever the pending request held when OK was pressed.
                                ActivityCompat.requestPermissions(Audio55693.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A code outside the three ringtone codes sets nothing here, but the pending state
            // below is still cleared.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Checks run in a fixed order: storage mounted, playlist present, valid item, not a live
     * stream, and telephony for the ringtone type; each failure shows a long toast and returns.
     * Only then does SetRingtoneService receive the item, folder and type, and it reports back
     * through SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        boolean isExternalStorageMounted = isExternalStorageMounted();
        if (!isExternalStorageMounted) {
            // The message names the sound type through getRingtoneTypeName, so the wording matches
            // whichever of the three types was requested.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        AudioItem selectedItem;
        if (playlist == null) {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        } else {
            selectedItem = null;
        }
        if (selectedItem == null) {
            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // live streams cannot be set; a ringtone also needs a telephony interface
        if (selectedItem.type.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used here have a name; any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * A track index requested by the launching intent, or -1 for none; it is reset to -1 once
     * refreshList or onServiceConnected has handled it.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // An empty grantResults array, which a cancelled prompt produces, counts as
                // denied, and nothing is set.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes that are not ringtone requests belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including the ones passed to the base
        // class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onPause() {
        super.onPause();


        // Saves the scroll position together with the playlist's playback state and current index,
        // so a new instance can scroll back to the same rows.
        saveListPosition();

        retaining = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed playlists never change, so only an expandable one is checked again when the
        // activity returns from being stopped.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio55693_PlaylistManager.readStatus(this);
            // EXPANDED starts a new expansion, and SAVED reloads only if the file is older than
            // 86400000 ms (24 hours); any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(86400000L);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup so its callback does not post dialog work to a destroyed
        // activity. The service itself was already unbound in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start, so a play-mode change made elsewhere applies when the user comes
        // back.
        playerType = PodcastPreferences.getPlayMode(this);

        // bindRequested stays true from this call until onStop, so a second onStart before the
        // connection arrives does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("syvito.swahiliradio.audio.action.START", null, Audio55693.this, AudioService.class);
            serviceIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null, so registrations and unregistrations always come in pairs.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("syvito.swahiliradio.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            broadcastFilter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            broadcastFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            broadcastFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastFilter.addAction(BROADCAST_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
        }

        // Runs before the connection arrives; with no service reference yet the controls show the
        // stopped state, and onServiceConnected updates them again.
        updatePlayerUi();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a lookup is running; its presence on restore is
        // what restarts the lookup.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is saved as it is.
        if (trackInfoShowing && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving, so a
        // save that is still running is not started a second time.
        if (playlistExpandable && !Audio55693_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Views are cleared so they are looked up again after restart: updatePlayerUi finds the
        // seek bar and setTrackTitle finds the title view.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each tick flips the elapsed-time text between visible and invisible; it is started while
     * playback is paused, and stopTitleBlink ends it with the text left visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    private boolean titleVisible = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, the share item is pinned to the toolbar with a share icon; otherwise it is
        // removed from the inflated menu entirely.
        if (showShareAction) {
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
        // refreshItem is kept only while the refresh action exists. A spinner requested before the
        // menu was built (progressWhenReady) is shown now that the item is available.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Goes to the base class's three-argument overload, which receives the inflater along with
        // the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entries that match the saved modes. Shuffle has two states, on and
        // off; repeat maps ONE_TRACK to single, ALL_TRACKS to all and anything else to off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private MenuItem refreshItem;

    private boolean retaining;

    /**
     * Return the previously returned object to the new activity created due to a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause sets the flag back to false.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Records a spinner request made while refreshItem was null; it is saved across rotation, and
     * onCreateOptionsMenu acts on it once the item exists.
     */
    private boolean progressWhenReady;

    /**
     * Shows the spinner now if the refresh item exists; otherwise it only records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears both the action view and any deferred request, so a spinner cannot appear after its
     * work has finished.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View)null);
        progressWhenReady = false;
    }

    // value is saved in SavedInstanceState so it isn't lost by configuration changes
    private boolean refreshNeeded;
    /**
     * True when the playlist comes from the manager instead of fixed resources; it controls saving
     * in onStop, reloading in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing the first track once a playlist and a service are both present; refreshList
     * and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;

    /**
     * True only when the bound service currently holds a playlist matching this activity's.
     * Broadcast handling, the seek bar and the prev and next routing all depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The action strings must equal the ones Audio55693_PlaylistManager broadcasts, or the filter
     * built in onStart never matches them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "syvito.swahiliradio.Audio55693.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "syvito.swahiliradio.Audio55693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "syvito.swahiliradio.Audio55693.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "syvito.swahiliradio.Audio55693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "syvito.swahiliradio.Audio55693.PlaylistManager.broadcast.ERROR";

    /**
     * LOADED and EXPANDED both adopt the manager's shared playlist with the current modes and give
     * it to the service; only LOADED saves it, and only EXPANDED hides the spinner. NOT_LOADED
     * starts an expansion, SAVED changes nothing, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // determine the current service status before updating playlist
                boolean serviceIsStreaming = false;
                // Counts as streaming also when the service holds no playlist at all, so a service
                // started but still empty receives the new list.
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)))
                    serviceIsStreaming = true;

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist matchingPlaylist = Audio55693_PlaylistManager.getSharedPlaylist();

                // A null shared playlist leaves everything as it is, including a spinner already
                // showing.
                if (matchingPlaylist != null) {
                    playlist = matchingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list straight back, so the saved file carries the modes
                    // just applied.
                    savePlaylist();

                    if (serviceIsStreaming) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    // A service paused on this playlist resumes the blinking elapsed time for the
                    // newly adopted list.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // determine the current service status before updating playlist
                boolean serviceIsStreaming = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)))
                    serviceIsStreaming = true;

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist matchingPlaylist = Audio55693_PlaylistManager.getSharedPlaylist();

                if (matchingPlaylist != null) {
                    playlist = matchingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceIsStreaming) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a shared playlist was available, so a finished expansion
                // never leaves the spinner spinning.
                hideRefreshSpinner();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant, so the
                    // STATUS extra must hold one exactly.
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

    // carries the current track and playback state of the service over to the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already assigned newPlaylist to the playlist field, so the equals test
        // below compares the service's list with the new one. A service list that equals it only
        // receives the playback state; a list that does not even match it leaves the service
        // untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service's own index is kept when it points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list by
                    // identity, then by uri. Example: the service plays uri X at index 3 of the
                    // old list and the new list has X at index 5, so 5 becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so the row markers show
                // the same state as before the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Sends a LOAD request with the shared file name and a maximum age; the reply arrives in
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long ageMillisecs) {
        Intent loadIntent = new Intent("syvito.swahiliradio.Audio55693.PlaylistManager.action.LOAD", null, this, Audio55693_PlaylistManager.class);
        // The file name must be identical in load, save and expand requests, because all three
        // read or write the same stored playlist.
        loadIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio55693_playlist.json");
        loadIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("syvito.swahiliradio.Audio55693.PlaylistManager.action.SAVE", null, this, Audio55693_PlaylistManager.class);
        saveIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio55693_playlist.json");
        // The shared playlist is set before the service is started, because the save request
        // carries only the file name, not the list.
        Audio55693_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        // The application context outlives this activity, so the expansion can finish after the
        // activity is gone.
        Intent expandIntent = new Intent("syvito.swahiliradio.Audio55693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55693_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio55693/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The expander holds only the path, modes and owner here; the track arrays travel as
        // resource ids in the intent, and the manager saves the result because
        // SAVE_AFTER_EXPANDING is true.
        Playlist resultPlaylist = expander.build();
        Audio55693_PlaylistManager.setSharedPlaylist(resultPlaylist);
        expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55693_track_files);
        expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55693_track_titles);
        expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55693_track_descriptions);
        expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55693_track_types);
        expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio55693_playlist.json");
        expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter; later calls only swap the playlist into the adapter,
        // keeping the RecyclerView's adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55693));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // start the requested track if the service is stopped, or paused on another playlist
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist, so opening the screen never interrupts playback of this playlist.
            // autoPlayTrack is cleared whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistLoaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistLoaded))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylistLoaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistLoaded))
                    playTrack(0);
            } else {
                // With nothing requested, the method returns before autoPlayPending is reset;
                // without a playlist or a service, both requests stay for onServiceConnected.
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPreferences3() {
        // A named file shared under that name, holding the shuffle and repeat modes; it is
        // separate from getPreferences, the activity's own file used for the list position.
        return getSharedPreferences("syvito.swahiliradio.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null) {
            // Defaults to the top row when nothing was saved.
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is completely visible as in an empty list, is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Also records the playback state name and current index alongside the
                        // scroll position, in the activity's own preferences file.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private RepeatMode getRepeatMode() {
        // The fallbacks apply only when loadSavedRepeatMode returns null, which it does only when
        // no preferences object is returned. In every other case the saved value, defaulting to
        // OFF, decides.
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode: a missing key yields SEQUENTIAL from the preferences,
        // so the playlist and service are consulted only without a preferences object.
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getPreferences3();
        if (settings != null)
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        return repeatMode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPreferences3();
        if (settings != null)
            shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    private static final String BROADCAST_RINGTONE_SET = "syvito.swahiliradio.SetRingtoneService.RINGTONE_SET";

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {

            } else if ("syvito.swahiliradio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The bound cache service. While it is null, cache actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheNotifier trackInfoLoader;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)service;
            // The service instance is read through the binder's serviceRef, which is then called
            // at once.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // The file is selected before the merge, so this playlist's cache file is merged into
            // audio_cache.dat and not into whatever file was selected before.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio55693_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    private int displayRotation = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; showTrackInfo depends on that.
     */
    private final Handler handler = new Handler();

    private Runnable progressUpdater = new Runnable() {

        // Refreshes the seek bar and elapsed time, then schedules itself again one second later
        // only while the service is playing, so pausing or stopping ends the loop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means none is known: the text shows "0:00" and the bar gets
                    // -1, which a ProgressBar clamps to its minimum.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        final String text = "0:00";
                        setCurrentTimeText(text);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            // The service reference is kept after onStop and cleared only in onDestroy.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist without auto-play. A service already
                // holding a matching list is adopted instead, so the activity, the adapter and the
                // service share one instance and one current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Unlike refreshList, the auto-play request here plays even when the service was
                // already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn last, once the service can be asked for a mode if no
            // playlist or preferences exist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always gives the service this playlist first, then asks it to play the
                    // list's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio55693.this, audioService.getClass());
                    playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio55693");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio55693.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio55693.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // Prev and next go to the service only when it holds this playlist; otherwise they
                // move the local current index without playing, and the list is redrawn to show
                // the new current row.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio55693.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio55693.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two modes and announces the new state with a toast.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Brings the cache service's per-track records into line with the files on disk and with the
     * service's playback, then asks the list to redraw if anything changed. The activity field
     * must be assigned before execute, or doInBackground throws.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio55693 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            Playlist playlist = activity.playlist;
            boolean notifyChanges = false;

            if (playlist != null && activity.cacheService != null) {
                // A file counts as found only when isWifi holds, so with isCacheAllowed false,
                // every downloaded item is marked as not downloaded.
                boolean isWifi = NetworkPolicy.isCacheAllowed();
                boolean allowCell = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlaylistLoaded = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, isPlaylistLoaded is false and the
                    // current-item branch below never runs.
                    AudioItem currentItem = isPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // isCancelled is checked on every pass, so cancelling the task in onStop ends
                    // the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // A file counts as found only while the cache is usable, and only when it has a
                                // non-empty name and exists on disk. A pinned item that is not
                                // found is marked as not downloaded.
                                boolean found = isWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                if (!found) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    notifyChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = isWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                if (found) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                notifyChanges = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads start only when downloads are allowed, and never
                            // for live or non-downloadable items.
                            if (allowCell && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.downloadFile(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaylistLoaded || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                notifyChanges = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while it plays and PAUSED
                        // while it is paused; in any other service state it is skipped, so it does
                        // not count as a change.
                        if (isPlaylistLoaded && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            notifyChanges = true;
                        }
                    }
                } else {
                    // Without a service, only the disk check runs: downloaded flags are cleared
                    // for missing files, and DOWNLOADED states are confirmed or reset to NONE.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            boolean found = isWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                            if (cacheItem.downloaded) {
                                if (found)
                                    continue;
                                activity.cacheService.setItemDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (found) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            notifyChanges = true;
                        }
                    }
                }
            }
            return notifyChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so this cast cannot fail; a cancelled task
            // never redraws.
            boolean notifyChanges = (Boolean)result;

            if (!isCancelled() && notifyChanges) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter;
                    if ((adapter = activity.recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so a
     * different playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
                // change control buttons
                String name = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
                intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown name, so the STATE extra must be a
                // PlaybackState constant name.
                PlaybackState state = PlaybackState.valueOf(name);
                switch (state) {
                    case Preparing:
                        // we may or may not have a current track title here
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the field.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is blanked, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so each row's marker follows the service's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");
                if (newText != null && newText.length() != 0) {
                    // Non-empty text that arrives while the service is stopped is replaced by an
                    // empty title, unless the title currently shows no_track. Null or empty text
                    // always becomes the no_track string.
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        newText = "";
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                // The service's error message replaces the title and stays there until the next
                // title update.
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    /**
     * The title gets a bracketed list of the available album, artist and year, each joined by ",
     * ". Example: title "Song", album "LP" and artist "Band" give "Song (LP, Band)". A shareable
     * uri is appended after a space. An untitled item uses its uri alone, a null item an empty
     * message, and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem nowPlayingItem) {
        String message = "";

        if (nowPlayingItem != null) {
            String itemTitle = nowPlayingItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String albumName = nowPlayingItem.album;
                String artistNames = nowPlayingItem.artist;
                String releaseYear = nowPlayingItem.year;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistNames != null && artistNames.length() > 0;
                boolean hasYear = releaseYear != null && releaseYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += albumName;
                        if (hasArtist) {
                            itemTitle += ", " + artistNames;
                        }
                        if (hasYear) {
                            itemTitle += ", " + releaseYear;
                        }
                    } else if (hasArtist) {
                        itemTitle += artistNames;
                        if (hasYear) {
                            itemTitle += ", " + releaseYear;
                        }
                    } else if (hasYear) {
                        itemTitle += releaseYear;
                    }
                    itemTitle += ")";
                }

                if (!nowPlayingItem.hasShareableUri()) {
                    message = itemTitle;
                } else {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    String itemUri = nowPlayingItem.uri;
                    message = itemTitle + itemUri;
                }
            } else {
                String itemUri = nowPlayingItem.uri;
                if (itemUri != null && itemUri.length() > 0)
                    message = nowPlayingItem.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that do not set handled also reach the base class; this includes the two shuffle
        // items.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows a toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio55693.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio55693");
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise handled stays false
                // and the base class receives the item.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                AudioItem nowPlayingItem = null;
                // The text is taken first from the service's now-playing text plus a shareable
                // uri; without a service track it is built from the playlist's current item; if
                // still empty it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is left out of the share
                    // text.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);

                    nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += nowPlayingItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        nowPlayingItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(nowPlayingItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called when an item in a context menu is selected.
     *
     * @param item The context menu item that was selected.
     * @return Return false to allow normal context menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stored the track position as the item id, so the id is the track
        // index and the group id selects the action.
        int trackIndex = item.getItemId();
        if (trackIndex == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        Intent prefsIntent;
        Intent downloadIntent;

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // Ringtone, alarm and notification sound all follow the same chain: the
                    // write-settings screen if needed, then the storage permission, then
                    // setAsRingtone.
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    } else {
                        showWriteSettingsPrompt(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_CURRENT:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55693");
                break;
            case CONTEXT_MENU_GROUP_RESET:
                boolean success = false;
                if (audioService != null && playlist != null) {
                    // A reset on the track the service is playing seeks to 0 and zeroes its cached
                    // progress; any other track only has its cached progress zeroed, which needs
                    // the bound cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        success = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        success = true;
                    }

                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PAUSE_CURRENT:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the service's current track
                    // of this playlist; on any other row they do nothing.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        prefsIntent = new Intent(audioService.getPauseAction(), null, Audio55693.this, audioService.getClass());
                        startService(prefsIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP_CURRENT:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        prefsIntent = new Intent(audioService.getStopAction(), null, Audio55693.this, audioService.getClass());
                        startService(prefsIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        // Without a bound cache service, the delete goes as an intent to
                        // AudioCacheService.
                        if (cacheService == null) {
                            downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", item1.uri);
                            startService(downloadIntent);
                        } else {
                            cacheService.deleteFile(item1.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                    } else {
                        showWriteSettingsPrompt(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        showWriteSettingsPrompt(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    prefsIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));

                            prefsIntent = new Intent(Intent.ACTION_SEND);
                            prefsIntent.setType("text/plain");
                            prefsIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (prefsIntent != null)
                        startActivity(prefsIntent);
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        // Setting pendingItem before showDialog is required: onPrepareDialog reads
                        // it to start the lookup, and a null item only closes the spinner.
                        pendingItem = item1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                        // Each PendingIntent gets a fresh request code. PendingIntents that differ
                        // only in extras would otherwise match and reuse the earlier one with its
                        // old track index.
                        int playRequestCode = RequestCodes.next();
                        String itemTitle = item1.title;
                        Intent playIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, Audio55693.this, AudioService.class);
                        playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Audio55693_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("syvito.swahiliradio.extra.TITLE", itemTitle);
                        // The manager's load intent travels inside the play intent as a
                        // PendingIntent under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio55693_PlaylistManager.newLoadIntent(this, "Audio55693_playlist.json");
                        playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent(loadIntent));
                        PendingIntent pendingIntent = playPendingIntent(playIntent, playRequestCode);
                        // A null PendingIntent shows an error toast and starts no download.
                        if (pendingIntent != null) {
                            cacheAndPlay(item1, pendingIntent);
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio55693");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_REMOVE_FROM_DOWNLOADS:
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                        cacheService.cancelDownload(item1.uri);
                }
                break;
            case CONTEXT_MENU_GROUP_ADD_TO_DOWNLOADS:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                        if (cacheService == null) {
                            downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(item1.uri, false);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a check inside it did nothing.
        return true;
    }

    private void cacheAndPlay(final AudioItem item, final PendingIntent pendingIntent) {
        // A bound cache service starts the download directly with the PendingIntent; otherwise the
        // DOWNLOAD intent carries AUTOPLAY true and the same PendingIntent.
        if (cacheService != null)
            cacheService.startDownload(item.uri, false, true, pendingIntent);
        else {
            Intent downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
            downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(downloadIntent);
        }
    }

    private PendingIntent loadPlaylistPendingIntent(Intent loadIntent) {
        // Flags 0, with a fresh request code from RequestCodes.next() for each load intent.
        return PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
    }

    private PendingIntent playPendingIntent(Intent playIntent, int requestCode) {
        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
        return pendingIntent;
    }

    private void playTrack(final int trackIndex) {
        // The current index is set before the service receives the playlist, so the service starts
        // from the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is looked up through the adapter; when the adapter has no item there, or no
        // service is bound, nothing is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio55693.this, audioService.getClass());
            playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the view reference makes the next updatePlayerUi set the title from the
            // service's now-playing text.
            trackTitleView = null;
            if (serviceBound) {
                updatePlayerUi();
            } else {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * serviceBound is true between onServiceConnected and unbinding; bindRequested is true from
     * bindService until onStop, covering the wait for the connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioService audioService;
    private TextView trackTitleView;
    /**
     * The control-bar views are looked up lazily by the setter methods and cached in these fields.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private void updatePlayerUi() {
        // The seek bar is found again on every call; a layout without it skips all control
        // updates.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Only a service playing this playlist enables the controls; any other case shows the
        // stopped state with zero times and the no_track title.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's title is used when no title has been set yet or when the title
                // still shows the no_track placeholder.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                String positionText = "0:00";
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    positionText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(positionText);

                String durationText = "0:00";
                int totalDuration = audioService.getDuration();
                // A duration of -1 shows "0:00" as the total time.
                if (totalDuration != -1)
                    durationText = TimeFormatter.format(totalDuration);
                setTotalTimeText(durationText);

                // The progress loop starts only while playing; progressUpdater then keeps itself
                // going.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service still holds this playlist;
                    // the time text follows the thumb either way.
                    if (fromUser && audioService != null) {
                        // user is moving the audio position slider
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));

                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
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

    private void stopTitleBlink() {
        // The blinker can stop on a hidden frame, so the elapsed time is made visible again right
        // after stopping it.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing state counts only when the service holds this playlist, so another playlist's
        // playback shows the play button here.
        if (isPlaying && isPlayingPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Exactly one of play and pause is visible at any moment; the other is GONE, so it takes
        // no space in the bar.
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {

        // statusText is set even when the view is missing, so the saved state and the no_track
        // comparisons always see the latest text.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
}
