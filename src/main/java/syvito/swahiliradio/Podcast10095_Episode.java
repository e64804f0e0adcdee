/*
 * Activity screen for one podcast episode: it shows the episode's title, relative date,
 * description, playlist position and playback time, and offers play, pause, seek, stream,
 * download, cancel, delete, rewind and share actions. The playlist comes from
 * Podcast10095_PlaylistManager, and currentTrackIndex picks the episode within it; loadTrack moves
 * to an index and refreshes the texts, seek bar, status line and menu items. onStart binds
 * AudioService for playback and AudioCacheService for downloads and saved positions, and registers
 * three local broadcast receivers; onStop unbinds and unregisters them, so service references are
 * only usable between those two callbacks. Commands go to AudioService as start intents or direct
 * calls, while state comes back through the connection callbacks and the receivers, most of which
 * drop events for files other than the one shown.
 */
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

/**
 * The AndromoActivity hooks overridden here (analytics title and type, toolbar swatch, content
 * view, parent navigation) supply screen-specific values to the base class, while the rest of the
 * class manages the episode player UI.
 */
public class Podcast10095_Episode extends AndromoActivity {
    /**
     * Static, so every instance of this screen shares one checker; it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means the podcast index has not been resolved yet; onCreate fills it from AppTheme, and
     * loadTrack uses it to build the analytics category name.
     */
    int podcastId = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated options menu.
     */
    private boolean showShareOption = false;
    private Playlist playlist;
    /**
     * -1 means no episode is loaded; loadTrack sets it only after confirming the playlist has an
     * item at the new index, and most checks compare against -1.
     */
    private int currentTrackIndex = -1;
    /**
     * Cached from onCreateOptionsMenu and null until the menu is first created, which is why every
     * update method null-checks them before changing visibility.
     */
    private MenuItem goToTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private ProgressBar downloadProgress;

