/*
 * Shows one podcast episode from a shared playlist with play and pause controls, a seek bar,
 * download progress and menus for streaming, downloading, deleting and rewinding. onStart takes
 * the playlist from Podcast10098_PlaylistManager, shows the track, binds to AudioService and
 * AudioCacheService and registers three local receivers; onStop saves the cache, unbinds and
 * unregisters, so the service references are set only between those calls. The fields playlist and
 * trackIndex decide which episode is on screen, and most checks compare them with the service's
 * playlist and track index to tell whether this episode is the one playing. Playback commands go
 * to AudioService as intents, while the two connection callbacks and the receivers push service
 * state back into the views and menu items.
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

/**
 * Episode detail activity on AndromoActivity; the small overrides near the top answer that base
 * class's questions about title, toolbar, parent screens and detail status, and the rest wires the
 * player controls to the two services.
 */
public class Podcast10098_Episode extends AndromoActivity {

    /**
     * Analytics source index; -1 means not yet looked up, and onCreate then resolves it with
     * AppTheme.getActivityIndex so showTrack can build its "Podcast (name)" event category.
     */
    int sourceId = -1;
    /**
     * Index into playlist of the episode on screen, -1 while none is shown. Only showTrack changes
     * it, after checking that the item exists; it is saved as "Track" in onSaveInstanceState and
     * read back in onCreate. Most state checks compare it with playlist.getCurrentIndex() or
     * audioService.trackIndex.
     */
    private int trackIndex = -1;
    /**
     * Read only by onCreateOptionsMenu: while false the share item is removed from the inflated
     * menu, and when true it is forced onto the toolbar with an icon.
     */
    private boolean shareEnabled = false;

    /**
     * Playlist this screen browses. onStart and onNewIntent take it from
     * Podcast10098_PlaylistManager, and the audio connection may swap it for the service's own
     * instance when both match, so changes the service makes to that playlist are seen here. While
     * it is null, playback, menus and track display do nothing.
     */
    private Playlist playlist;

    /**
     * True only between an onServiceConnected that got a non-null service and either
     * onServiceDisconnected or onStop.
     */
    private boolean serviceConnected;
    /**
     * Bound player service; null before binding, after a disconnect and after onStop.
     */
    private AudioService audioService;
    /**
     * Set when bindService is called for the player so onStart does not bind twice while the
     * connection is still pending; cleared only in onStop.
     */
    private boolean audioBindRequested;
    /**
     * Obtained in onCreate; the three receivers are registered on it in onStart and removed in
     * onStop, so they fire only while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Receivers are created and registered in onStart only while the field is null and are set
     * back to null after unregistering in onStop, which keeps registration to one per start.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Mirrors serviceConnected for the cache service; the connection callback sets it even when
     * the service reference comes back null, and disconnect and onStop clear it.
     */
    private boolean cacheBound;
    /**
     * Prevents a second start and bind of the cache service from onStart while a bind is pending;
     * cleared only in onStop.
     */
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Decides how the play button handles an uncached downloadable item: STREAM streams it, any
     * other value downloads it first. Replaced on each onStart from
     * PodcastPreferences.getPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Main-thread handler created with the activity; used only to restore the status line a few
     * seconds after a delete broadcast.
     */
    private final Handler handler = new Handler();

    // Menu items
    private MenuItem gotoCurrentItem;
    /**
     * Options menu items cached by onCreateOptionsMenu; they stay null until the menu is inflated,
     * which is why updateMenuItems and onPrepareOptionsMenu test each for null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * View references looked up lazily by the helpers that use them. onStop nulls statusView and
     * seekBar so the next use finds them again.
     */
    private ProgressBar downloadProgress;
    private TextView statusView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped by the blink timer on each tick so the current time alternates between shown and
     * hidden while paused.
     */
    private boolean titleVisible;

    /**
     * Cached by onCreate and showPlayButton; after showPlayButton runs, one of the two buttons is
     * visible and the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the two buttons; showPlayButton swaps its click listener so a tap anywhere
     * on it plays or pauses to match the visible button.
     */
    private View buttonsView;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen exists for the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Gates the download entries in the context menu and all three cache items in
     * onPrepareOptionsMenu; it is private and never reassigned here, so those entries depend only
     * on cache state.
     */
    private static boolean cacheEnabled = true;

