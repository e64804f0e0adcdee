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
 * Acts as the click listener for the player buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshList. That is why the adapter is built with this
 * activity passed three times.
 */
public class Podcast10096 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        ActivityCallbacks.ActivityResultCallback,
        ActivityCallbacks.ActivityCallbackListener {
    /**
     * Static, so it is shared by every instance of this screen. It gates only the download and
     * download-and-play entries built in onCreateContextMenu.
     */
    private static boolean downloadActionsEnabled = true;
    /**
     * Shared checker used by isParentReachable, which asks it about this activity with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AppTheme.getActivityIndex. Later it picks the app name
     * used as fallback share text.
     */
    int stationId = -1;
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop's unbind. onServiceDisconnected also clears it
     * but leaves audioService as it is.
     */
    private boolean audioBound = false;
    /**
     * Set before each bindService call and cleared only in onStop after an unbind. Together with
     * audioBound, it keeps onStart from binding a second time while a bind is still pending.
     */
    private boolean audioBinding = false;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) kept across the permission and
     * write-settings dialogs. -1 means no request is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track to set as a sound, kept alongside pendingRequestCode. The two
     * are always set together and reset to -1 together.
     */
    private int pendingRequestType = -1;
    /**
     * Filled in onStart from PodcastPreferences. The service intents built in this class pass
     * PLAYER_TYPE 2 whatever this field holds.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Latest CacheStatusTask. Each start replaces the reference, and onStop cancels the one it
     * holds.
     */
    private CacheStatusTask cacheRefreshTask;
    /**
     * Created once and reused, so quick repeat-mode changes replace the shown text instead of
     * stacking new toasts.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * True while the track info dialog is up. It is saved as "ShowingTrackInfo" so the dialog and
     * its scroll come back after recreation.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched. It is non-null from the context pick until
     * showTrackInfo or a cancel, and is parcelled as "GettingTrackInfo" so a lookup cut off by
     * recreation restarts.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask activeTask;
    /**
     * Volatile because TrackInfoLoadCallback.onError writes it from the lookup side while
     * isNewBadHtml reads it on the main thread. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private int previousTrackIndex = -4 * 134217728 - 1;
    private int previousLoadedIndex = -4 * 134217728 - 1;
    /**
     * Whether the playlist is loaded and expanded through Podcast10096_PlaylistManager. onRestart
     * and onStop only touch the manager when this is true.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both playlist and service are ready. The connection callback
     * and refreshList consume and clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when refreshAvailable. Animation helpers null-check it
     * because the menu may not exist yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means "show the spinner once the refresh item exists". startRefreshAnimation sets it only
     * when it could not attach the spinner yet.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it when the playlist is
     * expandable.
     */
    private boolean refreshAvailable;
    private boolean cacheBound;
    private boolean cacheBinding;
    private Playlist playlist;
    /**
     * These three flags start false. Context groups 1, 2 and 3 do their ringtone work only when
     * the matching flag is set.
     */
    private boolean ringtoneReady = false;
    private boolean notificationReady = false;
    private boolean alarmReady = false;
    /**
     * shareEnabled gates the per-track share entry and its handler, and shareVisible gates the
     * toolbar share item. Both start false.
     */
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private AudioCacheNotifier serviceTask;
    /**
     * Texts for the track info dialog sections. onPrepareDialog hides any section whose text is
     * null or empty, and all of them survive recreation through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int toolbarSwatch;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar progressBar;
    /**
     * Flipped after each tick, so the current-time view alternates between visible and invisible
     * on successive ticks.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick applies the current blinkVisible state before flipping it. The view is skipped
     * until setCurrentTime or a position broadcast has looked it up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Created during construction on the main thread, so the Runnables posted to it touch dialogs
     * and views on the UI thread even when the posting code runs elsewhere.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation read in onCreate from the default display, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none. It is consumed once by
     * onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Connects the activity to AudioService and reconciles which playlist instance the service and
     * this screen use.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Pulls the service instance out of the binder's serviceRef. Everything below depends
            // on this reference being non-null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            hasProgressControls();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty list is adopted only if it matches ours. Otherwise
                // the service keeps its other list, so playback started elsewhere is not replaced.
                boolean syncPlaylist = (servicePlaylist != null && servicePlaylist.size() != 0);
                if (syncPlaylist) {
                    if (playlist.matches(servicePlaylist)) {
                        // Taking the service's own instance means both sides share one current
                        // index and playback state.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(isPlaybackEnabled());
                        isPlaybackEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no list, or an empty one, so ours becomes its list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isPlaybackEnabled());
                }
                isPlaybackEnabled();

                // Cache states depend on what the service is playing, so they are rechecked now
                // that it is known.
                cacheRefreshTask = new CacheStatusTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }

                // An explicit launch track wins over the generic pending flag. Both are cleared so
                // autoplay happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track visibility reflects the newly known
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };
    /**
     * Connects to AudioCacheService, loads this list's cache records and lets the adapter show
     * download states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then this list's own file is merged into
            // it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast10096_cache.dat");
            isPlaybackEnabled();

            // Playback autoplay is turned on only when the service is already using a list that
            // matches ours.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // Until the cache service is bound, the adapter has no notifier and cannot show cache
            // states.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheNotifier(audioCacheService);
            }
            cacheRefreshTask = new CacheStatusTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the notifier reference and detaches the adapter from the gone service.
            serviceTask = null;
            isPlaybackEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheNotifier((AudioCacheNotifier)null);
            }
        }
    };
    /**
     * Shows playback position while the service plays. It reschedules itself every 1000 ms only
     * while isPlaying is true, so a pause ends the loop until it is posted again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as "0:00" rather than being formatted.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                hasProgressControls();
            }
        }
    };

    /**
     * Service PendingIntent that plays one track. uniqueId is the request code, so pending intents
     * for different tracks stay distinct instead of replacing one another.
     */
    static PendingIntent buildPendingIntent(Context context, Playlist playlist, int index, String title, int uniqueId) {
        return PendingIntent.getService(
                context,
                uniqueId,
                buildPlayIntent(context, playlist, index, title),
                0
        );
    }

    /**
     * Builds the play command for AudioService with track index, player type 2, playlist id and
     * manager prefix. The title extra is added only when non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", index);
        intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
        // With a null playlist, no PLAYLIST_ID extra is sent.
        if (playlist != null) {
            intent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Podcast10096_PlaylistManager.getPrefix());
        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("syvito.swahiliradio.extra.TITLE", title);
        }
        // Intent the service can use to reload this playlist
        Intent loadIntent = Podcast10096_PlaylistManager.createLoadIntent(context, "Podcast10096_playlist.json");
        // Gives the service a way to reload this list from Podcast10096_playlist.json. It uses a
        // fresh request code so it does not collide with other pending intents.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds share text as "title (album, artist, date) uri", joining only the parts present, then
     * wraps it in listening_to. For example, with an empty album, artist "Artist" and no date, it
     * gives "Ep1 (Artist) <uri>". With an empty title the uri alone is used, and with neither the
     * empty string is wrapped.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                String releaseDateStr = item.pubDate;
                boolean hasReleaseDate = (releaseDateStr != null && releaseDateStr.length() > 0);
                // Parentheses are added only when at least one of album, artist or release date is
                // present.
                if (hasAlbum || hasArtist || hasReleaseDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasReleaseDate) {
                            // The release date is parsed and shown with an abbreviated month in
                            // the device locale.
                            Date releaseDate = DateParser.parse(releaseDateStr);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasReleaseDate) {
                            Date releaseDate = DateParser.parse(releaseDateStr);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasReleaseDate) {
                        Date releaseDate = DateParser.parse(releaseDateStr);
                        title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                description = title;
            } else {
                // Falls back to the bare uri when the item has no title.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request, then checks storage write permission. If it is missing, it either
     * explains first or asks directly, and the answer arrives in onRequestPermissionsResult. If it
     * is granted, it maps code 1, 2 or 3 to the RingtoneManager type, sets the sound at once and
     * clears the pending values. Any other code sets nothing.
     */
    private void requestRingtoneWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, the user sees the rationale. OK asks again using the stored
            // code, while Cancel or dismiss clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show confirm dialog with rationale
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission again
                                ActivityCompat.requestPermissions(Podcast10096.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Here requestCode is the ringtone kind and type is the playlist index handed on to
            // setAsRingtone.
            int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(type, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(type, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(type, ringtoneType);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks Podcast10096_PlaylistManager to load Podcast10096_playlist.json with the given maximum
     * age. onCreate passes 0 when the info dialog is involved and 86400000 ms, one day, otherwise.
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxRefreshPeriodMillis) {
        Intent intent = new Intent("syvito.swahiliradio.Podcast10096.PlaylistManager.action.LOAD", null, this, Podcast10096_PlaylistManager.class);
        String mainPlaylistFile = "Podcast10096_playlist.json";
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", mainPlaylistFile);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxRefreshPeriodMillis);
        startService(intent);
    }

    /**
     * One listener handles both buttons, so callers tell them apart by the button constant. Back
     * or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Lookup callback. It clears the active task and pending item at once, then posts the dialog
     * work to mainHandler because the callback may not arrive on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        activeTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Info counts only when non-null and not the very TrackInfo.empty() instance,
                    // which is compared by reference.
                    boolean hasInfo = (info != null && info != TrackInfo.empty());
                    removeDialog(DIALOG_PROGRESS);
                    if (hasInfo) {
                        // System line separator, so the dialog text wraps the same way on every
                        // platform.
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // The song title goes below the title, separated by one blank line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += nl + nl + info.getSongTitle();
                        }
                        // Builds the status block: online or offline, then current/unique, peak
                        // and max listeners and bitrate, each on its own line.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += nl + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners
                        );
                        trackInfoShoutcast += nl + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners
                        );
                        trackInfoShoutcast += nl + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners
                        );
                        trackInfoShoutcast += nl + getString(
                                R.string.metadata_bitrate,
                                info.bitrate
                        );
                    } else {
                        // Without info, the dialog shows only the item title and hides the status
                        // section because its text is empty.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    // The description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Ends the lookup once its result is in. */
    void resetTrackInfo() {
        activeTask = null;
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
     * True when the value is non-null and differs from lastBadHtml. onPrepareDialog passes an item
     * uri and fetches remote info only when this holds, so a value stored by
     * TrackInfoLoadCallback.onError suppresses repeat fetches for it.
     */
    private boolean isNewBadHtml(String html) {
        boolean visible = (html != null && !html.equals(lastBadHtml));
        return visible;
    }

    /**
     * Explains why system settings access is needed. On OK, it opens the write-settings page for
     * this package with request code 50, which onActivityResult picks up to continue or drop the
     * stored request.
     */
    private void requestWriteSettingsWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        // Show confirm dialog with rationale
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:syvito.swahiliradio"));
                        // The result comes back with code 50, the only code onActivityResult
                        // handles itself.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Also stores the text in statusText so onCreate can restore it. The view is looked up once
     * and cached, and the cache is cleared in playTrackAt and onStop so a later lookup finds the
     * current layout.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Hands newPlaylist to the service while carrying over its current track and playback state.
     * If the service holds a different instance that does not match newPlaylist, it returns and
     * leaves the service alone. If the service has no list, newPlaylist is set directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds our own playlist object, the index search is
                // skipped and only the state is copied.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is reused as is when its entry there is the
                    // service's current item.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched in newPlaylist, first as an item,
                    // then by uri. For example, if the service plays item U and newPlaylist has U
                    // at index 2, the new current index is 2. With no current item the index is
                    // -1.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index, such as -1 when the track is not found, leaves
                    // newPlaylist's own index untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The state is copied whenever the service had a list, even when the index was not
                // searched.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Player type 2 is set each time the service gets this screen's list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Plays one track from this screen. The current index is set even if playback cannot start,
     * and the service is started and bound only when the adapter has an item at that index and the
     * service is connected.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast10096.this, audioService.getClass());
            intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A stored progress of 0 or more is passed as SEEK_TO so playback resumes there.
                // Rewinding in the context menu sets it to 0.
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("syvito.swahiliradio.extra.SEEK_TO", seekPosition);
                }
            }
            // The service is started as well as bound so it keeps playing after this screen
            // unbinds in onStop.
            startService(intent);
            trackTitleView = null;
            // Binds with the same intent when the connection is not up yet, and marks the bind as
            // in progress.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sends a track to SetRingtoneService after checks in this order: storage mounted, playlist
     * present, valid index, not a live stream, and, for the phone ringtone only, a cellular radio.
     * Each failure shows its own toast instead.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ringtoneTrack = null;
                if (playlist.isValidIndex(index)) {
                    ringtoneTrack = playlist.getItem(index);
                }
                if (ringtoneTrack != null) {
                    // A live stream has no file to use as a sound.
                    if (ringtoneTrack.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasCellularRadio() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", ringtoneTrack);
                        intent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws, and the
     * callers here pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameRes = -1;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeNameRes);
    }

    /**
     * Last text shown as the track title. It is saved as "StatusText" and restored in onCreate.
     */
    private String statusText;

    /**
     * Applies the mode to the service and the playlist, then stores it under "REPEAT_MODE" with a
     * synchronous commit. A toast appears only when text is non-empty, so the menu callers, which
     * pass null, stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored in the named preferences file shown, not in this activity's own preferences.
        SharedPreferences prefs = getSharedPreferences("syvito.swahiliradio.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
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
     * Fixed switches for this screen: no progress controls, no now-playing text, playback enabled,
     * no playlist editing, and repeat defaulting to OFF.
     */
    private static boolean hasProgressControls() {
        return false;
    }

    private static boolean hasNowPlayingText() {
        return false;
    }

    private static boolean isPlaybackEnabled() {
        return true;
    }

    private static boolean hasEditablePlaylist() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Gives "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Looks up the time view only when none is cached, and does nothing if the layout lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reconciles cache records with files on disk and with current playback, off the main thread.
     * It returns whether any record changed so the list is redrawn only when needed.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Local copies keep the loop on one pair of services even if onStop nulls the field
            // while it runs.
            final AudioCacheService audioCacheService = Podcast10096.this.audioCacheService;
            final AudioService audioService = Podcast10096.this.audioService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // The file-existence check runs only when onlyOnWiFi is true. When it is false,
                // fileExists stays false, so downloaded entries in the branches below are marked
                // not downloaded.
                boolean onlyOnWiFi = NetworkPolicy.isCacheAllowed();
                boolean allowDownload = NetworkPolicy.isDownloadAllowed();

                if (audioService != null) {
                    boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                    // When our list is not the service's, items are compared with
                    // AudioItem.empty() instead of a playing item.
                    AudioItem currentItem = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked per item so onStop's cancel ends the scan early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A downloaded item whose file is no longer found is marked as not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (onlyOnWiFi && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File checkFile = new File(audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                            fileExists = ((checkFile != null) && checkFile.exists());
                                        }
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (onlyOnWiFi && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File checkFile = new File(audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                            fileExists = ((checkFile != null) && checkFile.exists());
                                        }
                                    }
                                    if (fileExists) {
                                        audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items resume downloading when the network policy allows
                                // it, but only if they are downloadable and not live.
                                if (allowDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isActivePlaylist || !isCurrentItem) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the service's current item, the mark becomes STREAMING or
                            // PLAYING while playing and PAUSED while paused. Any other state
                            // leaves it unchanged.
                            if (isActivePlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    audioCacheService.setItemStatus(uri, state);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    audioCacheService.setItemStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run. Playback marks are left
                    // untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (onlyOnWiFi && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File checkFile = new File(audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                            fileExists = ((checkFile != null) && checkFile.exists());
                                        }
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (onlyOnWiFi && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File checkFile = new File(audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                            fileExists = ((checkFile != null) && checkFile.exists());
                                        }
                                    }
                                    if (fileExists) {
                                        audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null && audioCacheService == null) {
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean arg) {
            // Redraws the list only when something changed and the task was not cancelled.
            if (!isCancelled() && arg) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the list, deletions of our tracks
     * show a toast, reloads of our cache files rerun CacheStatusTask, and errors are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isPlaybackEnabled();
            String action = intent.getAction();
            if ("syvito.swahiliradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED".equals(action) || "syvito.swahiliradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The download and already-cached broadcasts carry the source uri. The lookup
                // result is not acted on here.
                String uri = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist.
                String uri = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast10096.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");
                // Only our two cache files trigger a refresh. Loads of other files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast10096_cache.dat"))) {
                    // Update the UI
                    cacheRefreshTask = new CacheStatusTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("syvito.swahiliradio.AudioCache.broadcast.ERROR".equals(action)) {
                // An error is shown only when it carries a non-empty message.
                String errorMessage = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast10096.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts, but only while this screen's playlist is the one the service
     * holds. All other broadcasts are dropped at once.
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
                int type = intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates the progress bar and the time text only when a progress bar exists.
                if (progressBar != null) {
                    int position = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    hasProgressControls();
                }
            } else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
            } else if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
                // Playback errors replace the track title, and the text is also kept in
                // statusText.
                String message = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Registered for the SetRingtoneService result actions. It reads the action name but changes
     * no state of this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean set = "syvito.swahiliradio.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!set) {
                "syvito.swahiliradio.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces ours with the default
     * repeat and shuffle modes, is synced into the service and redrawn. A failed load triggers an
     * expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.swahiliradio.Podcast10096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. It is true when the service
                // exists and has no list or one matching the old list.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The manager hands the list over through its current-playlist holder, not in the
                // broadcast.
                Playlist newPlaylist = Podcast10096_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Service sync comes before refreshList so any autoplay in refreshList sees
                    // the service already holding the new list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Only the load path saves. The expand path asks the manager to save after
                    // expanding instead.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    hasEditablePlaylist();
                    hasProgressControls();
                    isPlaybackEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("syvito.swahiliradio.Podcast10096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable falls back to building the list by expansion.
                expandPlaylist();
            } else if ("syvito.swahiliradio.Podcast10096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast10096_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPlaybackEnabled();
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager returns no playlist.
                stopRefreshAnimation();
            } else if ("syvito.swahiliradio.Podcast10096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("syvito.swahiliradio.Podcast10096.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must name a PlaylistStatus constant, because valueOf throws
                    // on any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    /**
     * Ids for showDialog and removeDialog. ShowTrackInfoTask uses the literals 2 and 3, which must
     * stay equal to these.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_PROGRESS = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast10096_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity classes come from a string array resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings page. If access is now granted and a request
     * is stored, it goes on to the storage permission step, otherwise the stored request is
     * dropped. super always runs so other codes are still handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons by view id. Play, pause and stop need a connected service and
     * do nothing without one.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast10096.this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast10096");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast10096.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast10096.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds our list, it moves the track. Otherwise only the local
                // cursor moves and the list is redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast10096.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Podcast10096.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The switch is on the playlist's mode, so each tap moves to the next mode.
                switch (playlist != null ? playlist.repeatMode : getDefaultRepeatMode()) {
                    // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // a toast naming the new mode.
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
     * Group ids decide the action and item ids hold the playlist index. They must match the values
     * used in onCreateContextMenu: 1, 2, 3 ringtone kinds; 4 share; 6 info; 11 download and play;
     * 12 download; 13 cancel; 14 and 15 play; 16 pause; 17 stop; 18 rewind; 19 delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index, and -1 skips all handling. The listed groups
        // always return true even when their checks stop them, and other groups go to super.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            boolean handled = false;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneReady) {
                        // If the app may already change system settings, it goes straight to the
                        // storage permission step. Otherwise it goes through the write-settings
                        // page first.
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(1, menuItemIndex);
                        } else {
                            requestWriteSettingsWithPermission(1, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationReady) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(2, menuItemIndex);
                        } else {
                            requestWriteSettingsWithPermission(2, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmReady) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(3, menuItemIndex);
                        } else {
                            requestWriteSettingsWithPermission(3, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(menuItemIndex);
                        if (trackInfoItem != null) {
                            // Only records the item and shows the progress dialog. onPrepareDialog
                            // starts the actual lookup.
                            pendingItem = trackInfoItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(menuItemIndex);
                            if (item2 != null) {
                                // Builds share text for the picked track, falling back to the app
                                // name when the description comes out empty.
                                String title = describeItem(item2);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppTheme.getAppName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(menuItemIndex);
                        if (downloadItem != null) {
                            if (downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                                // Without a bound cache service, the download is sent as a
                                // DOWNLOAD intent through the application context. With one, it is
                                // called directly, with autoplay off in both cases.
                                if (audioCacheService == null) {
                                    intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, Podcast10096.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("syvito.swahiliradio.extra.FROM_URI", downloadItem.uri);
                                    intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(downloadItem.uri, false);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(menuItemIndex);
                        if (downloadItem != null) {
                            if (downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                                // A fresh request code keeps this autoplay PendingIntent from
                                // replacing one made for another track.
                                int uniqueNumber = RequestCodes.next();
                                PendingIntent pendingIntent = buildPendingIntent(this, playlist, menuItemIndex, downloadItem.title, uniqueNumber);
                                if (pendingIntent != null) {
                                    if (audioCacheService == null) {
                                        intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, Podcast10096.this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("syvito.swahiliradio.extra.FROM_URI", downloadItem.uri);
                                        intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
                                        intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    } else {
                                        // With the service bound, the autoplay intent goes
                                        // straight to startDownload so playback starts when the
                                        // file is ready.
                                        audioCacheService.startDownload(downloadItem.uri, false, true, pendingIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Podcast", "Play", "Podcast10096");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound service. Without it, nothing happens.
                        if (audioCacheService != null) {
                            AudioItem cancelItem = playlist.getItem(menuItemIndex);
                            if (cancelItem != null) {
                                audioCacheService.cancelDownload(cancelItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(menuItemIndex);
                        if (deleteItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null, Podcast10096.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.swahiliradio.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFile(deleteItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 15:
                case 14:
                    playTrackAt(menuItemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast10096");
                    handled = true;
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(menuItemIndex);
                        // Pause and stop act only on the track the service is currently using from
                        // this list. Picks for other rows are ignored.
                        if (isActivePlaylist && isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            intent = new Intent(audioService.getPauseAction(), null, Podcast10096.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(menuItemIndex);
                        if (isActivePlaylist && isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            intent = new Intent(audioService.getStopAction(), null, Podcast10096.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(menuItemIndex);
                        // The active track is sought to 0 and its stored progress cleared. For any
                        // other track, only the stored progress is cleared, which playTrackAt
                        // later reads as the resume point.
                        if (isActivePlaylist && isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
            }
            // Handled groups return here so super does not also process them.
            if (handled) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showInfo = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast10096_activity_title);
        // The list view and layout manager must exist before refreshList or restoreScrollPosition
        // can run.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Reads the station index only once, on the first creation.
        if (stationId == -1) {
            stationId = AppTheme.getActivityIndex(this);
        }
        // Restores the dialog, lookup, refresh and status state written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup cut off by recreation counts as showing info, so the playlist is reloaded
            // with no age limit.
            if (pendingItem != null) {
                showInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null restored title is pushed back to the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // No second load starts while the manager is still busy. Its broadcast will arrive anyway.
        if (!Podcast10096_PlaylistManager.isLoading(this)) {
            // Expandability is read from the track type and file arrays. An expandable list is
            // fetched through the manager, otherwise it is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast10096_track_types, R.array.Podcast10096_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // The max age is 0 when the info dialog is involved and one day otherwise.
                requestPlaylistLoad(showInfo || trackInfoShowing ? 0L : 86400000L);
            } else {
                // Builds the fixed list from resources with manual expansion, repeat OFF and
                // Podcast10096_Episode as owner, then shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast10096/podcast_playlist_12";
                Playlist.PlaylistExpander withTracks = expander
                        .fromResources(
                                this,
                                R.array.Podcast10096_track_files,
                                R.array.Podcast10096_track_titles,
                                R.array.Podcast10096_track_descriptions,
                                R.array.Podcast10096_track_types
                        );
                withTracks.expandMode = Playlist.ExpandMode.MANUAL;
                withTracks.shuffleMode = getPlaybackOrder();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = "syvito.swahiliradio.Podcast10096_Episode";
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // On a first launch during a load, expandability is recomputed. Otherwise the saved
            // value stands.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast10096_track_types, R.array.Podcast10096_track_files);
            }
            // The spinner is requested now and appears once the menu exists.
            if (Podcast10096_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, bannerAdLayout);
        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds a dialog the first time each id is shown. Later showDialog calls reuse it until
     * removeDialog, and onPrepareDialog refreshes it each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                View layout = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
                trackInfoView = layout;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Both OK and cancel clear the flag, so the dialog is not reopened after
                        // recreation.
                        trackInfoShowing = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup with interruption. The
                // dialog is removed only when a task was active.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Inflates the menu, keeps the share item only when shareVisible, and keeps the refresh item
     * only when refreshAvailable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareItem;
        // Share is forced to always show as an action with its icon.
        if (shareVisible) {
            shareItem = menu.findItem(R.id.share);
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
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is attached now that the item is known.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the banner into the same layout after the base class's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, bannerAdLayout);
    }

    /**
     * Cancels any lookup so its callback does not post dialog work to a finishing activity.
     */
    @Override
    public void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items. The repeat items count as handled only with a playlist, otherwise
     * they fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String info;
        Intent intent;
        Toast messageToast;
        int id = item.getItemId();
        if (id == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.refresh) {
            // Saves the scroll and track position before the list is rebuilt by expansion.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Refresh", "Podcast10096");
            handled = true;
        } else if (id == R.id.goto_current_track) {
            intent = null;
            // Opens the episode screen only when our list is the service's and has a current
            // index. Otherwise it shows no_current_track.
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if ((isPlaying) && (trackIndex != -1)) {
                    intent = new Intent(this, Podcast10096_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    // The episode screen gets the playlist through the manager's current-playlist
                    // holder. Only the index travels in the intent.
                    Podcast10096_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
            }
            if (intent == null) {
                messageToast = Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                );
                messageToast.show();
            }
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            info = "";
            // Share text prefers the service's current track. The no_track placeholder title is
            // not shared. Falls back to the playlist's current item, then to the app name.
            if (audioService != null && audioService.hasTrack()) {
                // Uses the service's now-playing text, followed by the current item's uri when
                // there is one.
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item2.uri;
                }
            } else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    info = describeItem(currentItem);
                }
            }
            // The app name is the last fallback, so the shared text is never empty.
            if (info.length() == 0) {
                info = getString(R.string.listening_to, AppTheme.getAppName(this, stationId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, info);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Podcast10096.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible row, playback state and current track each time the screen leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. For the info dialog, it fills the views from the trackInfo fields.
     * For the progress dialog, it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    // An empty title shows the track_has_no_title text instead.
                    trackTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when the text is
                // non-empty, and all set to GONE otherwise. The album, year, status and
                // description blocks below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackArtistHeading != null) {
                        trackArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackArtistLine != null) {
                        trackArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackArtist != null) {
                        trackArtist.setText(trackInfoArtist);
                        trackArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackArtistHeading != null) {
                        trackArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackArtistLine != null) {
                        trackArtistLine.setVisibility(View.GONE);
                    }
                    if (trackArtist != null) {
                        trackArtist.setVisibility(View.GONE);
                    }
                }
                View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackAlbumHeading != null) {
                        trackAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumLine != null) {
                        trackAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbum != null) {
                        trackAlbum.setText(trackInfoAlbum);
                        trackAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackAlbumHeading != null) {
                        trackAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackAlbumLine != null) {
                        trackAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackAlbum != null) {
                        trackAlbum.setVisibility(View.GONE);
                    }
                }
                View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackYearHeading != null) {
                        trackYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackYearLine != null) {
                        trackYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackYear != null) {
                        trackYear.setText(trackInfoYear);
                        trackYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackYearHeading != null) {
                        trackYearHeading.setVisibility(View.GONE);
                    }
                    if (trackYearLine != null) {
                        trackYearLine.setVisibility(View.GONE);
                    }
                    if (trackYear != null) {
                        trackYear.setVisibility(View.GONE);
                    }
                }
                View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackShoutcastHeading != null) {
                        trackShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackShoutcastLine != null) {
                        trackShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackShoutcast != null) {
                        trackShoutcast.setText(trackInfoShoutcast);
                        trackShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackShoutcastHeading != null) {
                        trackShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackShoutcastLine != null) {
                        trackShoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackShoutcast != null) {
                        trackShoutcast.setVisibility(View.GONE);
                    }
                }
                View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackDescriptionHeading != null) {
                        trackDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionLine != null) {
                        trackDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackDescription != null) {
                        trackDescription.setText(trackInfoDescription);
                        trackDescription.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out. Scrolling
                            // earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackDescriptionHeading != null) {
                        trackDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackDescriptionLine != null) {
                        trackDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackDescription != null) {
                        trackDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Starts the lookup for the recorded item. With no item, for example a restored
            // progress dialog whose lookup already ended, the dialog is removed in a post instead
            // of during its own preparation.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLive()) {
                    // Live items are fetched remotely only when isNewBadHtml passes. Otherwise
                    // empty info is shown at once.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoReady(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        activeTask = task;
                        task.execute(item.uri);
                    } else {
                        TrackInfo trackInfo = TrackInfo.empty();
                        showTrackInfo(item, trackInfo);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoReady(TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Asset tracks are read through a file descriptor, and other non-live tracks
                    // by uri through UrlInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        activeTask = task;
                        try {
                            String fileName = item.uri;
                            // A non-empty playlist folder is joined in front of the asset name,
                            // for example "folder/track.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            task.execute(assetFileDescriptor);
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            // Failed to read info, clean up
                            activeTask = null;
                            pendingItem = null;
                            // If the asset cannot be opened, the lookup is cleared. The post then
                            // swaps the progress dialog for the info dialog and puts the uri in
                            // the track title.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showDialog(DIALOG_TRACK_INFO);
                                        // Show track title with asset file name
                                        setTrackTitle(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        activeTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows goto_current_track only when our playlist is the service's and has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean isPlaying = false;
            int trackIndex = -1;
            if (playlist != null && audioService != null) {
                isPlaying = playlist.matches(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }
            menuItem.setVisible((isPlaying) && (trackIndex != -1));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the ringtone kinds, and pendingRequestType holds the playlist index.
     * The sound is set only when the first result is granted. The pending pair is cleared for
     * every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int type = RingtoneManager.TYPE_RINGTONE;
        switch (requestCode) {
            case 1:
                type = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, type);
                }
                break;
            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, type);
                }
                break;
            case 3:
                type = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Only expandable lists are touched. An EXPANDED status refetches by expansion, and SAVED
     * reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast10096_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
     * Marks that a configuration change is keeping the instance. onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read live from its view,
     * but only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the services and registers the broadcast receivers. onStop reverses each step, and the
     * null and bound checks keep repeated starts from doing anything twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a preference change applies when the user returns.
        playerType = PodcastPreferences.getPlayMode(this);
        Intent intent;
        // Binds without starting, so the audio service is not kept alive by this screen alone.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            intent = new Intent("syvito.swahiliradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads can go on after onStop
        // unbinds it.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            intent = new Intent("syvito.swahiliradio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // Already bound, so the cache files are reloaded directly instead of waiting for
            // onServiceConnected.
            if (cacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.selectFile("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast10096_cache.dat");
                }
            }
        }
        // LocalBroadcastManager receivers hear only broadcasts sent inside this app's process.
        // Each filter also carries CATEGORY_DEFAULT.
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
            IntentFilter audioServiceFilter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("syvito.swahiliradio.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("syvito.swahiliradio.Podcast10096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("syvito.swahiliradio.Podcast10096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("syvito.swahiliradio.Podcast10096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("syvito.swahiliradio.Podcast10096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("syvito.swahiliradio.Podcast10096.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves the expandable playlist unless the manager is already saving, cancels the status task,
     * and releases services, receivers and cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast10096_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling the running scan stops it at its next per-item check.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // The adapter drops the cache notifier before the service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheNotifier((AudioCacheNotifier)null);
        }
        // Asks for the cache to be saved while the service reference is still set, since it is
        // nulled just below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups find the current layout.
        trackTitleView = null;
        progressBar = null;
        // A spinner left running is removed along with its pending flag.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none, so the previous color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Opens the episode screen for the tapped row after an interstitial. The intent goes through
     * ServiceStarter, and the playlist goes through the manager holder. Negative positions are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast10096_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast10096_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ServiceStarter(this, intent));
    }

    /**
     * Builds per-track actions with group ids matching onContextItemSelected. Remote downloadable
     * tracks not yet cached get download and stream choices, and all others get play controls and
     * delete. Without a bound cache service, only the header and share appear.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Starts out as the current track and is cleared below unless our list is active
                // and this index is its current one.
                if (audioCacheService != null) {
                    boolean isCurrentTrack = true;
                    // This branch is for tracks that still need fetching: downloadable, not local
                    // and not cached.
                    if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
                        if (downloadActionsEnabled) {
                            CacheItem.CacheState status;
                            // Downloading is offered unless the track is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING. For example, a DOWNLOADING track gets cancel
                            // instead and no stream entry.
                            boolean canDownload = audioCacheService != null
                                    && (status = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                    && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED
                                    && status != CacheItem.CacheState.PLAYING;
                            if (canDownload) {
                                // Download-and-play is hidden while the track is streaming, but
                                // plain download stays available.
                                if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                            }
                        }
                        if (audioCacheService != null && audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                        }
                        CacheItem.CacheState streamStatus;
                        // Streaming is offered unless the track is STREAMING, DOWNLOADING,
                        // DOWNLOADED or PLAYING.
                        boolean canStream = audioCacheService != null
                                && (streamStatus = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheState.STREAMING
                                && streamStatus != CacheItem.CacheState.DOWNLOADING
                                && streamStatus != CacheItem.CacheState.DOWNLOADED
                                && streamStatus != CacheItem.CacheState.PLAYING;
                        if (canStream) {
                            menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                        }
                        if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex)) {
                            isCurrentTrack = false;
                        }
                        // isCurrentTrack can only stay true when audioService is non-null, so
                        // these calls are reached with a service.
                        if (isCurrentTrack && audioService.isPlaying()) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getProgress(item.uri) > 0) {
                            // A track that is not current can still be rewound when it has stored
                            // progress.
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // This branch covers local, non-downloadable or cached tracks, and takes
                        // the state from playlist.playbackState instead of the cache.
                        if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex)) {
                            isCurrentTrack = false;
                        }
                        AudioService.PlaybackState state = playlist.playbackState;
                        // Play is offered unless this is the current track and it is already
                        // playing.
                        if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                            menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack) {
                            // Pause is offered while playing or preparing, and stop unless already
                            // stopped.
                            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                            }
                            if (state != AudioService.PlaybackState.Stopped) {
                                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                        // Delete appears only for tracks held in the cache.
                        if (item != null && audioCacheService.isCached(item.uri)) {
                            menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
                // Sharing is added last, whatever the cache state.
                if (shareEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * mode starts as SEQUENTIAL, so that is the value given to every playlist built or loaded
     * here.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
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
     * Asks the manager to rebuild the playlist from the resource arrays, save it afterwards to
     * Podcast10096_playlist.json, and starts the spinner. The result arrives as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("syvito.swahiliradio.Podcast10096.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast10096_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast10096/podcast_playlist_12";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "syvito.swahiliradio.Podcast10096_Episode";
        // Seeds the manager's current playlist with a freshly built list using the same path and
        // modes as onCreate's fixed list.
        Podcast10096_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast10096_track_files);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast10096_track_titles);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast10096_track_descriptions);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast10096_track_types);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Podcast10096_playlist.json");
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * True when this screen's playlist matches the service's list, whether or not the service is
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in this
     * activity's own preferences with a synchronous commit.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, which is stored as row 0.
            firstIndex = (firstIndex != -1 ? firstIndex : 0);
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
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
     * Scrolls back to the stored row, or to row 0 when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Sets the manager's current playlist to ours before starting SAVE with the playlist file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("syvito.swahiliradio.Podcast10096.PlaylistManager.action.SAVE", null, this, Podcast10096_PlaylistManager.class);
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Podcast10096_playlist.json");
        Podcast10096_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and updates it after that, then restores the scroll
     * position. A pending autoplay starts only if the service is stopped, or paused on another list,
     * so a paused episode of this same list is not restarted. The pending values are cleared
     * either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // First call: the adapter is built with this activity as its three listeners and the
            // cache service, which may still be null before binding.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast10096);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // The notifier is attached only when bound. Otherwise cacheConnection attaches it
                // later.
                if (audioCacheService != null) {
                    adapter.setCacheNotifier(audioCacheService);
                }
            }
        }
        // The scroll is restored after the data is set, so the target row exists.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());
                    if ((audioService.isStopped()) || (audioService.isPaused() && !sameAsServicePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        if (apiLevel >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * With the refresh item present, it attaches the progress view and clears the flag. Without
     * it, the flag is set so onCreateOptionsMenu attaches the view later. For example, a call from
     * onCreate sets the flag, and the menu's creation then attaches the view and clears it.
     */
    private void startRefreshAnimation() {
        boolean canAnimate = true;
        if (refreshMenuItem != null) {
            canAnimate = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
        refreshAnimating = canAnimate;
    }

    /**
     * Detaches the progress view when the item exists and always clears the flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Assumes a cellular radio unless the telephony service reports PHONE_TYPE_NONE, and also when
     * no telephony service is returned.
     */
    private boolean hasCellularRadio() {
        boolean hasCellularRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellularRadio = false;
            }
        }
        return hasCellularRadio;
    }

    /**
     * Only the MEDIA_MOUNTED state counts. Read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Lookup callback bound to one activity and item. Errors with status -3 or -1 record the value
     * that isNewBadHtml later compares against, and a result goes to showTrackInfo, which posts to
     * the main thread itself.
     */
    static final class TrackInfoLoadCallback implements RemoteInfoTask.LoadCallback {
        private final AudioItem item;
        private final Podcast10096 owner;

        TrackInfoLoadCallback(Podcast10096 radio, AudioItem audioItem) {
            this.owner = radio;
            this.item = audioItem;
        }

        @Override
        public final void onError(String html, int httpStatus) {
            if (httpStatus == -3 || httpStatus == -1) {
                this.owner.lastBadHtml = html;
            }
        }

        @Override
        public final void onLoaded(TrackInfo trackInfo) {
            this.owner.showTrackInfo(this.item, trackInfo);
        }
    }

    /**
     * Shows the info dialog from the item alone, with no lookup. It touches dialogs directly, so
     * it has to run on the main thread.
     */
    static final class ShowTrackInfoTask implements Runnable {
        private final AudioItem item;
        private final Podcast10096 owner;

        ShowTrackInfoTask(Podcast10096 radio, AudioItem audioItem) {
            this.owner = radio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Removes the progress dialog, clears the lookup and rebuilds the menu. It then fills
            // title and description from the item with empty metadata so those sections stay
            // hidden, resets the scroll and shows the info dialog.
            this.owner.removeDialog(3);
            this.owner.resetTrackInfo();
            this.owner.refreshTrackInfoViews();
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.populateTrackInfo();
            this.owner.trackInfoShowing = true;
            this.owner.showDialog(2);
        }
    }
}
