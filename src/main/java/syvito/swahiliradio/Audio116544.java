/*
 * Runs a screen that lists an audio playlist and drives a bound AudioService through explicit
 * intents. It mirrors playback in a control bar with play/pause, previous/next, shuffle, repeat, a
 * seek bar and elapsed/total times. The playlist is built straight from resource arrays, or, when
 * expandable, obtained from Audio116544_PlaylistManager, which loads, expands and saves a JSON
 * file and replies through local broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * service and registers the local receivers, and onStop undoes both, so code that needs the
 * service checks audioService for null. The playlist field is shared state: receivers replace it,
 * syncWithService hands it to the service, and many actions compare it with the service's playlist
 * before acting.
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
 * Serves as the click and context-menu callback for both the playlist adapter and the control-bar
 * views. One instance owns its service references, its three broadcast receivers and the two
 * track-info dialogs. Long-press actions cover ringtone, notification and alarm sounds, sharing,
 * the download cache and track-info lookup.
 */
public class Audio116544 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, ActivityCallbacks.ActivityResultCallback, ActivityCallbacks.ActivityCallbackListener
{

    /**
     * Holds the list of tracks. refreshList only ever installs a PlaylistAdapter, and several
     * methods cast getAdapter() to that type, so no other adapter type may be set here.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Stays -1 until onCreate resolves it with AppTheme.getActivityIndex. It is used to pick the
     * app name in the fallback share text.
     */
    int stationId = -1;
    /**
     * Set in onCreate. Every receiver in this class is registered with this in-process manager in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the playlist this screen shows. PlaylistManagerReceiver may swap in the manager's
     * object, and onServiceConnected may swap in the service's own object when the two match. Code
     * must therefore read the field each time rather than keep an older reference.
     */
    private Playlist playlist;
    /**
     * Sets the starting tint, which applyThemeColors replaces once it resolves the toolbar theme.
     * accentColor starts with the same value and is recomputed from primaryColor.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Is true when the track resources must be expanded through the playlist manager. It decides
     * whether onCreate loads the JSON file, whether onStop saves it, and what onRestart does. It
     * survives recreation under the PlaylistIsExpandable key.
     */
    private boolean playlistExpandable;
    /**
     * onStop cancels and clears this task. Its loops test isCancelled, so a cancel ends the scan
     * early.
     */
    private SyncCacheTask cacheSyncTask;
    /**
     * When set, track 0 is played once both the playlist and the service are ready. onCreate
     * clears it, and refreshList and onServiceConnected clear it after use.
     */
    private boolean pendingAutoPlay;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheNotifier playlistHelper;
    private PlayerType playerType = PlayerType.STREAM;
    private int swatchColor;
    /**
     * Holds the permission round-trip state. pendingRequestCode is 1, 2 or 3 for ringtone,
     * notification or alarm. pendingRingtoneType holds the playlist position handed to
     * handleRingtoneRequest. pendingTrack is the AutoPlayTrack intent extra. A value of -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private int pendingTrack = -1;
    /**
     * Connects to the audio service. On connect it adopts the service, refreshes the control bar
     * and reconciles the two playlists. It then plays any track that was waiting for the binding.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the service from the binder's serviceRef. If that reference yields null,
            // audioService stays null, which is why the following steps test it before use.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // A paused track of this playlist restarts the blinking elapsed time, just as the
            // Paused broadcast does in AudioServiceReceiver.
            if (audioService != null && isCurrentPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // Reconciling needs both a playlist and the service. If the playlist is not built yet,
            // refreshList handles any waiting track once it is.
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // An idle service, with no playlist or an empty one, receives this playlist
                // without autoplay. If the service already plays a matching list, this screen
                // adopts the service's object instead. The current index and playback state then
                // come from the service, and the adapter is pointed at that object.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(currentPlaylist))
                {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // The AutoPlayTrack extra takes priority over pendingAutoPlay. Both are cleared so
                // a later reconnect does not play the track again. Example: an extra of 3 plays
                // index 3, then pendingTrack returns to -1.
                if (pendingTrack >= 0)
                {
                    playTrack(pendingTrack);

                    pendingTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);

                    pendingAutoPlay = false;
                }
            }

            // The icons show the stored modes, because getPlaylistMode and getRepeatMode read
            // preferences before the playlist or the service.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Clears only the bound flag. audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Handles a tap on a row. Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     * Any other position plays that track and logs a Play event.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio116544");
    }

    /**
     * Connects to the cache service. On connect it selects audio_cache.dat and then merges in this
     * screen's own Audio116544_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio116544_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            playlistHelper = null;
        }
    };

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id, so
     * onContextItemSelected can find the track again; the group id names the action. A missing
     * playlist or an invalid position leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist == null)
        {
            return;
        }

        if (!playlist.isValidIndex(position))
        {
            return;
        }

        // A null item still gets a menu under the generic header, but without the track-info
        // entry.
        AudioItem item = playlist.getItem(position);

        // Menu group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a telephony-capable device. hasPhone also answers true when no
        // TelephonyManager is available.
        if (ringtoneMenuEnabled && hasPhone())
        {
            contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a chosen entry by its group id. Groups 1 to 4 and 6 match onCreateContextMenu;
     * groups 11 to 19 play, pause, stop, reset, download, download-and-play, cancel or delete the
     * item at that position. A recognised group returns true, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id is the playlist position set in onCreateContextMenu, not a resource id.
        int position = item.getItemId();
        boolean handled = false;

        // NO_POSITION is -1, so an item whose id is -1 is passed to the superclass untouched.
        if (position != RecyclerView.NO_POSITION)
        {
            switch (item.getGroupId())
            {
                // Track info
                case 6:
                {
                    if (playlist == null)
                    {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // onPrepareDialog reads pendingItem for TRACK_INFO_TASK_DIALOG and starts
                        // the lookup behind the progress dialog. The field must therefore be set
                        // before showDialog.
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_TASK_DIALOG);
                    }
                    break;
                }

                // Ringtone
                case 1:
                {
                    // Each sound case rechecks its enabled flag, then needs WRITE_SETTINGS on API
                    // 23 and later. The group id 1, 2 or 3 becomes the request code, which later
                    // maps to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
                    if (!ringtoneMenuEnabled)
                    {
                        break;
                    }

                    if (canWriteSettings())
                    {
                        handleRingtoneRequest(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                    break;
                }

                // Notification sound
                case 2:
                {
                    if (!notificationMenuEnabled)
                    {
                        break;
                    }

                    if (canWriteSettings())
                    {
                        handleRingtoneRequest(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                    break;
                }

                // Alarm sound
                case 3:
                {
                    if (!alarmMenuEnabled)
                    {
                        break;
                    }

                    if (canWriteSettings())
                    {
                        handleRingtoneRequest(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                    break;
                }

                // Share
                case 4:
                {
                    if (!shareMenuEnabled)
                    {
                        break;
                    }

                    // Builds a text/plain send intent from describeItem. A missing playlist or
                    // item shows an error toast instead, and no intent starts.
                    Intent shareIntent = null;
                    int error = 0;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            String text = describeItem(audioItem);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppTheme.getAppName(this, stationId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        error = R.string.error_no_playlist;
                    }

                    if (error != 0)
                    {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                    break;
                }

                // Play
                case 14:
                // Groups 14 and 15 both play the track at this position and log a Play event.
                case 15:
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio116544");
                    break;
                }

                // Pause
                case 16:
                {
                    // Pause, stop and reset act on the player only when this playlist matches the
                    // service's and the row is its current index. For any other row, pause and
                    // stop do nothing.
                    if (audioService == null || playlist == null)
                    {
                        break;
                    }

                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrent)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Sends the command through startService with the service's own action
                        // string, so it arrives like any other command intent.
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(service);
                    }
                    break;
                }

                // Stop
                case 17:
                {
                    if (audioService == null || playlist == null)
                    {
                        break;
                    }

                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrent)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(service);
                    }
                    break;
                }

                // Reset position
                case 18:
                {
                    if (audioService == null || playlist == null)
                    {
                        break;
                    }

                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // Reset rewinds the live player only for the current row, and clears the cache
                    // service's stored progress for that URI. For any other row it only clears the
                    // stored progress. Either way the list is redrawn.
                    boolean reset = false;

                    if (isCurrent)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);

                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Download
                case 12:
                {
                    if (playlist == null)
                    {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);

                    // Downloads only downloadable, non-live items. With the cache service bound
                    // the call is direct. Otherwise a DOWNLOAD intent starts AudioCacheService
                    // with the source URI and autoplay off.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                        else
                        {
                            Intent service = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            service.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
                            service.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);

                            startService(service);
                        }
                    }
                    break;
                }

                // Download and play
                case 11:
                {
                    if (playlist == null)
                    {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // Builds a PLAY PendingIntent for this track and hands it to the cache
                        // service so it can fire after the download. Each PendingIntent gets its
                        // own RequestCodes.next() code, because Android reuses an existing
                        // PendingIntent when the request code and intent match.
                        int code = RequestCodes.next();
                        Playlist playlist2 = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null)
                        {
                            playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID", playlist2.id);
                        }
                        playIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX", Audio116544_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("syvito.swahiliradio.extra.TITLE", title);
                        }

                        // The PLAY intent also carries a second PendingIntent that asks the
                        // playlist manager to load Audio116544_playlist.json. The playlist id and
                        // manager action prefix travel with it too.
                        Intent loadIntent = Audio116544_PlaylistManager.createLoadIntent(this, "Audio116544_playlist.json");

                        playIntent.putExtra(
                            "syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                        );

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, code, playIntent, 0);

                        // A null PendingIntent shows the unable-to-start toast, and no download
                        // starts.
                        if (autoPlayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio116544");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Cancel download
                case 13:
                {
                    // Cancelling needs a bound cache service; without one the request is dropped.
                    if (playlist == null || audioCacheService == null)
                    {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }

                // Delete download
                case 19:
                {
                    if (playlist == null)
                    {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // Deletes through the bound cache service when there is one. Otherwise it
                        // falls back to a DELETE intent for AudioCacheService carrying the URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                        else
                        {
                            Intent service = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            service.putExtra("syvito.swahiliradio.extra.FROM_URI", audioItem.uri);

                            startService(service);
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            // Reached only by a recognised group, because the default branch returns from inside
            // the switch.
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. requestCode is 1, 2 or 3, and type carries the playlist position. Both are stored
     * first, because a permission request finishes in onRequestPermissionsResult, which reads
     * pendingRingtoneType. With the permission already granted, the sound is set at once and the
     * pending state is cleared.
     */
    private void handleRingtoneRequest(final int requestCode, final int type)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, a confirm dialog explains the request. OK
            // requests the permission with the stored code. Cancel, back or an outside tap clears
            // the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(
                                    Audio116544.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode
                                );
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else
            {
                // Without a rationale, requests the permission directly, using the sound kind as
                // the request code.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode
                );
            }
        }
        else
        {
            // Maps the sound kind to a RingtoneManager type: 1 is ringtone, 2 is notification and
            // 3 is alarm. Any other code does nothing, but the pending state is still cleared.
            switch (requestCode)
            {
                case 1:
                {
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Finishes a storage-permission request made by handleRingtoneRequest. The request code picks
     * the sound type, and pendingRingtoneType supplies the playlist position. A denied or empty
     * result does nothing. The pending state is cleared for every code, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio116544_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean initialized = true;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBinding marks a bind in flight, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * All menu flags start false. onCreateContextMenu adds an entry only when its flag is true,
     * and onCreateOptionsMenu removes the share item when shareActionEnabled is false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Caches views that the setters look up lazily. playTrack and onStop null titleView, and
     * onStop also nulls seekBar, so they are looked up again.
     */
    private TextView titleView;
    private TextView elapsedView;
    private TextView totalTimeView;

    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    /**
     * The blink runnable flips this flag to alternate the elapsed time between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the UI thread, so runnables posted to it run there. The track-info callbacks use
     * it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while it plays, updating the seek bar and the
     * elapsed text. It reschedules itself through seekBar.postDelayed and stops once isPlaying is
     * false; updateNowPlaying starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int progress = audioService.getPosition();

                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setElapsedTime(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(progress);
                    setElapsedTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private int lastRotation = -1;
    private Toast toast = null;

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Inflates the options menu and then prunes it. Share becomes an always-shown action only when
     * shareActionEnabled, and refresh stays only when needRefresh. refreshItem is kept for the
     * spinner, and a spin requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(id);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds share text for one item, wrapped in the listening_to format. With a title, any
     * non-empty artist, album and year follow in parentheses, comma-separated in that order, then
     * the URI if it is shareable. Example: title Song, artist Band and album Live give "Song
     * (Band, Live)". Without a title the URI is used alone, and a null item gives the format
     * around an empty string.
     */
    private String describeItem(AudioItem item)
    {
        String what = "";

        if (item != null && item.title != null && item.title.length() > 0)
        {
            what += item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            // Opens the parentheses only if at least one detail exists, so a bare title "Song"
            // stays "Song".
            if (haveArtist || haveAlbum || haveYear)
            {
                what += " (";

                if (haveArtist)
                {
                    what += artist;

                    if (haveAlbum)
                    {
                        what += ", " + album;
                    }

                    if (haveYear)
                    {
                        what += ", " + year;
                    }
                }
                else if (haveAlbum)
                {
                    what += album;

                    if (haveYear)
                    {
                        what += ", " + year;
                    }
                }
                else if (haveYear)
                {
                    what += year;
                }

                what += ")";
            }

            // The title branch has already added text, so a space always goes in before the URI.
            if (item.hasShareableUri())
            {
                if (what.length() > 0)
                {
                    what += " ";
                }

                what += item.uri;
            }
        }
        else
        {
            if (item != null && item.uri != null && item.uri.length() > 0)
            {
                what += item.uri;
            }
        }

        return getString(R.string.listening_to, what);
    }

    /**
     * Handles toolbar menu items. An item that sets handled returns true; otherwise the superclass
     * decides. The shuffle items leave handled false, so they also reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;

        switch (id)
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }

            // Prefers the service's now-playing text, unless it is the no_track placeholder, and
            // adds the current item's URI when it is shareable. Without a track it describes this
            // playlist's current item. With no text at all it falls back to the app name.
            case R.id.share:
            {
                String msg = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }

                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // An index of -1 means no current item. msg then stays empty, and the app-name
                    // text is used.
                    int index = playlist.getCurrentIndex();

                    if (index != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        String text = describeItem(audioItem);

                        msg = text;
                    }
                }

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppTheme.getAppName(this, stationId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            // Keeps the scroll position, then re-expands the playlist through the manager, which
            // starts the spinner, and logs a Refresh event.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio116544");
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.goto_current_track:
            {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.repeat_mode_single:
            {
                // The repeat entries need a playlist. Without one, handled stays false and the
                // superclass decides.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
        }

        if (handled || super.onOptionsItemSelected(item))
        {
            return true;
        }

        return false;
    }

    /**
     * Sets up the control bar, the list and any saved state, then obtains the playlist. If the
     * manager is idle, an expandable playlist is loaded from its JSON file, with the result
     * arriving through PlaylistManagerReceiver; a fixed playlist is built from resource arrays at
     * once. If the manager is already loading, the screen waits for its broadcast and shows the
     * spinner while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio116544_activity_title);

        // Inflates the control bar from a ViewStub using music_controls. View.NO_ID makes the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();

            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause may already be cached. They, together with previous, next, shuffle and
        // repeat, all send clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton =  (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton =  (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never resize the RecyclerView itself, which lets
        // it skip a relayout.
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);

        trackList.setLayoutManager(trackLayoutManager);

        if (stationId == -1)
        {
            stationId = AppTheme.getActivityIndex(this);
        }

        boolean autoPlay = false;

        // Restores the track-info dialog data, the title and the refresh flags. A restored
        // pendingItem means a lookup was running; the local autoPlay flag records this so the
        // playlist is reloaded with maxAge 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                autoPlay = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // AutoPlayTrack is a track index to play once the service connects or the list
            // refreshes; -1 means none.
            pendingTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Starts a new load only when the manager is not already loading. Otherwise the running
        // load's broadcast delivers the playlist.
        if (!Audio116544_PlaylistManager.isLoading(this))
        {
            boolean retained = false;

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio116544_track_types, R.array.Audio116544_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                if (showingTrackInfo || autoPlay)
                {
                    retained = true;
                }

                // maxAge is in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, one day. It drops
                // to 0 when track info is showing or a lookup was pending.
                long maxAge = retained ? 0 : 1000 * 60 * 60 * 24;

                loadPlaylist(maxAge);
            }
            else
            {
                // Builds a non-expandable playlist synchronously from the four resource arrays
                // with the stored shuffle and repeat modes, then shows it through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio116544/playlist_16";

                expander = expander.fromResources(
                    this,
                    R.array.Audio116544_track_files,
                    R.array.Audio116544_track_titles,
                    R.array.Audio116544_track_descriptions,
                    R.array.Audio116544_track_types
                );

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes needRefresh here; a recreated instance has already
            // read it from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio116544_track_types, R.array.Audio116544_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio116544_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors read the toolbar theme. onToolbarSwatchReady may
        // recolour the controls later.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns true when the device reports a phone type, or when no TelephonyManager is available.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true only when the service is bound and plays a playlist matching this one. It gates
     * the control-bar updates, the previous/next routing and every broadcast in
     * AudioServiceReceiver.
     */
    private boolean isCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Starts SetRingtoneService with the item at position, the playlist folder and the
     * RingtoneManager type. A toast refuses the request when external storage is not mounted,
     * there is no playlist or item, the item is live, or the type is TYPE_RINGTONE on a device
     * without a phone.
     */
    private void setAsRingtone(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // isValidIndex guards getItem, so an out-of-range position reports the
                // could-not-get-item error rather than failing.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent i = new Intent(this, SetRingtoneService.class);

                            i.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(i);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the readable name of a RingtoneManager type for the toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                name = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(name);
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, plus the playlist's playback
     * state name and current index. These go in this activity's own preferences file;
     * restoreListPosition reads back only listIndex.
     */
    private void saveListPosition()
    {
        if (trackLayoutManager != null)
        {
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the playlist through the manager. The intent carries only the file name, so the
     * playlist goes into the manager's static current-playlist slot before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("syvito.swahiliradio.Audio116544.PlaylistManager.action.SAVE", null, this, Audio116544_PlaylistManager.class);

        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116544_playlist.json");

        Audio116544_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to LOAD the JSON file, passing maxAge in milliseconds. The result arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("syvito.swahiliradio.Audio116544.PlaylistManager.action.LOAD", null, this, Audio116544_PlaylistManager.class);

        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio116544_playlist.json");
        intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Starts an expansion. A playlist built with the path and the stored modes goes into the
     * manager's current-playlist slot. The intent carries the resource ids of the four track
     * arrays, the file name and a request to save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("syvito.swahiliradio.Audio116544.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio116544_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio116544/playlist_16";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist currentPlaylist = expander.build();

        Audio116544_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra(
            "syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio116544_track_files
        );
        intent.putExtra(
            "syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio116544_track_titles
        );
        intent.putExtra(
            "syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio116544_track_descriptions
        );
        intent.putExtra(
            "syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio116544_track_types
        );
        intent.putExtra(
            "syvito.swahiliradio.PlaylistManager.extra.FILENAME",
            "Audio116544_playlist.json"
        );
        intent.putExtra(
            "syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Tints the control bar. A colour of -1 resolves the primary colour from the toolbar theme,
     * keeping the old value when there is no theme. The accent is the theme's secondary colour,
     * falling back to the primary. Play, pause, previous, next, the title and both time labels
     * take the primary colour. The shuffle and repeat indicators take the accent, which the icon
     * updaters use for "off".
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // resolveResourceId returns 0 when the attribute is absent, so the previous
            // primaryColor is kept.
            if (theme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));

                this.primaryColor = color;
            }
        }
        else
        {
            this.primaryColor = color;
        }

        this.accentColor = this.primaryColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), this.primaryColor);
        }

        ImageView controlButton = (ImageView)findViewById(R.id.play);

        if (controlButton != null)
        {
            controlButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView)findViewById(R.id.pause);

        if (controlButton != null)
        {
            controlButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        controlButton = (ImageView)findViewById(R.id.prev);

        if (controlButton != null)
        {
            controlButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView)findViewById(R.id.next);

        if (controlButton != null)
        {
            controlButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView)findViewById(R.id.indicator_shuffle);

        if (controlButton != null)
        {
            controlButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (controlButton != null)
        {
            controlButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * SHUFFLE tints the icon with the primary colour and keeps its current drawable. Every other
     * mode resets the drawable and tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the accent; ALL_TRACKS and ONE_TRACK use the primary colour, and ONE_TRACK also
     * switches to the repeat-one drawable. In ALL_TRACKS the second setColorFilter call replaces
     * the first, so the primary colour shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated taps replace its text instead of queuing new toasts.
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's, updates the icon, stores the
     * mode and optionally shows a toast. The service's playlist is shuffled only if its order
     * differs from ours after our shuffle. When both are the same object it is therefore not
     * shuffled twice; with no local playlist it is always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true))
            {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stores the enum name under PLAYLIST_MODE; loadPlaylistMode parses it back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Pushes the repeat mode to the service and to this playlist, updates the icon, stores the
     * mode under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Opens the shared preferences file used for the modes. It is separate from
     * Activity.getPreferences(int), the per-activity file that holds the list position.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("syvito.swahiliradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. Enum.valueOf throws
     * IllegalArgumentException for a stored name the enum lacks. Returns null only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode loadPlaylistMode()
    {
        SharedPreferences prefs = getPreferences();

        if (prefs != null)
        {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return null;
    }

    /**
     * Prefers the stored preference. The playlist, then the service, then SEQUENTIAL are used only
     * when loadPlaylistMode returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = loadPlaylistMode();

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

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPreferences();

        if (prefs != null)
        {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return null;
    }

    /**
     * Uses the same order as getPlaylistMode: stored value, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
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

        return mode;
    }

    /**
     * Shows pause only while playing when the service plays this playlist; otherwise shows play.
     * With both buttons found, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean play = true;

        if (isPlaying && isCurrentPlaylist())
        {
            play = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (play)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (play)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Scrolls to the saved listIndex, defaulting to 0.
     */
    private void restoreListPosition()
    {
        int topPosition = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            topPosition = preferences.getInt("listIndex", 0);

            if (trackLayoutManager != null)
            {
                trackLayoutManager.scrollToPosition(topPosition);
            }
        }
    }

    /**
     * Creates the adapter on first use, or swaps in the current playlist, then restores the scroll
     * position. It then consumes a waiting AutoPlayTrack index or pendingAutoPlay. A track starts
     * only if the service is stopped, or paused on a different playlist, so a paused track of this
     * list is not replaced; the wait is cleared either way.
     */
    private void refreshList()
    {
        if (trackList == null)
        {
            return;
        }

        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio116544));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null)
        {
            return;
        }

        if (pendingTrack >= 0)
        {
            boolean sameList = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
            {
                playTrack(pendingTrack);
            }

            pendingTrack = -1;
            pendingAutoPlay = false;
        }
        else if (pendingAutoPlay)
        {
            boolean sameList = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
            {
                playTrack(0);
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Makes pos the current index. If the adapter has an item there and the service is bound, it
     * hands over the playlist and sends PLAY with the index. titleView is cleared so the next
     * title update finds the view again. Without an active binding, the same intent binds the
     * service; otherwise the control bar refreshes at once.
     */
    private void playTrack(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }

        // Needs trackList, which onCreate sets, because the adapter lookup does not test for null.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", pos);
            startService(intent);
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;

                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Handles control-bar clicks. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Pause and stop go straight to the service. Previous and next
     * go through the service when it plays this list; otherwise they only move this playlist's
     * index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;

                if (playlist != null)
                {
                    // getCurrentIndex can return -1 when no track is current, and it is passed
                    // through unchanged.
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio116544");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();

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
        else if (viewId == R.id.next)
        {
            if (isCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();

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
        else if (viewId == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the control bar, but only while the service plays this
     * screen's playlist; otherwise each broadcast returns at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylist())
            {
                return;
            }

            if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action))
            {
                String name = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
                intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                // The STATE extra carries an AudioService.PlaybackState name, which valueOf
                // parses.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);

                switch (state)
                {
                    // Preparing shows the service title, shows pause and resets progress to 0:00.
                    // Playing refreshes everything through updateNowPlaying. Paused shows play and
                    // starts the blinker. Stopped zeroes progress and blanks the title unless it
                    // already shows the no_track text.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlinker();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setElapsedTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setElapsedTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();

                        String prevTitle = statusText;

                        if (prevTitle != null && !prevTitle.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Every state change redraws the list so the rows match the player.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as 0 and shows 0:00.
                    int position = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setElapsedTime(TimeFormatter.format(position));
                }
            }
            else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and a title other than the placeholder is shown, matching the
                // Stopped branch.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Hands the new playlist to the audio service, carrying over the current track position.
    private void syncWithService(Playlist newPlaylist)
    {
        // Does nothing while unbound or for a null playlist. When the service holds a different
        // object than this.playlist, it acts only if that list matches newPlaylist. It then keeps
        // the service's index if its item is the one playing, or else finds the playing item in
        // newPlaylist by item, then by URI. Example: index 2 holds another item and the playing
        // item sits at 5 in the new list, so 5 becomes current.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null)
            {
                Playlist.prepare();

                if (!audioServicePlaylist.equals((Object)playlist))
                {
                    if (!audioServicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    int curPosition = audioServicePlaylist.getCurrentIndex();

                    if (curPosition == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(curPosition), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            curPosition = newPlaylist.indexOf(currentItem);

                            if (curPosition == -1)
                            {
                                curPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            curPosition = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(curPosition))
                    {
                        newPlaylist.setCurrentIndex(curPosition);
                    }
                }

                // Copies the service's playback state onto the new playlist, including when the
                // service already holds this.playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's results for this screen. LOADED and EXPANDED adopt the manager's
     * current playlist with the stored modes, pass it to the service and redraw; LOADED also saves
     * it and refreshes the control bar. NOT_LOADED starts an expansion. An ERROR with the
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("syvito.swahiliradio.Audio116544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decides this before this.playlist is replaced: the service is refreshed only if
                // it is bound and either has no playlist or plays one matching the old playlist. A
                // service playing some other list keeps it.
                boolean refreshAudioService = true;

                if (audioService == null)
                {
                    refreshAudioService = false;
                }
                else
                {
                    Playlist audioListServicePlaylist = audioService.getPlaylist();

                    if (audioListServicePlaylist != null)
                    {
                        if (!audioListServicePlaylist.matches(playlist))
                        {
                            refreshAudioService = false;
                        }
                    }
                }

                // The modes come from preferences, so they override whatever modes the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist currentPlaylist = Audio116544_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the adopted playlist back to the JSON file through the manager, right
                    // after loading it.
                    savePlaylist();

                    if (refreshAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateNowPlaying();

                    // Restarts the blinker when the adopted list is the service's and is paused,
                    // as onServiceConnected does.
                    if (audioService != null && isCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("syvito.swahiliradio.Audio116544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, rebuilds the playlist from the resource arrays.
                expandPlaylist();
            }
            else if ("syvito.swahiliradio.Audio116544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean refreshAudioService = true;
                Playlist audioListServicePlaylist = null;

                if (audioService == null)
                {
                    refreshAudioService = false;
                }
                else
                {
                    audioListServicePlaylist = audioService.getPlaylist();

                    if (audioListServicePlaylist != null)
                    {
                        if (!audioListServicePlaylist.matches(playlist))
                        {
                            refreshAudioService = false;
                        }
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist currentPlaylist = Audio116544_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (refreshAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner whether or not the manager had a playlist to hand over.
                stopRefreshSpinner();
            }
            else if ("syvito.swahiliradio.Audio116544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("syvito.swahiliradio.Audio116544.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    // The STATUS extra names a PlaylistStatus; of those, only ERROR_EXPANDING
                    // needs handling here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Asks for WRITE_SETTINGS through the system settings page for this package, launched with
     * request code 50. The sound kind and position are stored first, so onActivityResult can
     * resume handleRingtoneRequest with them once the grant is given. Cancel or dismissal clears
     * them.
     */
    private void requestWriteSettings(final int requestCode, final int type)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        i.setData(Uri.parse("package:syvito.swahiliradio"));

                        Audio116544.this.startActivityForResult(i, 50);
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Request code 50 comes from requestWriteSettings. The grant is read from canWriteSettings,
     * not from resultCode. Every code also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Resumes only while both pending values are still set. A cancel in between clears
                // them, and then nothing happens.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    handleRingtoneRequest(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stops the blinking and leaves the elapsed time visible. It does nothing until elapsedView
     * has been looked up.
     */
    private void resetBlinker()
    {
        if (blinker != null && elapsedView != null)
        {
            blinker.stop();
            elapsedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE for OK). cancelListener covers back and outside taps.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show()
        ;
    }

    /**
     * Returns true only when external storage reports MEDIA_MOUNTED, the readable and writable
     * state.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTotalTime(String msg)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(msg);
        }
    }

    private void setElapsedTime(String msg)
    {
        if (elapsedView == null)
        {
            elapsedView = (TextView)findViewById(R.id.time_current);
        }

        if (elapsedView != null)
        {
            elapsedView.setText(msg);
        }
    }

    /**
     * Records the text in statusText even when the view is missing. statusText is saved with the
     * instance and is compared by the receivers and by updateNowPlaying.
     */
    private void setTrackTitle(String msg)
    {
        statusText = msg;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(msg);
        }
    }

    /**
     * Binds the audio service once, registers the three local receivers unless they are already
     * registered, then refreshes the control bar. Each receiver is created only while its field is
     * null, so onStart without an onStop in between never registers twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // serviceBinding blocks a second bind while the first is pending; onServiceConnected then
        // sets serviceBound. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("syvito.swahiliradio.audio.action.START", null, this, AudioService.class);

            intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Subscribes to the service's playback broadcasts: state, now-playing text, position,
        // track change and error.
        if (audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");

            iFilter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
            iFilter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
            iFilter.addAction("syvito.swahiliradio.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");

            iFilter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        // Subscribes to this screen's playlist manager results; the action strings carry the
        // Audio116544 prefix.
        if (playlistReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("syvito.swahiliradio.Audio116544.PlaylistManager.broadcast.PLAYLIST_LOADED");

            iFilter.addAction("syvito.swahiliradio.Audio116544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("syvito.swahiliradio.Audio116544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("syvito.swahiliradio.Audio116544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("syvito.swahiliradio.Audio116544.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Provides the runnable that BlinkTimer runs to flip elapsedView's visibility. It starts when
     * this playlist pauses and is stopped by resetBlinker.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (elapsedView != null)
            {
                elapsedView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the control bar from the service. When the service plays this playlist, the seek
     * bar is enabled with the track duration as its maximum, the title and both times are set, and
     * polling starts while playing. A seek listener also forwards user drags. Otherwise the bar is
     * disabled, reset to 0:00 and given the no_track title.
     */
    private void updateNowPlaying()
    {
        // Looks up the seek bar again on every call, because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Replaces the title with the service text only when no title view is cached,
                    // or the title is null or the placeholder. An error message shown by a
                    // broadcast is therefore kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Seeks only for user drags, and only on the service's current playlist.
                        // setProgress calls from the poller arrive with fromUser false and do not
                        // feed back.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setElapsedTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // When the service is unbound or plays another list, the bar is disabled and
                // reset, and the list is redrawn so no row looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setElapsedTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Removes the progress action view and clears the pending-spin flag.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View)null);
        }

        refreshSpinning = false;
    }

    /**
     * Shows the spinner on the refresh item. If the menu is not built yet, refreshSpinning records
     * the request and onCreateOptionsMenu starts the spinner later. The flag is also saved across
     * recreation.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);

            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * sync task. It then unbinds, unregisters and clears all three receivers, and drops the cached
     * views, so the next onStart begins clean.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio116544_PlaylistManager.isSaving(this))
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
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        stopRefreshSpinner();
    }

    /**
     * A swatch colour other than -1 paints the control bar background. The content colour is then
     * applied to the controls, where -1 makes applyThemeColors use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(contentColor);
    }

    private boolean refreshSpinning;
    private String statusText;

    /**
     * Saves the track-info dialog contents and scroll offset, the pending lookup item, the refresh
     * flags, the expandable flag and the title. onCreate reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Reads the scroll offset only while the info dialog is showing; otherwise the last stored
        // value is not written here.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainedInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Acts when a stopped, expandable screen returns. An EXPANDED status triggers a new expansion,
     * and a SAVED status reloads the file with a one-day maxAge (86,400,000 ms). Any other status
     * leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio116544_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 1000 * 60 * 60 * 24;

                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Static, so one checker serves every instance.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the live-item URI that isNewHtml compares against, saved under LastBad7Html. volatile
     * makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Holds the item whose info is being fetched. The context menu sets it, and it is cleared when
     * the lookup ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Dialog ids for showDialog: the progress dialog during a lookup and the dialog with the
     * results.
     */
    private static final int TRACK_INFO_TASK_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * For the info dialog, fills in the title and shows each optional section (artist, album,
     * year, stream metadata, description) only when its text is non-empty, hiding the heading,
     * line and text together. For the progress dialog, starts the lookup for pendingItem, or
     * removes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (tv != null)
                {
                    // An empty title shows the track_has_no_title placeholder.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);

                    tv.setText(title);
                }

                View heading, underline;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                underline = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posts the scroll so it runs after layout, when the content height
                            // includes the new description text.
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
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_TASK_DIALOG)
        {
            if (pendingItem != null)
            {
                // Copies pendingItem into a final local so the callbacks and the error runnable
                // capture this item, whatever the field later holds.
                final AudioItem pending = pendingItem;

                // Live items query remote metadata only when their URI differs from lastBadHtml;
                // otherwise the dialog opens with empty info.
                if (pending.type.isLive())
                {
                    if (isNewHtml(pending.uri))
                    {
                        pendingItem = pending;

                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onTrackInfoReady(TrackInfo info)
                            {
                                showTrackInfo(pending, info);
                            }

                            public void onProgressUpdate(String message)
                            {
                            }
                        };

                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] { pending.uri });
                    }
                    else
                    {
                        showTrackInfo(pending, TrackInfo.empty());
                    }
                }
                else
                {
                    pendingItem = pending;

                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                    {
                        @Override
                        public void onTrackInfoReady(TrackInfo info)
                        {
                            showTrackInfo(pending, info);
                        }

                        public void onProgressUpdate(String message)
                        {
                        }
                    };

                    // Reads bundled assets through an AssetFileDescriptor, prefixing the playlist
                    // folder when it is set. Example: folder music and URI a.mp3 open music/a.mp3.
                    // Other items go through UrlInfoTask with the URI.
                    if (pending.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try
                        {
                            String path = pending.uri;

                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            {
                                path = playlist.folder + "/" + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (pending != null)
                                            {
                                                removeDialog(TRACK_INFO_TASK_DIALOG);
                                            }
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        infoTask = urlTask;
                        urlTask.execute(new String[] { pending.uri });
                    }
                }
            }
            else
            {
                // With no pending item, the progress dialog removes itself once preparation has
                // returned.
                if (handler != null)
                {
                    handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(TRACK_INFO_TASK_DIALOG);
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * Builds each dialog once per id. The info dialog inflates audio_track_info into
     * trackInfoView, which onPrepareDialog fills; OK or cancel clears showingTrackInfo. The
     * progress dialog cancels a running task and removes itself when the user cancels it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }

                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }

                        })
                    .create();

                break;
            }

            case TRACK_INFO_TASK_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancels only if a task is still running. showTrackInfo has already
                            // cleared infoTask once a result has arrived.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(TRACK_INFO_TASK_DIALOG);
                            }
                        }
                    }
                );
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    TrackInfoTask infoTask;
    private boolean retainedInstance;

    private boolean needRefresh;

    /**
     * Returns true for a non-null value different from lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Holds the track-info dialog contents. They are saved and restored with the instance, so the
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;

    private View trackInfoView;
    private MenuItem refreshItem;

    /**
     * Called back by the info task. It clears the task and the pending item at once, then on the
     * UI thread removes the progress dialog, fills the fields and shows the info dialog. With real
     * info the song title follows the item title after a blank line: "Morning" and "Tune" give
     * Morning, blank line, Tune. Artist, album and year are cleared each time.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String title = null, shoutcastInfo = "";

                        removeDialog(TRACK_INFO_TASK_DIALOG);

                        // Compares with != so that only the very object returned by
                        // TrackInfo.empty() counts as no info.
                        if (info != null && info != TrackInfo.empty())
                        {
                            String line = System.getProperty("line.separator");

                            title = info.getSongTitle();

                            if (title.length() > 0)
                            {
                                title = item.title + line + line + info.getSongTitle();
                            }
                            else
                            {
                                title = item.title;
                            }

                            // Lists online status, current and unique listeners, peak listeners,
                            // maximum listeners and bitrate, one per line using the platform line
                            // separator.
                            shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        else
                        {
                            title = item.title;
                        }

                        trackInfoTitle = title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = shoutcastInfo;
                        trackInfoDescription = item.description;

                        // The new dialog starts scrolled to the top.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(TRACK_INFO_DIALOG);

                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /** Ends the lookup once its result is in. */
    void resetTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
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
     * Reconciles the cache service's entries with the files on disk and with the player's state.
     * It returns true if anything changed, so onPostExecute redraws the list. doInBackground reads
     * the activity's playlist and service fields from the worker thread, and the loops end early
     * once the task is cancelled.
     */
    final class SyncCacheTask extends AsyncTask
    {
        Audio116544 activity = Audio116544.this;

        @Override
        protected final void onCancelled()
        {
        }

        @Override protected final Object doInBackground(Object[] parameters)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                // wifi gates keeping the downloaded flag, and cellular gates resuming QUEUED
                // items; both come from NetworkPolicy.
                boolean wifi = NetworkPolicy.isCacheAllowed();
                boolean cellular = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    Playlist playlist2 = activity.audioService.getPlaylist();
                    boolean isCurrent = playlist.matches(playlist2);
                    // When the service plays a different list, isCurrent is false and playerItem
                    // is AudioItem.empty(), so the current-track branch below is skipped.
                    AudioItem playerItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int index = 0, count = playlist.size(); index < count && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean matches = false;

                            matches = item.isSameAs(playerItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Update downloaded status.
                                if (cacheItem.downloaded)
                                {
                                    boolean canBeDownloaded = false;

                                    // A downloaded item stays so only when the cache flag
                                    // allows it and its file still exists.
                                    if (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        // Checks the file at the cache service's path for this
                                        // URI; the disk check runs here on the worker thread.
                                        File file = new File(activity.audioCacheService.getFilePath(uri));

                                        if (file.exists())
                                        {
                                            canBeDownloaded = true;
                                        }
                                    }

                                    if (!canBeDownloaded)
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An entry in DOWNLOADED state without the flag gets the flag
                                    // back when wifi is true and its file exists; otherwise it
                                    // drops to NONE. Either way it counts as a change.
                                    boolean canBeDownloaded = false;

                                    if (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));

                                        if (file.exists())
                                        {
                                            canBeDownloaded = true;
                                        }
                                    }

                                    if (canBeDownloaded)
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Resume leftover queued downloads.
                                if (cellular && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Resumes a queued download only for downloadable, non-live
                                    // items, with autoplay off.
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                // Reset leftover cache that's playing but player is doing something else.
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING entry that is not the player's
                                    // current item of this list becomes STOPPED.
                                    if (!isCurrent || !matches)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update info about current track.
                            if (isCurrent)
                            {
                                // The player's current item takes STREAMING, PLAYING or PAUSED
                                // from the service. A stopped player leaves its entry unchanged.
                                if (matches)
                                {
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the downloaded-state checks run, and play
                    // states are left as they are.
                    for (int index = 0, count = playlist.size(); index < count && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Update downloaded status.
                                if (cacheItem.downloaded)
                                {
                                    boolean canBeDownloaded = false;

                                    if (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));

                                        if (file.exists())
                                        {
                                            canBeDownloaded = true;
                                        }
                                    }

                                    if (!canBeDownloaded)
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean canBeDownloaded = false;

                                    if (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));

                                        if (file.exists())
                                        {
                                            canBeDownloaded = true;
                                        }
                                    }

                                    if (canBeDownloaded)
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the UI thread. A cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