    /**
     * Colour that applyTint puts on icons and texts; the initial value holds until applyTint(-1)
     * in onCreate resolves the toolbar theme colour, and onToolbarSwatchReady may replace it
     * again.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Last swatch background colour passed to onToolbarSwatchReady, painted on the controls and
     * the episode header.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title and the toolbar title set in onCreate come from the same string
        // resource.
        return getString(R.string.Podcast10098_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish() runs before super.onBackPressed(), so the activity is already finishing when
        // the base handler runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles taps on the play button and, while the play button is visible, on the buttons
     * container.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Uses the mode read from preferences in the last onStart, so for an uncached
            // downloadable episode a tap either streams or downloads.
            playWithMode(playerType);
            // Send analytics event
            String listTitle = Podcast10098_Episode.this.getActivityTitleForAnalytics();
            // Logs a fixed event on every tap, whether or not playWithMode started anything.
            Analytics.logEvent("Podcast Episode", "Play", "Podcast10098");
        }
    }

    /**
     * Kept as fields so showPlayButton can assign the same instances to the buttons container as
     * the playback state changes.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Once the bind completes, reconciles this screen's playlist with the one the player service
     * holds, then refreshes the seek bar, the menu and the paused blink.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; if it yields null the callback stops
            // here and serviceConnected stays false, so a later startAudioService binds again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) return;

            serviceConnected = true;
            // Called before the playlist checks below, so it compares this screen with the
            // service's playlist as it was at connect time.
            updateSeekBar();

            if (playlist != null) {
                // Activity has its own playlist--make the service use it
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases follow: a missing or empty service playlist is replaced with this
                // one; a matching one replaces this screen's instance; a different one is replaced
                // only when its state is none of Preparing, Playing or Paused, so other playback
                // is left running.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The value 2 is the same player type this activity sends in PLAYER_TYPE
                    // extras and expects back in STATE_CHANGED broadcasts.
                    audioService.playerType = 2;
                }
                else if (playlist.matches(servicePlaylist)) {
                    // Same playlist, use service playlist
                    playlist = servicePlaylist;
                }
                else {
                    // Different playlists
                    if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
                        || servicePlaylist.playbackState == AudioService.PlaybackState.Playing
                        || servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                        // Do nothing--service playlist in use
                    }
                    else {
                        // Service playlist not in use--make the service use this playlist
                        audioService.setPlaylist(playlist);
                        // Taking over an idle service playlist does not start playback; it only
                        // points the service at this screen's episodes.
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the options menu now that the service is known, so onPrepareOptionsMenu
                // can decide on the go-to-current item.
                supportInvalidateOptionsMenu();

                // Update blinking if track is paused and is current track
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.playbackState == AudioService.PlaybackState.Paused) {

                    // When the service is paused on this episode the time resumes blinking after a
                    // rotation or return; both the playlist index and the file must match before
                    // blinking starts.
                    AudioItem currentTrack = playlist.getCurrentItem();
                    if (currentTrack != null) {
                        boolean sameFile = currentTrack.isSameAs(audioService.getCurrentItem());
                        if (sameFile) {
                            startBlinking();
                        }
                    }
                }
            }
            else {
                // Activity has no playlist of its own -- see if the service is already using
                // its own playlist, and if so, use it and display the last played track
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist only when
                // it has items, the service has player type 2, and the playlist was created by
                // this activity, matched by full class name or by the owner name appearing in it;
                // the service's current track is then shown.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String thisClassName = Podcast10098_Episode.this.getClass().getName();
                        if (thisClassName.equals(servicePlaylist.ownerClassName) || thisClassName.contains(servicePlaylist.ownerName)) {
                            // Service is playing a playlist created by this activity, so use the same playlist
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only clears the reference and flag; audioBindRequested stays true, so onStart will
            // not rebind until onStop resets it.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service is bound, loads its cache files, refreshes the status for the episode
     * on screen, restores the saved seek position when the player is not on this episode, and
     * updates the menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // Selects the shared cache file, then merges this podcast's file into it; onStart
                // repeats the same pair when the service is already bound.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast10098_cache.dat");

                if (playlist != null) {
                    // Show info about current item
                    AudioItem item = playlist.getItem(trackIndex);
                    // Status and position depend on the episode at trackIndex; when nothing is
                    // shown yet, only the menu update below runs.
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // Restore the saved seek position
                        boolean restoreSavedPosition = false;

                        // The saved position is restored unless the player is on this exact
                        // episode. For example, if the service plays track 4 of the same playlist
                        // and this screen shows track 2, the cache position for track 2 is loaded;
                        // if it shows track 4, the live position from updateSeekBar is kept.
                        if (audioService == null) {
                            restoreSavedPosition = true;
                        }
                        else if (playlist.matches(audioService.getPlaylist()) == false ||
                                 audioService.trackIndex != trackIndex){

                            restoreSavedPosition = true;
                        }

                        if (restoreSavedPosition) {
                            restoreSeekPosition(item.uri);
                        }
                    }

                    // Show appropriate menu items
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the reference only; cacheBindRequested stays set, so onStart does not rebind
            // until onStop resets it.
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick toggles the current time view and titleVisible; startBlinking and stopBlinking
     * drive the timer, and a stop makes the view visible so it does not stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // ---------------------------------------------------------------------------------------------
    // Helper methods
    // ---------------------------------------------------------------------------------------------

    private String getCurrentFileUrl() {
        // Returns the uri of the episode on screen, or an empty string instead of null when there
        // is no playlist or getItem yields nothing.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    private SeekBar getSeekBar() {
        // Looks the view up once; onStop clears the field so it is found again after a restart.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private CacheItem.CacheState getCacheStatus(String fileUrl) {
        // NONE stands in for the status while the cache service is not bound.
        if (cacheService != null) {
            return cacheService.getItemStatus(fileUrl);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Reads the seek bar's progress, which this screen keeps in milliseconds, or 0 without a seek
     * bar; playWithMode sends it as SEEK_TO and saves it as the item's progress.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Writes free text to the status line, replacing any cache label shown there.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY clear the line; every other state shows the label that
            // CacheItem.CacheState.getLabel returns.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusView.setText("");
            }
            else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Only hides the bar; the downloader PROGRESS receiver shows it again.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * -1 requests the theme colour: onCreate passes it before any toolbar swatch exists, and
     * onToolbarSwatchReady passes the swatch title colour. If the toolbar theme attribute resolves
     * to 0, the previous tintColor is kept.
     */
    private void applyTint(int tintColor) {
        if (tintColor == -1) {
            // Get theme tint color in case toolbar is hidden
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int topBackgroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.tintColor = topBackgroundColor;
            }
        }
        else {
            this.tintColor = tintColor;
        }