    /**
     * Static switch that gates the download entries in both the context menu and
     * onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Starts as STREAM but onStart replaces it with the saved play-mode preference on each start,
     * so a changed preference applies when the user returns; the play button and the Play context
     * item use it.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created with the activity on its main thread; used to delay restoring the status line after
     * a delete broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for the play and pause icons and the time, status, track and date texts; applyColor
     * replaces it with a swatch or theme color.
     */
    private int filterColor = 0xDFFFFFFF;
    private View buttonsView;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast10095_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Pure white is treated as "no usable color": it is swapped for the primary color of the
     * toolbar theme. For example onCreate calls applyColor(0xFFFFFFFF), so the first tint comes
     * from the theme; if the theme attribute cannot be resolved, filterColor keeps its previous
     * value and that value is applied.
     */
    private void applyColor(int color) {
        if (color == 0xFFFFFFFF) {
            int t = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (t != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, t));
                filterColor = color;
            }
        } else {
            filterColor = color;
        }

        ImageView playImage = findViewById(R.id.play);

        if (playImage != null) {
            // SRC_IN keeps the icon's alpha shape and fills it with the tint, so the glyph outline
            // stays while its color changes.
            playImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = findViewById(R.id.time_current);

        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(filterColor);
        }

        TextView statusText = findViewById(R.id.status_text);

        if (statusText != null) {
            statusText.setTextColor(filterColor);
        }

        TextView timeTotalText = findViewById(R.id.time_total);

        if (timeTotalText != null) {
            timeTotalText.setTextColor(filterColor);
        }

        TextView trackText = findViewById(R.id.track_text);

        if (trackText != null) {
            trackText.setTextColor(filterColor);
        }

        TextView dateText = findViewById(R.id.date_text);

        if (dateText != null) {
            dateText.setTextColor(filterColor);
        }
    }

    /**
     * Click handler for the play button and, while not playing, the whole buttons container; it
     * plays with the preference-chosen player type and logs a play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playTrack(playerType);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast10095");
        }
    }

    /**
     * Click handler for the pause button; pausePlayback itself does nothing unless the service is
     * on this screen's track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Kept as fields so updatePlayPauseButtons can swap the container's listener between the two
     * without allocating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceConnected becomes true only once the audio service reference is obtained; the
     * bind-requested flags are set before bindService is called so onStart and startAndBind do not
     * issue a second bind while a connection is still pending, and onStop clears them so the next
     * start binds again.
     */
    private boolean serviceConnected;
    private boolean cacheServiceBound;
    private boolean serviceBindRequested, cacheBindRequested;

    /**
     * Connection for the cache service, which stores download state and saved playback positions
     * per file URL.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service instance; serviceRef.get() can yield
            // null, which the check below handles.
            ServiceBinder b = (ServiceBinder)binder;

            audioCacheService = (AudioCacheService)b.serviceRef.get();

            // Marked bound before the null check, so onStop still unbinds this connection even
            // when the service reference came back empty.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file first and then merges this podcast's own cache
                // file into it; onStart repeats the same pair when the service is already bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast10095_cache.dat");

                if (playlist != null) {
                    // loadTrack may have run before the cache was bound, when its status and
                    // position lookups had nothing to read, so the shown episode's status and menu
                    // items are refreshed here once cache data exists.
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);

                    if (audioItem != null) {
                        updateStatusFor(audioItem.uri);

                        boolean isCurrentPlaylist = false;

                        if (audioService != null) {
                            isCurrentPlaylist = playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
                        }

                        // The saved position is applied only when the audio service is not already
                        // on this exact track; otherwise the live position shown by setupSeekBar
                        // would be overwritten by an older stored value.
                        if (!isCurrentPlaylist) {
                            restoreSeekPosition(audioItem.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Connection for the playback service; on connect it reconciles this screen's playlist with
     * whatever playlist the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;

            audioService = (AudioService)b.serviceRef.get();

            if (audioService == null) {
                return;
            }

            serviceConnected = true;

            // Syncs the seek bar, time texts and play/pause buttons with the service as soon as it
            // is available.
            setupSeekBar();

            if (playlist != null) {
                Playlist temp = audioService.getPlaylist();

                // Three cases: the service already has a matching playlist, so its instance is
                // adopted to share its current index and state; it has a different playlist, which
                // is replaced only when that playlist is not preparing, playing or paused, so
                // active playback of other content continues; or it has none, so ours is handed
                // over.
                if (temp != null && temp.size() != 0) {
                    if (playlist.matches(temp)) {
                        playlist = temp;
                    } else {
                        if ((temp.playbackState != AudioService.PlaybackState.Preparing) &&
                            (temp.playbackState != AudioService.PlaybackState.Playing) &&
                            (temp.playbackState != AudioService.PlaybackState.Paused)
                        ) {
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the same value sent in the PLAYER_TYPE extras and
                            // tested by AudioServiceReceiver and the ownership check below.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Re-prepares the options menu so the go-to-current-track item reflects the
                // playlist just settled on.
                supportInvalidateOptionsMenu();

                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex) {
                    AudioService.PlaybackState playbackState = audioService.playbackState;

                    // When the service is paused on this same item, stopBlink starts the blinker
                    // so the paused time flashes on arrival.
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem currentListItem = playlist.getCurrentItem();

                        if ((currentListItem != null) && (currentListItem.isSameAs(audioService.getCurrentItem()))) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // With no playlist yet, the service's playlist is adopted only if this activity
                // owns it, either by exact class name or by the class name containing the owner
                // name, and the service's current track is then loaded.
                Playlist temp = audioService.getPlaylist();

                if (temp != null && temp.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String currentIntentClass = Podcast10095_Episode.this.getClass().getName();

                        if (currentIntentClass.equals(temp.ownerClassName) || currentIntentClass.contains(temp.ownerName)) {
                            playlist = temp;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // serviceBindRequested is left as it was here; onStop is where it is cleared for the
            // next bind.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; it does nothing until
     * setCurrentTime has looked that view up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private TextView timeCurrentText;
    private boolean timeVisible;

    /**
     * startService keeps the service running beyond this binding, and the intent carries the play
     * request; binding happens only when not connected, otherwise the seek bar is resynced
     * straight away.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Compares the playlist's own current index, shared with the service once the service's
     * instance is adopted, to the index shown on screen.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * The go-to item is shown only when the service is bound, a track is loaded, our playlist is
     * the one the service holds and the shown track is not the playlist's current one; the empty
     * if-branch leaves show at true for that case.
     */
    private void updateGotoItem() {
        if (goToTrackItem != null) {
            boolean visible = goToTrackItem.isVisible();
            boolean doInvalidateOptionsMenu = false;
            boolean show = true;

            if (audioService != null && currentTrackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) {
            } else {
                show = false;
            }

            // The menu is invalidated only when visibility actually changes, avoiding a menu
            // rebuild on every call.
            if (visible != show) {
                goToTrackItem.setVisible(show);
                doInvalidateOptionsMenu = true;
            }

            if (doInvalidateOptionsMenu) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns an empty string, not null, when there is no playlist or no item at the index;
     * broadcast handlers require a non-empty URI first, so the empty value never matches them.
     */
    private String getCurrentFileUrl() {
        String fileUrl = "";

        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);

            if (audioItem != null) {
                fileUrl = audioItem.uri;
            }
        }

        return fileUrl;
    }

    private boolean isCurrentFile(String fileUrl) {
        boolean currentFile = false;

        // Null or empty input is treated as no match, so an empty current URL cannot equal an
        // empty incoming one.
        if (fileUrl != null && fileUrl.length() > 0) {
            currentFile = fileUrl.equals(getCurrentFileUrl());
        }

        return currentFile;
    }

    /**
     * Exactly one of play and pause is visible. For example isPlaying true hides play, shows pause
     * and makes a tap on the buttons container pause; false does the reverse. Views are looked up
     * lazily because this can run before or after onCreate wired them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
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
     * Cache knowledge wins over the caller's guess. For example a file with state NONE while
     * playing shows the PLAYING fallback, while a DOWNLOADED file keeps showing DOWNLOADED; with
     * the cache unbound the fallback is used.
     */
    private CacheItem.CacheState getCacheState(String fileUrl, CacheItem.CacheState fallback) {
        CacheItem.CacheState cacheState = (audioCacheService != null ? audioCacheService.getItemStatus(fileUrl) : CacheItem.CacheState.NONE);

        // Use the fallback when the cache knows nothing about the file
        return (cacheState != CacheItem.CacheState.NONE ? cacheState : fallback);
    }

    /**
     * Unlike isCurrentTrack, this uses the service's own track index, so it is true only when the
     * service holds a matching playlist and sits on the shown track.
     */
    private boolean isCurrentPlaying() {
        boolean currentPlaying = false;

        currentPlaying = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && (audioService.trackIndex == currentTrackIndex));

        return currentPlaying;
    }

    /**
     * True whenever the service holds a playlist matching ours, whichever track of it is current.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Like getCacheState but without a fallback: NONE when the cache is unbound.
     */
    private CacheItem.CacheState getCacheStateFor(String fileUrl) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;

        if (audioCacheService != null) {
            cacheState = audioCacheService.getItemStatus(fileUrl);
        }

        return cacheState;
    }

    /**
     * False while the cache is unbound; otherwise true for any state other than QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean isDownloadable(String fileUrl) {
        boolean isDownloadable = false;

        if (audioCacheService == null) {
            return isDownloadable;
        }

        CacheItem.CacheState itemStatus = audioCacheService.getItemStatus(fileUrl);

        isDownloadable = ((itemStatus != CacheItem.CacheState.QUEUED) &&
                (itemStatus != CacheItem.CacheState.DOWNLOADING) &&
                (itemStatus != CacheItem.CacheState.DOWNLOADED) &&
                (itemStatus != CacheItem.CacheState.PLAYING));

        return isDownloadable;
    }

    /**
     * Only the DOWNLOADING state counts here; updateCacheMenuItems uses this for the cancel item,
     * while the context menu and onPrepareOptionsMenu use isQueuedOrDownloading.
     */
    private boolean isDownloading(String fileUrl) {
        boolean isDownloading = false;

        if (audioCacheService == null) {
            return isDownloading;
        }

        CacheItem.CacheState itemStatus = audioCacheService.getItemStatus(fileUrl);

        isDownloading = (itemStatus == CacheItem.CacheState.DOWNLOADING);

        return isDownloading;
    }

    private boolean isQueuedOrDownloading(String fileUrl) {
        boolean isQueuedOrDownloading = false;

        if (audioCacheService == null) {
            return isQueuedOrDownloading;
        }

        CacheItem.CacheState itemStatus = audioCacheService.getItemStatus(fileUrl);

        isQueuedOrDownloading = ((itemStatus == CacheItem.CacheState.QUEUED) ||
                (itemStatus == CacheItem.CacheState.DOWNLOADING));

        return isQueuedOrDownloading;
    }

    private TextView statusText;

    /**
     * No-op while the cache is unbound, so the status line keeps whatever it showed before.
     */
    private void updateStatusFor(String fileUrl) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getItemStatus(fileUrl);

            setStatus(cacheState);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its label, for example
     * DOWNLOADED or PAUSED. The view is looked up lazily because onStop clears the field.
     */
    private void setStatus(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            String newText = "";

            // Only show text if cache state is something

            if ((cacheState != CacheItem.CacheState.STOPPED) && (cacheState != CacheItem.CacheState.READY)) {
                newText = cacheState.getLabel(this);
            }

            statusText.setText(newText);
        }
    }

    /**
     * Used for free-form messages such as buffering, byte progress, errors and the deleted notice.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Acts only when the service holds our playlist and is on the shown track, so pausing from
     * here cannot stop another episode or podcast.
     */
    private void pausePlayback() {
        boolean isCurrentPlaylist;

        if (audioService != null && playlist != null) {
            isCurrentPlaylist = playlist.matches(audioService.getPlaylist()) && (audioService.trackIndex == currentTrackIndex);
        } else {
            isCurrentPlaylist = false;
        }

        if (!isCurrentPlaylist) {
            return;
        }

        if (audioCacheService != null) {
            // Marks the cache entry PAUSED before the command is sent, so the stored state already
            // reads paused when status is next derived from the cache.
            audioCacheService.setItemStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
        }

        Intent serviceIntent = new Intent("syvito.swahiliradio.audio.action.PAUSE", null, getApplicationContext(),
                AudioService.class);

        startService(serviceIntent);
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache. For example a
     * downloadable, uncached file in state NONE shows download and hides cancel and delete; during
     * a download, cancel shows and download hides. Without a cache or playlist all three are
     * hidden, and the menu is invalidated only if any visibility changed.
     */
    private void updateCacheMenuItems() {
        boolean doInvalidateOptionsMenu = false;

        if (audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();

            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            boolean isCachable = ((audioItem != null) && (audioItem.isDownloadable()));

            boolean alreadyCached = isCachable && audioCacheService.isCached(fileUrl);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean show = (isCachable && !alreadyCached && isDownloadable(fileUrl));

                if (visible != show) {
                    downloadItem.setVisible(show);
                    doInvalidateOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean show = (isCachable && !alreadyCached && isDownloading(fileUrl));

                if (visible != show) {
                    cancelDownloadItem.setVisible(show);
                    doInvalidateOptionsMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean show = (isCachable && audioCacheService.isCached(getCurrentFileUrl()));

                if (visible != show) {
                    deleteItem.setVisible(show);
                    doInvalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    doInvalidateOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    doInvalidateOptionsMenu = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    doInvalidateOptionsMenu = true;
                }
            }
        }

        if (doInvalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Stops the blinker and forces the time text visible; it is used for playing, stopped and
     * preparing states, while stopBlink does the opposite for pause.
     */
    private void startBlink() {
        if (timeBlinker != null) {
            if (timeCurrentText != null) {
                timeBlinker.stop();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Plays the shown episode. Local and asset items go straight to the service; live streams and
     * non-downloadable items do nothing; other items need the cache: cached files play, STREAM
     * mode plays from the network, and any other mode starts a download instead. An invalid index
     * returns before anything is sent.
     */
    private void playTrack(PlayerType playerType) {
        int seekPosition;

        if (playlist != null) {
            if (!playlist.isValidIndex(currentTrackIndex)) {
                return;
            }

            // The playlist, player type and autoplay are set on the service before the PLAY intent
            // so the TRACK_INDEX extra refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem audioItem = playlist.getItem(currentTrackIndex);

            if (audioItem != null) {
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    Intent serviceIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    serviceIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", currentTrackIndex);
                    serviceIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);

                    // The seek bar position, in milliseconds, goes out as SEEK_TO and is saved in
                    // the cache, so a position chosen while not playing is where playback starts.
                    seekPosition = getSeekPosition();

                    serviceIntent.putExtra("syvito.swahiliradio.extra.SEEK_TO", seekPosition);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }

                    setStatus(CacheItem.CacheState.PLAYING);

                    startAndBind(serviceIntent);
                } else if (audioItem.isLiveStream() || !audioItem.isDownloadable()) {
                    // Nothing to play for this item
                } else {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(audioItem.uri)) {
                            Intent serviceIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            serviceIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", currentTrackIndex);
                            serviceIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);

                            seekPosition = getSeekPosition();

                            serviceIntent.putExtra("syvito.swahiliradio.extra.SEEK_TO", seekPosition);

                            audioCacheService.setProgress(audioItem.uri, seekPosition);

                            // The && chain binds tighter than ?:, so the whole condition picks the
                            // state: STREAMING only when the service is already streaming this
                            // same file, otherwise PLAYING.
                            CacheItem.CacheState playStatus = ((audioService != null) && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                            setStatus(playStatus);

                            startAndBind(serviceIntent);
                        } else if (playerType == PlayerType.STREAM) {
                            Intent serviceIntent = new Intent("syvito.swahiliradio.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            serviceIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", currentTrackIndex);
                            serviceIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);

                            seekPosition = getSeekPosition();

                            serviceIntent.putExtra("syvito.swahiliradio.extra.SEEK_TO", seekPosition);

                            audioCacheService.setProgress(audioItem.uri, seekPosition);

                            // Mirror of the cached case: PLAYING only when the service is already
                            // playing this same file from cache, otherwise STREAMING.
                            CacheItem.CacheState playStatus = ((audioService != null) && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                            setStatus(playStatus);

                            startAndBind(serviceIntent);
                        } else {
                            // Download path for non-stream play modes, taken only when the file is
                            // not already queued, downloading, downloaded or playing; the true
                            // argument differs from the plain download actions, which pass false.
                            if (isDownloadable(audioItem.uri)) {
                                String fileUrl = audioItem.uri;

                                if (fileUrl != null && fileUrl.length() > 0) {
                                    // Without cache permission from NetworkPolicy nothing is
                                    // queued and the storage-unavailable toast is shown; a failed
                                    // downloadFile call shows its own toast.
                                    if (NetworkPolicy.isCacheAllowed()) {
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());

                                        boolean result = audioCacheService.downloadFile(fileUrl, true);

                                        if (!result) {
                                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG);

                                            toast.show();
                                        }
                                    } else {
                                        Toast toast = Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG);

                                        toast.show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG);

                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Starts the blinker so the paused time flashes; the counterpart startBlink stops it.
     */
    private void stopBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private TextView timeTotalText;

    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Also the first lookup of timeCurrentText, which the blink runnable and startBlink both need
     * before they do anything.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * Mirrors the service's playback state into buttons, seek bar, blinking and status. Buttons
     * first follow the service's overall playing flag; in the Playing branch setupSeekBar
     * recomputes them with the track check. Returns at once when unbound.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState playbackState = audioService.getPlaybackState();

        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();

            startBlink();

            String fileUrl = getCurrentFileUrl();

            CacheItem.CacheState cacheState = getCacheState(fileUrl, CacheItem.CacheState.PLAYING);

            setStatus(cacheState);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlink();

            setStatus(CacheItem.CacheState.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();

            startBlink();

            String fileUrl = getCurrentFileUrl();

            CacheItem.CacheState cacheState = getCacheState(fileUrl, CacheItem.CacheState.STOPPED);

            setStatus(cacheState);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            // While preparing, buffering text appears only for downloadable items not already in
            // the cache, since cached files need no network buffering.
            startBlink();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(currentTrackIndex);

                if (audioItem != null && audioItem.isDownloadable()) {
                    if ((audioCacheService == null) || !audioCacheService.isCached(audioItem.uri)) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private SeekBar seekBar;

    /**
     * Lazy lookup; callers that get a non-null result then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Seek bar progress in milliseconds, or 0 when the view is missing.
     */
    private int getSeekPosition() {
        int seekPosition = 0;

        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }

        return seekPosition;
    }

    /**
     * Puts the bar at the start and the time text at "0:00", used when playback stops or an event
     * concerns another track.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looked up lazily because the view may not be cached yet when a broadcast arrives.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied; 0 or a missing cache leaves the seek bar as it
     * was, so a fresh episode keeps whatever loadTrack set.
     */
    private void restoreSeekPosition(String fileUrl) {
        int seekPosition;
        if (audioCacheService != null) {
            seekPosition = audioCacheService.getProgress(fileUrl);

            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
        }
    }

    /**
     * Always looks the seek bar up again because onStop clears the field. For the service's
     * current track it takes max and position from the service and, while playing, schedules
     * progressUpdater for one second later; for any other track it shows the position saved in the
     * cache. The change listener is replaced on each call.
     */
    private void setupSeekBar() {
        boolean isCurrentPlaylist = false;
        boolean isCurrentTrack = false;
        boolean isCurrentPlayingTimedTrack = false;

        seekBar = findViewById(R.id.seekbar);

        // Without the service nothing is set up, not even the listener, so seeking is inert until
        // connection.
        if (seekBar == null || audioService == null) {
            return;
        }

        if (playlist != null) {
            isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            isCurrentTrack = (audioService.trackIndex == currentTrackIndex);
        }

        isCurrentPlayingTimedTrack = (isCurrentPlaylist && isCurrentTrack);

        if (audioService.hasTrack() && isCurrentPlayingTimedTrack) {
            seekBar.setMax(audioService.getDuration());

            String seekPosition;
            int seekPos = 0;

            seekPos = audioService.getPosition();

            if (seekPos > 0) {
                seekBar.setProgress(seekPos);
                seekPosition = TimeFormatter.format(seekPos);
            } else {
                seekBar.setProgress(0);
                seekPosition = "0:00";
            }

            setCurrentTime(seekPosition);

            int duration = audioService.getDuration();

            String totalTime;

            if (duration > 0) {
                totalTime = TimeFormatter.format(duration);
            } else {
                totalTime = "0:00";
            }

            setTotalTime(totalTime);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem currentItem = null;

            if (playlist != null) {
                currentItem = playlist.getItem(currentTrackIndex);
            }

            if (audioCacheService != null && currentItem != null) {
                int progress = audioCacheService.getProgress(currentItem.uri);

                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Only user drags act. The service seeks only when it is on this track; otherwise the
        // position is just shown and saved, and the next playTrack sends it as SEEK_TO.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isCurrentPlaylist = false;
                    boolean isCurrentTrack = false;

                    if (playlist != null) {
                        isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        isCurrentTrack = (audioService.trackIndex == currentTrackIndex);
                    }

                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(Podcast10095_Episode.this.getCurrentFileUrl(), progress);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                // Not currently used
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // Not currently used
            }
        });

        // Pause is shown only when the service is playing this exact track, not merely playing
        // something.
        boolean isPlaying = audioService.isPlaying() && isCurrentPlayingTimedTrack;

        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Assigned in onCreate; onStart and onStop use it, relying on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Runs while the service is playing or paused but moves the bar only when the service is on
     * this track; it reposts itself every 1000 ms only while playing, so a pause ends the loop
     * until setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isActivePlaylist = false;

                if ((playlist != null) && playlist.matches(audioService.getPlaylist())) {
                    isActivePlaylist = (audioService.trackIndex == currentTrackIndex);
                }

                if (isActivePlaylist) {
                    // Position in milliseconds

                    int pos = audioService.getPosition();

                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Swatch color applied to the controls and header backgrounds.
     */
    private int toolbarColor;

    /**
     * A white swatch leaves the backgrounds untouched, while applyColor(titleColor) runs in both
     * cases, with white again resolved to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;

            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);

            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColor(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Order matters here: the playlist is fetched first so the track can load, the play mode is
     * refreshed, the services are bound, receivers are registered, and setupSeekBar runs last with
     * whatever service is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        boolean trackActive = false;
        Intent intent;

        if (playlist == null) {
            playlist = Podcast10095_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A non-negative index survives from an earlier start or from onCreate's saved state,
            // so it wins over the intent's TRACK_INDEX.
            if (currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);

                trackActive = true;
            }

            if (!trackActive) {
                intent = getIntent();

                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, not started; it is started later by playTrack
        // through startAndBind.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;

            intent = new Intent("syvito.swahiliradio.audio.action.START", null, getApplicationContext(),
                    AudioService.class);

            intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound with BIND_IMPORTANT; when already bound, its
        // cache files are reloaded to pick up changes made while stopped. A bind still pending
        // does neither.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            intent = new Intent("syvito.swahiliradio.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(intent);

            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceBound && (audioCacheService != null)) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast10095_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null, so a start without a matching
        // stop cannot register it twice; onStop nulls the fields again.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "syvito.swahiliradio.broadcast.STATE_CHANGED");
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

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter(
                    "syvito.swahiliradio.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("syvito.swahiliradio.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("syvito.swahiliradio.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("syvito.swahiliradio.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                        fileDownloaderFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter audioCacheReceiverFilter = new IntentFilter(
                    "syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED");
            audioCacheReceiverFilter.addAction(
                    "syvito.swahiliradio.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheReceiverFilter.addAction(
                    "syvito.swahiliradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheReceiverFilter.addAction(
                    "syvito.swahiliradio.AudioCache.broadcast.DELETED");
            audioCacheReceiverFilter.addAction(
                    "syvito.swahiliradio.AudioCache.broadcast.CANCELLED");
            audioCacheReceiverFilter.addAction(
                    "syvito.swahiliradio.AudioCache.broadcast.ERROR");
            audioCacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver,
                        audioCacheReceiverFilter);
            }
        }

        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the shown index under "Track"; onCreate reads it back on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", currentTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the controls stub, wires the buttons and their context menus, resolves the podcast
     * index, restores a saved track index, loads the ad and applies the initial tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        Intent intent;

        setToolbarTitle(R.string.Podcast10095_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID as the inflated id, the inflated view keeps the id declared in its own
            // layout.
            musicControlsStub.setInflatedId(android.view.View.NO_ID);

            View musicControlsView = musicControlsStub.inflate();

            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the container opens the episode context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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

        if (podcastId == -1) {
            podcastId = AppTheme.getActivityIndex(this, "syvito.swahiliradio.Podcast10095");
        }

        if (savedInstanceState != null) {
            // The restored index is used by onStart, which loads it once the playlist has been
            // fetched.
            currentTrackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
        }

        if (playlist != null && currentTrackIndex == -1) {
            intent = getIntent();

            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast10095_PlaylistManager.getCurrentPlaylist();

                loadTrack(trackIndex);
            }
        }

        LinearLayout contentAdLayout = (android.widget.LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, contentAdLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White here means use the toolbar theme's primary color, so controls are tinted before
        // any swatch arrives.
        applyColor(0xFFFFFFFF);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Retries the same ad container when the base class signals a delayed ad load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Asks the cache service to save its data before the reference is dropped, then unbinds both
     * services, clears their flags so the next onStart binds again, unregisters the receivers and
     * forgets the cached views so they are looked up afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (serviceConnected) {
            unbindService(audioServiceConnection);

            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);

            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is checked with the "material" style key against this activity.
        return navigationHelper.isReachable(Podcast10095_Episode.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * setIntent makes later getIntent calls see the new extras; the playlist is replaced only when
     * the manager has one, and the track loads only when TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            Playlist temp;

            setIntent(intent);

            temp = Podcast10095_PlaylistManager.getCurrentPlaylist();

            if (temp != null) {
                playlist = temp;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Skips ids already in the menu so one id never appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, textId);
        }
    }

    /**
     * Context menu item ids, added in group 0 with order 0 and dispatched in
     * onContextItemSelected.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int MENU_DOWNLOAD_ID = 12;
    private static final int MENU_CANCEL_DOWNLOAD_ID = 13;
    private static final int MENU_STREAM_TRACK_ID = 14;
    private static final int MENU_PLAY_ID = 15;
    private static final int MENU_PAUSE_ID = 16;
    private static final int MENU_STOP_ID = 17;
    private static final int MENU_REWIND_ID = 18;
    private static final int MENU_DELETE_ID = 19;

    /**
     * Only the header is set unless the cache is bound and a playlist exists. For a downloadable,
     * uncached file it offers download, cancel, stream, pause and stop as states allow; otherwise
     * play, pause and stop. Rewind appears when the bar is past 0 and delete when the file is
     * cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            boolean isCacheable = ((audioItem != null) && (audioItem.isDownloadable()));

            if (isCacheable && !audioCacheService.isCached(getCurrentFileUrl())) {
                if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD_ID, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
                }

                String fileUrl = getCurrentFileUrl();
                CacheItem.CacheState cacheState = (audioCacheService != null ?
                        audioCacheService.getItemStatus(fileUrl) : CacheItem.CacheState.NONE);

                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused; for example NONE or ERROR allow it, PAUSED does
                // not.
                boolean canStream = ((cacheState != CacheItem.CacheState.STREAMING) &&
                    (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                    (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                    (cacheState != CacheItem.CacheState.PLAYING) &&
                    (cacheState != CacheItem.CacheState.PAUSED));

                if (canStream) {
                    addMenuItem(menu, MENU_STREAM_TRACK_ID, R.string.audio_context_menu_stream);
                }

                // isCurrentPlaying is true only with a non-null service, so the short-circuit
                // makes the following isPlaying call safe.
                if (isCurrentPlaying() && (audioService.isPlaying())) {
                    addMenuItem(menu, MENU_PAUSE_ID, R.string.audio_context_menu_pause);
                }

                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP_ID, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isCurrentPlaying() || !(audioService.isPlaying())) {
                        addMenuItem(menu, MENU_PLAY_ID, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play is offered unless this exact track is playing, so it also appears when
                    // the service plays another track or playlist.
                    if (!isCurrentPlaying() || !(audioService.isPlaying())) {
                        addMenuItem(menu, MENU_PLAY_ID, R.string.audio_context_menu_play);
                    }

                    if (isCurrentPlaying() && (audioService.isPlaying())) {
                        addMenuItem(menu, MENU_PAUSE_ID, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP_ID, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind depends only on the bar being past zero, not on which track the service
            // holds.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND_ID, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isCached(getCurrentFileUrl())) {
                addMenuItem(menu, MENU_DELETE_ID, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Without a bound cache service, download and delete fall back to start intents to
     * AudioCacheService carrying the file URI.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case MENU_DOWNLOAD_ID:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);

                    intent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);

                    startService(intent);
                }

                break;

            case MENU_DOWNLOAD_AND_PLAY_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);

                    if (audioItem != null) {
                        String title = audioItem.title;

                        // A fresh request code keeps this PendingIntent distinct from others built
                        // for the same component, so each autoplay request keeps its own playlist
                        // and track extras.
                        int showRequestId = RequestCodes.next();

                        PendingIntent startAutoplayIntent = Podcast10095.createPlayPendingIntent(Podcast10095_Episode.this, playlist, currentTrackIndex, title,
                                showRequestId);

                        if (audioCacheService != null) {
                            // The PendingIntent is handed to the cache so playback of this track
                            // can start once the download completes.
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true, startAutoplayIntent);
                        } else {
                            intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
                            intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", startAutoplayIntent);

                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast10095");
                    }
                }

                break;

            case MENU_CANCEL_DOWNLOAD_ID:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                break;

            case MENU_DELETE_ID:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);

                    intent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());

                    startService(intent);
                }
                break;

            case MENU_STREAM_TRACK_ID:
                playTrack(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast10095");

                break;

            case MENU_PLAY_ID:
                playTrack(playerType);

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast10095");

                break;

            case MENU_PAUSE_ID:
                // The extra isCurrentPlaying check mirrors pausePlayback's own guard.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                break;

            case MENU_STOP_ID:
                // Stops the service only when it holds our playlist, regardless of which of its
                // tracks is current.
                if (isPlaylistActive()) {
                    intent = new Intent("syvito.swahiliradio.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                break;

            // Seeks the service to 0 and clears the saved position of the playlist's current item;
            // the shown bar is reset only if the service is on the shown track.
            case MENU_REWIND_ID:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Caches the four dynamic items for later visibility updates; the share item is kept and
     * pinned to the toolbar only when sharing is enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes visibility on each menu preparation. Go-to appears when our playlist is the
     * service's, has a current index and it differs from the shown one, for example current 3
     * while showing 1. Download items are hidden when downloads are off, the cache is unbound or
     * there is no playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                int currentPlaylistIndex = playlist.getCurrentIndex();

                boolean enabled = (isCurrentPlaylist && (currentPlaylistIndex != -1) &&
                        (currentPlaylistIndex != currentTrackIndex));

                goToTrackItem.setVisible(enabled);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        if (!downloadEnabled || (audioCacheService == null) || (playlist == null)) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String fileUrl = getCurrentFileUrl();

            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            boolean isCachable = ((audioItem != null) && (audioItem.isDownloadable()));

            boolean alreadyCached = isCachable && audioCacheService.isCached(fileUrl);

            if (downloadItem != null) {
                downloadItem.setVisible( (isCachable && !alreadyCached && isDownloadable(fileUrl)) );
            }

            if (cancelDownloadItem != null) {
                // Here a queued download also shows the cancel item, unlike updateCacheMenuItems
                // which checks downloading only.
                cancelDownloadItem.setVisible( (isCachable && !alreadyCached && isQueuedOrDownloading(fileUrl)) );
            }

            if (deleteItem != null) {
                deleteItem.setVisible( (isCachable && audioCacheService.isCached(getCurrentFileUrl())) );
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Loads the playlist's current track, or toasts why it cannot; it returns directly
            // rather than reaching the shared return below.
            case R.id.goto_current_track:
                int resId = 0;

                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();

                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    } else {
                        resId = R.string.no_current_track;
                    }
                } else {
                    resId = R.string.error_no_playlist;
                }

                if (resId != 0) {
                    Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);

                    toast.show();
                }

                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("syvito.swahiliradio.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                break;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                break;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);

                    intent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);

                    startService(intent);
                }

                break;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);

                    intent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());

                    startService(intent);
                }

                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                break;

            // Builds "title (details) uri" and wraps it in the listening_to string. For example
            // artist "Ann", album "Live" and a parsed date give "Ep (Ann, Live, date) uri"; album
            // and date give "Ep (Live, date) uri". With a playlist but no item, the text becomes
            // empty; with no playlist, the screen title is used.
            case R.id.share:
                String showShareText = "";

                String podcastText = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);

                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;

                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasPubDate = ((pubDate != null) && (pubDate.length() > 0));

                        if (hasArtist || hasAlbum || hasPubDate) {
                            title = title + " (";

                            if (hasArtist) {
                                title += artist;

                                if (hasAlbum) {
                                    title += (", " + album);
                                }

                                if (hasPubDate) {
                                    // An unparseable date is dropped while the parentheses stay,
                                    // so a date-only item whose date fails to parse yields "Ep ()
                                    // uri".
                                    Date pubCalendar = DateParser.parse(pubDate);

                                    if (pubCalendar != null) {
                                        String pubDateString = DateUtils.formatDateTime(this, pubCalendar.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                                        title += (", " + pubDateString);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;

                                if (hasPubDate) {
                                    Date pubCalendar = DateParser.parse(pubDate);

                                    if (pubCalendar != null) {
                                        String pubDateString = DateUtils.formatDateTime(this, pubCalendar.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                                        title += (", " + pubDateString);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date pubCalendar = DateParser.parse(pubDate);

                                if (pubCalendar != null) {
                                    String pubDateString = DateUtils.formatDateTime(this, pubCalendar.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                                    title += pubDateString;
                                }
                            }

                            title += ")";
                        }

                        title += " ";
                        title += audioItem.uri;

                        showShareText = title;
                    }

                    podcastText = showShareText;
                }

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);

                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        this.getString(R.string.listening_to, podcastText));

                sendIntent.setType("text/plain");

                startActivity(sendIntent);

                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Returns without changing anything when there is no playlist or no item at the index, so a
     * bad index keeps the previous episode on screen. Otherwise it fills the views, then restores
     * the position, refreshes menus and syncs with the service.
     */
    private void loadTrack(int trackIndex) {
        String fileUrl;

        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem == null) {
            return;
        }

        currentTrackIndex = trackIndex;

        String audioTitle = audioItem.title;
        String audioDescription = audioItem.description;
        String pubDate = audioItem.pubDate;

        if ((pubDate != null) && (pubDate.length() > 0)) {
            Date pubCalendar = DateParser.parse(pubDate);
            Date nowCalendar = new Date();

            if (pubCalendar != null) {
                // Turns the publish date into a relative, abbreviated phrase at minute resolution;
                // an unparseable date keeps its raw string.
                pubDate = DateUtils.getRelativeTimeSpanString(pubCalendar.getTime(),
                        nowCalendar.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
        } else {
            pubDate = "";
        }

        TextView titleText = findViewById(R.id.title_text);

        if (titleText != null) {
            titleText.setText(audioTitle);
        }

        TextView trackText = findViewById(R.id.track_text);

        if (currentTrackIndex != -1 && playlist != null) {
            int trackCount = playlist.size();
            // The track number is one-based: index 2 in a 10-item playlist passes 3 and 10 to the
            // x_of_y string.
            String trackNumber = getString(R.string.x_of_y, currentTrackIndex + 1, trackCount);

            if (trackText != null) {
                trackText.setText(trackNumber);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = findViewById(R.id.date_text);

        if (pubDate != null && pubDate.length() > 0) {
            if (dateText != null) {
                dateText.setText(pubDate);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = findViewById(
                R.id.description_text);

        if (descriptionText != null) {
            // A null description shows the no_description string; an empty one is shown as is.
            if (audioDescription == null) {
                audioDescription = getString(R.string.no_description);
            }

            descriptionText.setText(audioDescription);
        }

        String artistAlbumText = "";

        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);

        // While artistAlbumText is empty, as built here, the artist heading, line and text are all
        // hidden.
        if (artistAlbumText.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
                artistText.setText("");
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

        fileUrl = audioItem.uri;
        updateStatusFor(fileUrl);

        CacheItem.CacheState cacheState = getCacheStateFor(fileUrl);

        // Hides a progress bar left over from another track's download unless this file is still
        // downloading.
        if (cacheState != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Duration is stored in seconds but the bar works in milliseconds; for example 1800 s sets
        // max 1800000. The max is set before restoreSeekPosition because setProgress clamps to the
        // current max.
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        restoreSeekPosition(fileUrl);

        updateGotoItem();

        updateCacheMenuItems();

        syncWithService();

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast (" + AppTheme.getAppName(this, podcastId) + ")", "Show Track", audioTitle);
    }

    /**
     * Reacts to cache events for the shown file only: most branches compare the FROM_URI or FILE
     * extra with the current URL, while the loaded branch checks the cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("syvito.swahiliradio.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "syvito.swahiliradio.extra.FILENAME");

                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast10095_cache.dat")) {
                        // Ensure we load up the menu items

                        updateCacheMenuItems();
                    }
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "syvito.swahiliradio.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "syvito.swahiliradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "syvito.swahiliradio.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        hideDownloadProgress();

                        updateCacheMenuItems();

                        setStatus((CacheItem.CacheState.DOWNLOADED));

                        // On completion the cache entry gets DOWNLOADED plus the service's
                        // position when a service is bound; -1 means unbound, and then only the
                        // state is set.
                        if (audioCacheService != null && playlist != null) {
                            int progress = -1;

                            if (audioService != null) {
                                progress = audioService.getPosition();
                            }

                            if (progress != -1) {
                                audioCacheService.updateItem(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "syvito.swahiliradio.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        // Shows the deleted notice, restores the normal status 4500 ms later from
                        // the service or the cache, and refreshes the menu items then.
                        setStatusText(context.getString(R.string.status_deleted));

                        // Restore the regular status after a delay

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatus(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                setStatus(audioCacheService.getItemStatus(getCurrentFileUrl()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatus(audioCacheService.getItemStatus(getCurrentFileUrl()));
                                        }
                                    }

                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        Toast toast = Toast.makeText(Podcast10095_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);

                        toast.show();
                    }
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "syvito.swahiliradio.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        setStatus((CacheItem.CacheState.CANCELLED));

                        updateCacheMenuItems();
                    }
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "syvito.swahiliradio.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String message = intent.getStringExtra(
                                "syvito.swahiliradio.extra.ERROR_MESSAGE");

                        // A non-empty message from the broadcast is shown in the error_message
                        // string; otherwise the generic ERROR label.
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            setStatus((CacheItem.CacheState.ERROR));
                        }

                        updateCacheMenuItems();
                    }
                }
            } else if ("syvito.swahiliradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String fileUrl = intent.getStringExtra(
                        "syvito.swahiliradio.extra.FILE");

                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentFileUrl())) {
                        String status = intent.getStringExtra(
                                "syvito.swahiliradio.extra.STATUS");

                        if (status != null) {
                            // valueOf needs the exact constant name of a CacheState, and an
                            // unknown name makes it throw IllegalArgumentException.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                            setStatus(cacheState);

                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Translates playback broadcasts into UI updates for this screen: state changes, position
     * updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "syvito.swahiliradio.extra.STATE");

                int type = intent.getIntExtra(
                        "syvito.swahiliradio.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra(
                        "syvito.swahiliradio.extra.CURRENT_ITEM");

                // An event counts as not about the shown track when its player type is not 2,
                // there is no playlist or item, the playlist's current index differs from the
                // shown one, or the item differs; then the bar resets and play is shown.
                if (type != 2 ||
                        playlist == null || currentItem == null ||
                        (playlist.getCurrentIndex() != currentTrackIndex) ||
                        (!currentItem.isSameAs(playlist.getCurrentItem()))
                ) {
                    resetSeekBar();

                    updatePlayPauseButtons(false);

                    startBlink();
                } else {
                    // From here the handling mirrors syncWithService, but driven by the broadcast
                    // state rather than by polling the service.
                    AudioService.PlaybackState trackState =
                            AudioService.PlaybackState.valueOf(state);

                    updatePlayPauseButtons((trackState == AudioService.PlaybackState.Playing));

                    if (trackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();

                        String fileUrl = getCurrentFileUrl();
                        CacheItem.CacheState cacheState = getCacheState(fileUrl, CacheItem.CacheState.PLAYING);

                        setStatus(cacheState);
                    } else if (trackState == AudioService.PlaybackState.Paused) {
                        stopBlink();

                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (trackState == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentTrackIndex);

                            if (audioItem != null && audioItem.isDownloadable()) {
                                if ((audioCacheService == null) ||
                                        !audioCacheService.isCached(audioItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    } else if (trackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();

                        String fileUrl = getCurrentFileUrl();
                        CacheItem.CacheState cacheState = getCacheState(fileUrl, CacheItem.CacheState.STOPPED);

                        setStatus(cacheState);
                    }

                    // The go-to item is refreshed only on a Playing state, when the playlist's
                    // current track has just become settled.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
            } else if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
                final String fileUrl = intent.getStringExtra("syvito.swahiliradio.extra.FILE");

                // Only positions for the shown file move the bar; each one is also saved to the
                // cache so the position survives leaving the screen.
                if (isCurrentFile(fileUrl)) {
                    int seekPosition = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUrl, seekPosition);
                    }
                }
            } else if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not currently used
            } else if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)) {
                final int trackIndex = intent.getIntExtra("syvito.swahiliradio.extra.TRACK_INDEX", -1);

                // Follows the service to its new track in this playlist, such as on continuous play.
                // The same index is skipped to avoid a needless reload.
                if (trackIndex != currentTrackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound; the broadcast carries no file
                // check, so it applies to whatever is shown.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows byte progress for the shown file's download and hides the progress bar on cancel or
     * error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("syvito.swahiliradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "syvito.swahiliradio.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        long progressInBytes = intent.getLongExtra(
                                "syvito.swahiliradio.extra.PROGRESS_BYTES", 0);

                        long totalInBytes = intent.getLongExtra(
                                "syvito.swahiliradio.extra.TOTAL_BYTES", 0);

                        // With a known total, text and bar both update; toProgressValue converts
                        // byte counts to int bar values. For example 5 MB of 20 MB keeps the bar
                        // visible, 20 of 20 hides it. A total of 0 means unknown size, so only the
                        // downloaded size is shown.
                        if (totalInBytes > 0) {
                            setStatusText(TimeFormatter.formatDownloadProgress(context, progressInBytes,
                                    totalInBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int progress = TimeFormatter.toProgressValue(progressInBytes);
                            int total = TimeFormatter.toProgressValue(totalInBytes);

                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);

                                downloadProgress.setVisibility(
                                        (progress < total ? View.VISIBLE : View.GONE));
                            }
                        } else {
                            setStatusText(TimeFormatter.formatDownloadSize(context, progressInBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Keeps download and cancel visibility in step while bytes arrive.
                        updateCacheMenuItems();
                    }
                }
            } else if ("syvito.swahiliradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "syvito.swahiliradio.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        setStatus((CacheItem.CacheState.CANCELLED));

                        hideDownloadProgress();

                        updateCacheMenuItems();
                    }
                }
            } else if ("syvito.swahiliradio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "syvito.swahiliradio.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String message = intent.getStringExtra(
                                "syvito.swahiliradio.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            setStatus((CacheItem.CacheState.ERROR));
                        }

                        // The bar is hidden on error as on cancel, so a failed download leaves no
                        // stale progress.
                        hideDownloadProgress();

                        updateCacheMenuItems();
                    }
                }
            }
        }
    }
}