        // The same colour goes on the play and pause icons and on each text in the control area,
        // so they stay readable on the swatch background.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.tintColor);
        }
        TextView cacheStatus = (TextView)findViewById(R.id.status_text);
        if (cacheStatus != null) {
            cacheStatus.setTextColor(this.tintColor);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.tintColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.tintColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.tintColor);
        }
    }

    /**
     * startService keeps the service running beyond this binding; binding happens only when not
     * already connected, and otherwise updateSeekBar runs at once because no connection callback
     * will fire to do it.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Paired with PlayClickListener; showPlayButton decides which of the two the container uses.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Prefers the cache service's stored status and falls back to the given state only when that
     * status is NONE or the service is unbound. For example, a file in state DOWNLOADED stays
     * DOWNLOADED when playback starts, while a file with no cache entry shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState state) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getItemStatus(fileUrl);
        }
        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = state;
        }
        return cacheState;
    }

    /**
     * True only for a non-empty url equal to the uri of the episode on screen; used to match
     * broadcasts and the service's current item to this screen.
     */
    private boolean isCurrentFile(String fileUrl) {
        if (fileUrl != null && fileUrl.length() > 0) {
            String currentFileUrl = getCurrentFileUrl();
            if (fileUrl.equals(currentFileUrl)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares with the playlist's own current index without asking the service.
     */
    private boolean isCurrentTrack() {
        boolean isCurrentTrack = false;
        if (playlist != null) {
            isCurrentTrack = (playlist.getCurrentIndex() == trackIndex);
        }
        return isCurrentTrack;
    }

    /**
     * True when the player is bound and holds a playlist matching this one, whichever track it is
     * on.
     */
    private boolean isPlaylistCurrent() {
        boolean isPlaylistCurrent = false;

        if (audioService != null && playlist != null) {
            isPlaylistCurrent = playlist.matches(audioService.getPlaylist());
        }
        return isPlaylistCurrent;
    }

    /**
     * Stricter than isPlaylistCurrent: the service's track index must also equal the one on
     * screen. Pause and several menu choices use it to act only on this episode.
     */
    private boolean isPlayingCurrent() {
        boolean isPlayingCurrent = false;
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
            if (audioService.trackIndex == trackIndex) {
                isPlayingCurrent = true;
            }
        }
        return isPlayingCurrent;
    }

    /**
     * A file can be downloaded when the cache service is bound and its state is none of QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING; without a cache service it reports false so no download
     * is offered.
     */
    private boolean isDownloadable(String fileUrl) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = cacheService.getItemStatus(fileUrl);
        if (cacheState == CacheItem.CacheState.QUEUED ||
            cacheState == CacheItem.CacheState.DOWNLOADING ||
            cacheState == CacheItem.CacheState.DOWNLOADED ||
            cacheState == CacheItem.CacheState.PLAYING) {

            return false;
        }

        return true;
    }

    /**
     * Only DOWNLOADING counts; queued files are covered by isQueuedOrDownloading.
     */
    private boolean isDownloading(String fileUrl) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = cacheService.getItemStatus(fileUrl);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fileUrl) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = cacheService.getItemStatus(fileUrl);
        return (cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    // ---------------------------------------------------------------------------------------------
    // File actions
    // ---------------------------------------------------------------------------------------------

    private void playWithMode(PlayerType mode) {
        // Chooses how to play the episode on screen, trying in order: a local or asset file,
        // giving up on live or non-downloadable items, a cached file, streaming when mode is
        // STREAM, and otherwise downloading first. Each branch that plays sends the same PLAY
        // intent with the track index, player type 2 and the seek bar position.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service is handed this playlist with autoplay on before the item is examined, so
        // even the branches below that return without playing leave the service pointing at this
        // screen's playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        // Local and asset items need no cache; the status shows PLAYING before the service
        // confirms, and a later STATE_CHANGED broadcast replaces it.
        if (item.isLocal() || item.isAsset()) {
            // Play the item directly
            Intent intent = new Intent("syvito.swahiliradio.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("syvito.swahiliradio.extra.SEEK_TO", seekPosition);
            // Saving the start position in the cache lets restoreSeekPosition show it again if the
            // screen is rebuilt before playback reports positions.
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekPosition);
            }
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        // Live streams and items that are not downloadable get no playback from this method beyond
        // the service playlist change above.
        if (item.isLiveStream() || !item.isDownloadable()) {
            return;
        }

        // Each branch from here on needs the cache service; without it the user sees an error
        // toast instead of a stream or download.
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A cached file is played from storage whatever the mode.
        if (cacheService.isCached(item.uri)) {
            // Play the cached file
            Intent intent = new Intent("syvito.swahiliradio.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("syvito.swahiliradio.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(item.uri, seekPosition);
            // The status shows STREAMING when the service is already streaming this same file,
            // otherwise PLAYING.
            boolean isStreaming = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming();
            showCacheStatus(isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        // In stream mode the file plays over the network; the status shows PLAYING only when the
        // service is already playing this file from cache.
        if (mode == PlayerType.STREAM) {
            // Stream the file
            Intent intent = new Intent("syvito.swahiliradio.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("syvito.swahiliradio.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(item.uri, seekPosition);
            boolean isPlayingFile = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingFromCache();
            showCacheStatus(isPlayingFile ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAudioService(intent);
            return;
        }

        // Download mode acts only for a file not already queued, downloading, downloaded or
        // playing; downloadFile gets true here while the menu's plain download passes false. The
        // seek position is saved first so later playback can resume there.
        if (isDownloadable(item.uri)) {
            // Download the file and play it when done
            String fileUrl = item.uri;
            if (fileUrl != null && fileUrl.length() > 0) {
                // NetworkPolicy.isCacheAllowed gates storing files; when it refuses, the toast
                // names storage, and a failed downloadFile call gets its own toast.
                if (NetworkPolicy.isCacheAllowed()) {
                    cacheService.setProgress(item.uri, getSeekPosition());
                    if (!cacheService.downloadFile(fileUrl, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Acts only when this episode is the one the service is on: it marks the cache entry PAUSED,
     * then sends a PAUSE intent rather than calling the service directly.
     */
    private void pausePlayback() {
        boolean isPlayingCurrent = isPlayingCurrent();
        if (audioService != null && playlist != null && isPlayingCurrent) {
            if (cacheService != null) {
                cacheService.setItemStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("syvito.swahiliradio.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // UI state handlers
    // ---------------------------------------------------------------------------------------------

    private void showTrack(int trackIndex) {
        // Displays the episode at the given index and makes it this screen's episode; a null
        // playlist or an index for which getItem yields null leaves everything unchanged.
        if (playlist == null) return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        // trackIndex is updated before the views and helpers below run, since getCurrentFileUrl,
        // restoreSeekPosition and the menu updates all read it.
        this.trackIndex = trackIndex;

        String name = item.title;
        String description = item.description;
        String date = "";
        if (item.pubDate != null && item.pubDate.length() > 0) {
            // A parsable pubDate becomes a relative span with minute resolution and abbreviated
            // units; one DateParser cannot parse is shown as its raw text.
            Date trackDate = DateParser.parse(item.pubDate);
            Date now = new Date();
            if (trackDate != null) {
                date = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                              (DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
            }
            else {
                date = item.pubDate;
            }
        }

        // Title
        TextView titleView = (TextView)findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(name);
        }

        // Track
        TextView trackView = (TextView)findViewById(R.id.track_text);
        // Shows a one-based position: trackIndex 2 in a playlist of 5 gives the x_of_y string with
        // 3 and 5.
        if (this.trackIndex != -1 && playlist != null) {
            String trackDisplay = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(trackDisplay);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }

        // Date
        TextView dateView = (TextView)findViewById(R.id.date_text);
        // The date row is hidden when no date text was produced.
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }

        // Description
        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description falls back to the no_description string; an empty one is shown as
            // empty.
            descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        }

        String artist = "";

        TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Status comes from the cache entry for this uri, and the download bar stays visible only
        // while that entry is DOWNLOADING.
        updateCacheStatus(item.uri);

        // Hide download progress if necessary
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // item.duration is in seconds while the seek bar works in milliseconds: a duration of 1800
        // sets the max to 1800000. setMax runs before the saved position is restored below, since
        // SeekBar clamps progress to its max; items with no positive duration keep the previous
        // max until updateSeekBar reads the service's duration.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Restore the saved seek position
        restoreSeekPosition(item.uri);

        // Menus and playback controls are refreshed last, once trackIndex and the seek bar reflect
        // the new episode; syncPlaybackState does nothing while the player is unbound.
        updateGotoMenuItem();
        updateMenuItems();
        syncPlaybackState();

        // Send analytics event
        String listTitle = this.getActivityTitleForAnalytics();
        // The category includes the app name for sourceId, and the label is the episode title.
        Analytics.logEvent("Podcast (" + AppTheme.getAppName(this, sourceId) + ")", "Show Track", name);
    }

    /**
     * showPause true shows the pause button and makes the container pause on tap; false shows play
     * and makes the container play.
     */
    private void showPlayButton(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            ((View)buttonsView).setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the view lazily; until the layout has it, the text is dropped.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Puts the seek bar and elapsed time back to zero; used when playback stops or another episode
     * takes over the player.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Only positive saved positions are applied, so a file with no saved progress keeps whatever
     * the seek bar already showed.
     */
    private void restoreSeekPosition(String fileUrl) {
        if (cacheService != null) {
            int seekPosition = cacheService.getProgress(fileUrl);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);

                setCurrentTime(TimeFormatter.format(seekPosition));
            }
        }
    }

    /**
     * Refetches the seek bar each call instead of using the cached field, fills it from the live
     * player when this episode is playing and from the cache's saved progress otherwise, then
     * installs the touch listener and picks play or pause.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isPlaylistCurrent = false;
        boolean isCurrentTrack = false;

        if (playlist != null && playlist.matches(audioService.getPlaylist())) {
            isPlaylistCurrent = true;
        }
        if (isPlaylistCurrent && audioService.trackIndex == trackIndex) {
            isCurrentTrack = true;
        }

        // Live values are used only when the service has a track and it is this episode; duration
        // and position come from the service in the same units, and a position of 0 or less shows
        // 0:00.
        if (audioService.hasTrack() && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying()) {
                // While playing, progressUpdater is posted on the seek bar to refresh the position
                // one second later, and it reposts itself while playback continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            // Use cache status to set position
            AudioItem currentItem = null;
            if (playlist != null) {
                currentItem = playlist.getItem(trackIndex);
            }
            // Otherwise the saved cache progress of the episode on screen is shown; without a
            // cache service or an item the bar is zeroed but the time text is left as it was.
            if (cacheService != null && currentItem != null) {
                int position = cacheService.getProgress(currentItem.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }

        // A new listener replaces the previous one each time updateSeekBar runs.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Only user drags act: on the playing episode they seek the player, on any other
                // episode they only move the time and save the position, which playWithMode later
                // sends as SEEK_TO.
                if (fromTouch && audioService != null) {
                    boolean isPlaylistCurrent = false;
                    boolean isCurrentTrack = false;

                    if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                        isPlaylistCurrent = true;
                    }
                    if (isPlaylistCurrent && audioService.trackIndex == trackIndex) {
                        isCurrentTrack = true;
                    }

                    if (isCurrentTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause is shown only when the service is playing and on this episode.
        showPlayButton(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Polls the service once a second while it plays. When paused it updates once and stops
     * rescheduling, and it also stops once onStop has cleared the seek bar or the service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                (audioService.isPlaying() || audioService.isPaused())) {

                boolean isPlaylistCurrent = false;
                boolean isCurrentTrack = false;

                if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                    isPlaylistCurrent = true;
                }
                if (isPlaylistCurrent && audioService.trackIndex == trackIndex) {
                    isCurrentTrack = true;
                }

                // Position refreshes only for this episode, but rescheduling below depends only on
                // whether the service is playing.
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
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
     * Leaves the status line untouched while the cache service is unbound.
     */
    private void updateCacheStatus(String fileUrl) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getItemStatus(fileUrl);
            showCacheStatus(state);
        }
    }

    /**
     * Shows go-to-current only when the player is bound, an episode is on screen, the player uses
     * this playlist and the playlist's current index is a different episode; the menu is rebuilt
     * only when the visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible = false;
            if (audioService != null && trackIndex != -1 && isPlaylistCurrent() && !isCurrentTrack()) {
                shouldBeVisible = true;
            }
            if (isVisible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Brings the download, cancel and delete items in line with the cache state of the episode on
     * screen and rebuilds the menu once if any of them changed.
     */
    private void updateMenuItems() {
        boolean needToInvalidate = false;

        if (cacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);
            // Items that are missing, not on-demand or already cached count as streamable, and
            // streamable items never show download or cancel here.
            boolean isStreamable = (item == null || item.isDownloadable() == false || cacheService.isCached(fileUrl));

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                // Download needs a non-streamable file that isDownloadable accepts, cancel needs
                // an active download, and delete depends on cache presence alone. For example, an
                // episode mid-download shows cancel but not download, since isDownloadable rejects
                // DOWNLOADING.
                boolean shouldBeVisible = (isStreamable == false && isDownloadable(fileUrl) == true);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    needToInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = (isStreamable == false && isDownloading(fileUrl) == true);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    needToInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = (cacheService.isCached(getCurrentFileUrl()) == true);
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    needToInvalidate = true;
                }
            }
        }
        else {
            // Without a cache service or a playlist all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible() == true) {
                downloadItem.setVisible(false);
                needToInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible() == true) {
                cancelDownloadItem.setVisible(false);
                needToInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible() == true) {
                deleteItem.setVisible(false);
                needToInvalidate = true;
            }
        }

        if (needToInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void syncPlaybackState() {
        // Applies the player's current state to this screen, as the STATE_CHANGED receiver does,
        // but reads it straight from the service; showTrack calls it last.
        if (audioService == null) {
            return;
        }

        showPlayButton(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getPlaybackState();
        // Playing refreshes the seek bar, stops blinking and shows the cache state or PLAYING;
        // Paused blinks; Stopped zeroes the seek bar; Preparing may show a buffering message.
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();

            stopBlinking();

            showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();

            showCacheStatus(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();

            showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            // Buffering is shown only for downloadable episodes not yet in the cache, since cached
            // files load from storage.
            if (playlist != null) {
                // Show status message if there is no cached file for an on-demand item
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable()) {
                    boolean isCached = (cacheService != null && cacheService.isCached(item.uri));
                    if (!isCached) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Starts the timer without checking currentTimeView; its runnable skips ticks while the view
     * is not yet known.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only when currentTimeView is known, and the view is then made visible
     * in case a tick left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds an item only when no item with that id exists, so repeated calls for one id leave a
     * single entry.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int title) {
        MenuItem menuItem = contextMenu.findItem(id);
        if (menuItem == null) {
            contextMenu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Handles the numeric ids added by onCreateContextMenu, so the two methods must use the
        // same ids. Only 15, 14, and 11 with a found item break out of the switch to log the play
        // event; the other cases return directly.
        Intent intent;
        // Handle item selection
        switch (menuItem.getItemId()) {
            case 15:
                // 15 plays in the preferred mode, while 14 always streams.
                playWithMode(playerType);
                break;

            case 14:
                playWithMode(PlayerType.STREAM);
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Each download-and-play request gets a fresh request code, so its pending
                        // intent is kept apart from earlier ones.
                        int requestCode = RequestCodes.next();
                        // The pending intent goes to the cache service with the download, either
                        // directly or as the AUTOPLAY_INTENT extra when the service is not bound.
                        PendingIntent playIntent = Podcast10098.buildPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFileUrl(), false, true, playIntent);
                        }
                        else {
                            // Without a bound cache service the same request goes as a DOWNLOAD
                            // intent, which also starts that service.
                            intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
                            intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            case 16:
                // 16 pauses only when this episode is the one playing.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // 17 sends STOP whenever the player uses this playlist, even when it is on another
                // episode.
                if (isPlaylistCurrent()) {
                    intent = new Intent("syvito.swahiliradio.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                if (isPlaylistCurrent()) {
                    // isPlaylistCurrent is true only with a bound service, so audioService is set
                    // here. The saved progress reset goes to the playlist's current item, which
                    // can differ from the episode on screen.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // The visible seek bar is zeroed only when this episode is the one playing.
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 12:
                if (cacheService != null) {
                    // 12 downloads without playing; the false argument matches the AUTOPLAY false
                    // extra of the fallback intent.
                    cacheService.downloadFile(getCurrentFileUrl(), false);
                }
                else {
                    intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case 19:
                if (cacheService != null) {
                    // 19 deletes the cached file; the DELETED broadcast then updates status and
                    // menu.
                    cacheService.deleteFile(getCurrentFileUrl());
                }
                else {
                    intent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            case 13:
                if (cacheService != null) {
                    // 13 cancels only through a bound cache service; there is no intent fallback.
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Send analytics event
        String listTitle = this.getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast10098");

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Podcast10098_activity_title);

        // Inflate and configure controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates the controls layout into the stub; if no view comes back the stub is hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With -1 as inflated id, the inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Long-press on play, pause or the container opens the context menu built in
            // onCreateContextMenu.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        if (sourceId == -1) {
            sourceId = AppTheme.getActivityIndex(this, "syvito.swahiliradio.Podcast10098");
        }

        // Only trackIndex is restored here; playlist is still null on a fresh instance, so the
        // restored episode is displayed by onStart, which calls showTrack for any trackIndex other
        // than -1.
        if (savedInstanceState != null) {
            // Restore saved state
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // There is a playlist but the track index has not been set--get it from the intent
            Intent intent = this.getIntent();
            if (intent != null) {
                int trackIndexExtra = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast10098_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndexExtra);
            }
        }

        // Loads an ad into contentAdLayout at creation; onDelayedAdLoad asks again later.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set proper volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tints from the theme first; the toolbar swatch may replace the colour later.
        applyTint(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, v, menuInfo);
        if (contextMenu == null) {
            return;
        }

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // Entries are added only when both the cache service and the playlist exist; otherwise the
        // menu has just its header.
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Same streamable test as updateMenuItems: missing, non-downloadable or cached files
            // get play, pause and stop entries, others get download, cancel and stream entries.
            boolean isStreamable = (item == null || item.isDownloadable() == false || cacheService.isCached(getCurrentFileUrl()));

            if (isStreamable) {
                if (audioService == null) {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // With the player bound, play appears unless this episode is playing, pause
                    // only while it plays, and stop while it plays or is paused.
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            else {
                // Download entries appear only when caching is enabled and the file is not queued,
                // downloading, downloaded or playing; cancel appears while it is queued or
                // downloading.
                if (cacheEnabled && isDownloadable(getCurrentFileUrl()) == true) {
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl()) == true) {
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }

                String fileUrl = getCurrentFileUrl();
                // Stream is offered when the cache state is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED, so for example a QUEUED or CANCELLED file can
                // still be streamed.
                boolean shouldStream = false;
                if (cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getItemStatus(fileUrl);
                    if (cacheState != CacheItem.CacheState.STREAMING &&
                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                        cacheState != CacheItem.CacheState.PLAYING &&
                        cacheState != CacheItem.CacheState.PAUSED) {

                        shouldStream = true;
                    }
                }
                if (shouldStream) {
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears when the seek bar is past zero, whether or not this episode is
            // playing.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered from cache status alone, for both streamable and non-streamable
            // items, as in the options menu.
            if (cacheService.isCached(getCurrentFileUrl())) {
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater menuInflater = getMenuInflater();
        // The items are captured after inflation so later updates can toggle them without a menu
        // reference.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When enabled, share is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (shareEnabled) {
            // Show the share item as an action with its icon
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove the share item
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Request an ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this screen for a new episode: takes the manager's playlist when it has one and shows
     * TRACK_INDEX when present; without the extra the current episode stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist activityPlaylist = Podcast10098_PlaylistManager.getCurrentPlaylist();
            if (activityPlaylist != null) {
                playlist = activityPlaylist;
            }

            int trackIndexExtra = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndexExtra != -1) {
                showTrack(trackIndexExtra);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        // Handle item selection
        switch (menuItem.getItemId()) {
            // Builds a text share: the episode title with a bracketed artist, album and formatted
            // date where present, then a space and the uri. With artist and date only it reads
            // title (artist, date); a date DateParser cannot parse is left out.
            case R.id.share:
                String message = "";

                String title= getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String name = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.pubDate;
                        boolean hasArtist = false;
                        if (artist != null && artist.length() > 0) {
                            hasArtist = true;
                        }
                        boolean hasAlbum = false;
                        if (album != null && album.length() > 0) {
                            hasAlbum = true;
                        }
                        boolean hasDate = false;
                        if (date != null && date.length() > 0) {
                            hasDate = true;
                        }
                        if (hasArtist || hasAlbum || hasDate) {
                            name += " (";
                            if (hasArtist) {
                                name += artist;
                                if (hasAlbum) {
                                    name += ", " + album;
                                }
                                if (hasDate) {
                                    Date dateTime = DateParser.parse(date);
                                    if (dateTime != null) {
                                        name += ", " + DateUtils.formatDateTime(this, dateTime.getTime(),
                                            (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                name += album;
                                if (hasDate) {
                                    Date dateTime = DateParser.parse(date);
                                    if (dateTime != null) {
                                        name += ", " + DateUtils.formatDateTime(this, dateTime.getTime(),
                                            (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date dateTime = DateParser.parse(date);
                                if (dateTime != null) {
                                    name += DateUtils.formatDateTime(this, dateTime.getTime(),
                                        (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            name += ")";
                        }

                        message = name + " " + audioItem.uri;
                    }
                    // With a playlist, the composed message replaces the activity title as the
                    // listening_to argument.
                    title = message;
                }

                message = getString(R.string.listening_to, title);
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                // The break leads to startActivity after the switch, as preferences does; the
                // other handled cases return directly.
                break;

            case R.id.download:
                if (cacheService != null) {
                    // Same as the context menu's plain download: no autoplay, with an intent
                    // fallback when the cache is unbound.
                    cacheService.downloadFile(getCurrentFileUrl(), false);
                }
                else {
                    intent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFileUrl());
                }
                else {
                    intent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("syvito.swahiliradio.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case R.id.stop:
                // Stop goes to the service whenever it uses this playlist.
                boolean isPlaylistCurrent = isPlaylistCurrent();
                if (isPlaylistCurrent) {
                    intent = new Intent("syvito.swahiliradio.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                isPlaylistCurrent = isPlaylistCurrent();
                if (isPlaylistCurrent) {
                    // Seeks the service to zero and zeroes the saved progress of the playlist's
                    // current item; the visible bar is zeroed only when this episode is playing.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps the screen to the playlist's current episode; -1 means the playlist
                    // has no current track, and a toast says so.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(menuItem);
        }

        // Reached only from share and preferences.
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current shows when the player uses this playlist and its current index is set and
        // differs from the one on screen; with current index 3 and episode 1 shown it is visible,
        // with both 1 it is hidden.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistCurrent = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlaylistCurrent && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Same rules as updateMenuItems, except that cacheEnabled must hold and cancel shows for
        // queued as well as downloading files.
        if (cacheEnabled && cacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isStreamable = (item == null || item.isDownloadable() == false || cacheService.isCached(fileUrl));

            if (downloadItem != null) {
                downloadItem.setVisible(isStreamable == false && isDownloadable(fileUrl) == true);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isStreamable == false && isQueuedOrDownloading(fileUrl) == true);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCached(getCurrentFileUrl()) == true);
            }
        }
        else {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The index saved here is read back in onCreate; the playlist itself is not saved and is
        // fetched again in onStart.
        super.onSaveInstanceState(savedInstanceState);

        // Save the current track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Initialize playlist
        if (playlist == null) {
            // Fetched only while the field is null; onNewIntent is the other place that replaces
            // it.
            playlist = Podcast10098_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known index is redrawn on each start; otherwise the TRACK_INDEX extra decides, and
            // without it nothing is shown.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int trackIndexExtra = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndexExtra != -1) {
                        showTrack(trackIndexExtra);
                    }
                }
            }
        }

        // Initialize the player type
        playerType = PodcastPreferences.getPlayMode(this);

        // Connect to the audio service
        if (!serviceConnected && !audioBindRequested) {
            // The player service is bound here but not started; startAudioService starts it when
            // playback is requested. The START intent carries player type 2 like the play intents.
            audioBindRequested = true;
            Intent intent = new Intent("syvito.swahiliradio.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the cache service
        if (!cacheBound && !cacheBindRequested) {
            // The cache service is both started and bound, with BIND_IMPORTANT asking the system
            // to rank it with this client.
            cacheBindRequested = true;
            Intent intent = new Intent("syvito.swahiliradio.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            // When the cache is still bound, the cache files are reloaded just as the connection
            // callback does on first bind.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast10098_cache.dat");
        }

        // Create and initialize the audio receiver
        if (audioReceiver == null) {
            // Receiver for player broadcasts: state, now-playing text, position, track changes and
            // errors.
            IntentFilter intentFilter = new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("syvito.swahiliradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Register audio receiver
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Create and initialize the file downloader receiver
        if (fileDownloaderReceiver == null) {
            // Receiver for downloader progress, cancellation and errors.
            IntentFilter intentFilter = new IntentFilter("syvito.swahiliradio.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("syvito.swahiliradio.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("syvito.swahiliradio.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("syvito.swahiliradio.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                // Register file downloader receiver
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // Create and initialize the audio cache receiver
        if (cacheReceiver == null) {
            // Receiver for cache results such as downloads, status changes, deletions, cancels and
            // errors.
            IntentFilter intentFilter = new IntentFilter("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.DELETED");
            intentFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("syvito.swahiliradio.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                // Register audio cache receiver
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Update seek bar and time
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Saves the cache, then undoes what onStart set up: both bindings with their flags and all
        // three receivers.
        super.onStop();

        // Request save cache
        AudioCacheService.requestSaveCache(this, cacheService);

        // Disconnect from the audio service
        if (serviceConnected) {
            // Resetting audioBindRequested together with serviceConnected lets the next onStart
            // bind again.
            unbindService(audioConnection);
            serviceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Disconnect from the cache service
        if (cacheBound) {
            // The same reset for the cache binding, so the next onStart starts and binds it again.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister the receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so these views are looked up again after the restart.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 means no swatch colour: controls and header keep their background, but the title
        // colour is still passed on as tint.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeView = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeView != null) {
                episodeView.setBackgroundColor(toolbarColor);
            }
        }

        // A titleColor of -1 makes applyTint fall back to the theme colour.
        applyTint(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    // ---------------------------------------------------------------------------------------------
    // Service receivers
    // ---------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Each action is handled only for the episode on screen, matched by the FROM_URI extra or
         * FILE for status changes, and refreshes the status text and menu items.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED reacts only to the two cache files this screen loads.
            if ("syvito.swahiliradio.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("syvito.swahiliradio.extra.FILENAME");
                if (cacheFileName != null &&
                    (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast10098_cache.dat"))) {

                    updateMenuItems();
                }
                return;
            }

            if ("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        updateMenuItems();
                    }
                }
                return;
            }

            // A finished or already cached download hides the bar, shows DOWNLOADED, and stores
            // that state in the cache with the player's position, or the state alone when the
            // player is unbound and the position stays -1.
            if ("syvito.swahiliradio.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "syvito.swahiliradio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                        if (cacheService != null && playlist != null) {
                            int currentPosition = -1;
                            if (audioService != null) {
                                currentPosition = audioService.getPosition();
                            }
                            if (currentPosition != -1) {
                                cacheService.updateItem(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                            }
                            else {
                                cacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
                return;
            }

            if ("syvito.swahiliradio.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // The deleted message stays for 4500 ms; then the status is rebuilt from
                        // the player state, or from the cache when the player is idle or unbound,
                        // and the menu is refreshed. The toast appears straight away.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused() == true) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        }
                                        else if (cacheService != null) {
                                            showCacheStatus(cacheService.getItemStatus(getCurrentFileUrl()));
                                        }
                                    }
                                    else if (cacheService != null) {
                                        showCacheStatus(cacheService.getItemStatus(getCurrentFileUrl()));
                                    }

                                    updateMenuItems();
                                }
                            }, 5000 - 500);
                        }

                        String message = context.getString(R.string.downloaded_file_deleted);
                        Toast toast = Toast.makeText(Podcast10098_Episode.this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                return;
            }

            // Shows CANCELLED and refreshes the menu; unlike the downloader's CANCELLED branch,
            // this one leaves the download bar as it is.
            if ("syvito.swahiliradio.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
                return;
            }

            // An error text from the extra is shown inside the error_message format; without one
            // the ERROR state label is shown.
            if ("syvito.swahiliradio.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
                return;
            }

            // STATUS carries a CacheState name; Enum.valueOf throws IllegalArgumentException for
            // any other string.
            if ("syvito.swahiliradio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("syvito.swahiliradio.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String status = intent.getStringExtra("syvito.swahiliradio.extra.STATUS");
                        if (status != null) {
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                            showCacheStatus(cacheState);
                            updateMenuItems();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Mirrors player state on this screen: STATE_CHANGED drives buttons, seek bar and blinking,
     * POSITION_CHANGED moves the seek bar, and TRACK_CHANGED follows the player to its new
     * episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
                int playerTypeValue = intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("syvito.swahiliradio.extra.CURRENT_ITEM");

                boolean isCurrentTrack = false;
                // A broadcast counts for this screen only with player type 2, a current item, the
                // playlist's current index equal to trackIndex, and the broadcast item the same as
                // that track.
                if (playerTypeValue == 2 &&
                    playlist != null &&
                    currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    currentItem.isSameAs(playlist.getCurrentItem()) == true) {

                    isCurrentTrack = true;
                }

                if (isCurrentTrack) {
                    showPlayButton(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateSeekBar();

                        stopBlinking();
                        showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                        updateGotoMenuItem();
                    }
                    else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                    }
                    else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            // Show status message if there is no cached file for an on-demand item
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                boolean isCached = (cacheService != null && cacheService.isCached(item.uri));
                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                else {
                    // A state change for any other episode clears this screen's progress, shows
                    // play and stops blinking.
                    resetSeekBar();
                    showPlayButton(false);
                    stopBlinking();
                }
                return;
            }

            // Positions for this episode move the bar and are saved in the cache so they survive
            // leaving the screen; a missing position reads as 0.
            if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("syvito.swahiliradio.extra.FILE");
                if (isCurrentFile(fileUrl)) {
                    int position = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileUrl, position);
                    }
                }
                return;
            }

            // Now-playing text is received but ignored here.
            if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if ("syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("syvito.swahiliradio.extra.TRACK_INDEX", -1);
                // The screen follows the player to a new episode only while the player uses this
                // playlist.
                if (newTrackIndex != trackIndex && isPlaylistCurrent()) {
                    showTrack(newTrackIndex);
                }
                return;
            }

            if ("syvito.swahiliradio.broadcast.ERROR".equals(action)) {
                // Errors show on the status line only while the player is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
                return;
            }
        }
    }

    /**
     * Shows download progress for the episode on screen as status text and a progress bar, and
     * clears the bar on cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.swahiliradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        long progress = intent.getLongExtra("syvito.swahiliradio.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("syvito.swahiliradio.extra.TOTAL_BYTES", 0);

                        // With a known total, the status shows progress of total and the bar stays
                        // visible until the converted values meet, so 500 of 1000 bytes keeps it
                        // visible and 1000 of 1000 hides it. With a total of 0 or less only the
                        // size so far is shown.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // TimeFormatter.toProgressValue turns the long byte counts into the int values a
                            // ProgressBar accepts.
                            int downloadProgressValue = TimeFormatter.toProgressValue(progress);
                            int downloadProgressMax = TimeFormatter.toProgressValue(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(downloadProgressMax);
                                downloadProgress.setProgress(downloadProgressValue);
                                downloadProgress.setVisibility(downloadProgressValue < downloadProgressMax ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            setStatusMessage(TimeFormatter.formatDownloadSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
                return;
            }

            if ("syvito.swahiliradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        // Cancellation clears the bar and shows CANCELLED.
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("syvito.swahiliradio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("syvito.swahiliradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        // Same message rules as the cache ERROR branch, and the download bar is
                        // also hidden.
                        String errorMessage = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
                return;
            }
        }
    }
}
