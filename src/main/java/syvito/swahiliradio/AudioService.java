/*
 * Owns a single MediaPlayer and the current Playlist, and screens drive it with PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS intents. play either resumes the paused track or calls playTrack, which builds
 * a fresh player, picks an asset, cached file or address, and prepares asynchronously. onPrepared
 * starts playback, and onCompletion chooses what follows from the repeat mode and auto-play. Every
 * state change goes through setState, which mirrors it onto the playlist, moves the service in or
 * out of the foreground and broadcasts it. A PLAY that arrives before its playlist is parked until
 * onPlaylistLoaded delivers that playlist.
 */
package syvito.swahiliradio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player: plays the tracks of one playlist at a time on a MediaPlayer, as the screens
 * ask through its intent actions, and tells them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    /**
     * Preparing covers the time between prepareAsync and onPrepared, when the player has no
     * position or duration yet.
     */
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Prefixes of the intent actions, broadcast actions and extras; for example, the play action
     * is syvito.swahiliradio.audio.action.PLAY.
     */
    private static final String ACTION = "syvito.swahiliradio.audio.action.";
    private static final String BROADCAST = "syvito.swahiliradio.broadcast.";
    private static final String EXTRA = "syvito.swahiliradio.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, so the playlist managers can hand it the playlists they load. */
    private static AudioService instance;

    /** Where the next track starts, in milliseconds, when its PLAY carries no SEEK_TO. */
    public int startIndex;
    /** 0 for the station screens, 2 for the podcast screens. */
    public int playerType;
    /**
     * Index into the playlist of the track being played, -1 before the first track. getCurrentItem
     * looks the item up with it.
     */
    public int trackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    /**
     * Copied from the playlist when one is set, and written back to it by setRepeatMode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoPlay;
    /**
     * Set by setDataSource for each track and read by isStreaming and isPlayingFromCache.
     */
    private boolean fromCache;
    /**
     * Position in milliseconds to seek to once the new track is prepared.
     */
    private int seekOnPrepare;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    /** A PLAY that waits for its playlist to be loaded: its intent, and the playlist's id. */
    private Intent pendingPlay;
    /**
     * Only a loaded playlist whose id equals this one releases the parked PLAY.
     */
    private String pendingPlaylistId;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Publishes this running service to the static playlist callbacks.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O, and the channel must exist before
        // startForeground uses CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Cleared only while it still points to this service.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null ? intent.getAction() : null);
        // A command with no intent or no action is ignored.
        if (action == null) return START_NOT_STICKY;
        // PLAYER_TYPE keeps its earlier value unless this command carries it.
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        if (action.equals(getPlayAction()))
        {
            play(intent);
        }
        else if (action.equals(getPauseAction()))
        {
            pause();
        }
        else if (action.equals(getStopAction()))
        {
            stop();
        }
        else if (action.equals(getNextAction()))
        {
            move(true);
        }
        else if (action.equals(getPreviousAction()))
        {
            move(false);
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated until another
        // command arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    /**
     * Plays TRACK_INDEX of the playlist, or resumes it when it is the paused track. Without a
     * playlist, a PLAY that names one (as the download-then-play intent does) waits for it and
     * asks its manager to load it.
     */
    private void play(Intent intent)
    {
        // A PLAY takes the pending path when there is no playlist, or when it names a different
        // playlist from the current one.
        if (playlist == null || (intent.hasExtra(EXTRA + "PLAYLIST_ID") && !intent.getStringExtra(EXTRA + "PLAYLIST_ID").equals(playlist.id)))
        {
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Without both an id and a load intent, the PLAY is dropped. A new pending PLAY
            // replaces any earlier one.
            if (intent.hasExtra(EXTRA + "PLAYLIST_ID") && load != null)
            {
                pendingPlay = intent;
                pendingPlaylistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                try
                {
                    load.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // A cancelled load intent clears the parked PLAY, since no load would ever
                    // release it.
                    pendingPlay = null;
                }
            }
            return;
        }
        // Without TRACK_INDEX, the playlist's current track is played. Without SEEK_TO, the seek
        // value is -1, meaning none.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        // The player is reused only when the same track is paused; it seeks first if SEEK_TO was
        // given.
        if (index == trackIndex && playbackState == PlaybackState.Paused && player != null)
        {
            if (seekTo >= 0) player.seekTo(seekTo);
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // A fresh start uses SEEK_TO, or else startIndex. With no SEEK_TO and startIndex 30000,
        // the track starts 30 seconds in; onPrepared then resets startIndex to 0 so the next track
        // starts from the top.
        playTrack(index, seekTo >= 0 ? seekTo : startIndex);
    }

    private void playTrack(int index, int position)
    {
        AudioItem item = playlist.getItem(index);
        // An index the playlist has no item for leaves everything as it was.
        if (item == null) return;
        playlist.setCurrentIndex(index);
        trackIndex = index;
        seekOnPrepare = position;
        // The old player is released before a new one is made, so only one player exists at a
        // time.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try
        {
            setDataSource(item);
            // The state change and the track and title broadcasts go out before prepareAsync, so
            // screens show the new track while it loads. Playback begins in onPrepared.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A bad source, or a RuntimeException from the player calls, ends in fail with the
            // track's title, leaving the service stopped.
            fail(getString(R.string.unable_to_play_track, item.title));
        }
    }

    /**
     * Bundled tracks come from the assets, under the playlist's folder; downloaded ones from the
     * shared cache; the rest from their address.
     */
    private void setDataSource(AudioItem item) throws IOException
    {
        fromCache = false;
        if (item.isAsset())
        {
            // Asset paths are relative to the playlist's folder when it has one: folder music and
            // uri a.mp3 give music/a.mp3.
            String path = (playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri);
            AssetFileDescriptor afd = getAssets().openFd(path);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // A cache record alone is not enough: the file must also be on disk, or else the track
        // plays from its address.
        if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists())
        {
            fromCache = true;
            player.setDataSource(cache.getFilePath(item.uri));
            return;
        }
        player.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A position of 0 starts at the top without a seek.
        if (seekOnPrepare > 0) mp.seekTo(seekOnPrepare);
        // startIndex applies to one track only.
        startIndex = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Repeat ONE_TRACK plays the track again; otherwise the next one follows when play is
     * continuous or repeat is ALL_TRACKS, wrapping round only under ALL_TRACKS.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
        {
            // ONE_TRACK replays the track from the start, whatever the auto-play setting.
            playTrack(trackIndex, 0);
        }
        else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS || (autoPlay && !playlist.isLastInOrder()))
        {
            // The playlist decides the next index, and that track plays from its start.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex(), 0);
        }
        else
        {
            // With repeat off and auto-play off, or at the last track in play order, playback
            // stops.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        AudioItem item = getCurrentItem();
        fail(getString(R.string.unable_to_play_track, item != null ? item.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        AudioItem item = getCurrentItem();
        // Reports the new position, or -1 when no track is ready, together with the current
        // track's address.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()).putExtra(EXTRA + "FILE", item != null ? item.uri : null));
    }

    private void pause()
    {
        // A pause is ignored unless a track is playing, so a pause during Preparing does nothing.
        if (player != null && playbackState == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void move(boolean forward)
    {
        // NEXT and PREVIOUS do nothing without a playlist or when the playlist is empty.
        if (playlist == null || playlist.size() == 0) return;
        if (forward) playlist.advance(Playlist.AdvanceReason.MANUAL);
        else playlist.previous();
        playTrack(playlist.getCurrentIndex(), 0);
    }

    private void fail(String message)
    {
        // The player is released before the Stopped broadcast and the error message go out.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state on the service and its playlist, keeps the service in the foreground
     * while a track is under way, and broadcasts the change.
     */
    private void setState(PlaybackState state)
    {
        playbackState = state;
        if (playlist != null) playlist.playbackState = state;
        if (state == PlaybackState.Stopped)
        {
            // Passing true also removes the notification.
            stopForeground(true);
        }
        else
        {
            // Preparing, Playing and Paused all keep the service in the foreground. The
            // notification can be swiped away only while paused.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setContentIntent(createContentIntent())
                    .setOngoing(state != PlaybackState.Paused)
                    .build());
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem()));
    }

    /** Opens the screen that owns the playlist, as coming from the notification. */
    private PendingIntent createContentIntent()
    {
        // Without an owner screen, tapping the notification opens nothing.
        if (playlist == null || playlist.ownerClassName == null) return null;
        Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // target with the current owner.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast gets the default category, so receivers that filter on it receive them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public boolean isPlaying()
    {
        return (playbackState == PlaybackState.Playing);
    }

    public boolean isPaused()
    {
        return (playbackState == PlaybackState.Paused);
    }

    public boolean isStopped()
    {
        return (playbackState == PlaybackState.Stopped);
    }

    /** Playing from the network, not from an asset, a local file or the cache. */
    public boolean isStreaming()
    {
        AudioItem item = getCurrentItem();
        // Anything not stopped that comes from an address rather than an asset, a local file or
        // the cache counts as streaming, including while Preparing.
        return (!isStopped() && item != null && !item.isAsset() && !item.isLocal() && !fromCache);
    }

    public boolean isPlayingFromCache()
    {
        return (!isStopped() && fromCache);
    }

    /** A track is prepared and can report its position and duration. */
    public boolean hasTrack()
    {
        // Preparing and Stopped are excluded because the player can't report position or duration
        // before it is prepared.
        return (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused));
    }

    public void seekTo(int position)
    {
        if (hasTrack()) player.seekTo(position);
    }

    public int getPosition()
    {
        return (hasTrack() ? player.getCurrentPosition() : -1);
    }

    public int getDuration()
    {
        return (hasTrack() ? player.getDuration() : -1);
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Setting null keeps the current repeat mode.
        if (playlist != null) repeatMode = playlist.repeatMode;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public AudioItem getCurrentItem()
    {
        return (playlist != null ? playlist.getItem(trackIndex) : null);
    }

    public String getNowPlayingText()
    {
        AudioItem item = getCurrentItem();
        return (item != null && item.title != null ? item.title : "");
    }

    public PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    public int getPlayerType()
    {
        return playerType;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        // Also written to the playlist, so a later setPlaylist with it restores this mode.
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // Without a playlist, SEQUENTIAL is reported.
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    /** Continuous play: go on to the next track when one ends. */
    public void setAutoPlay(boolean autoPlay)
    {
        // Read only in onCompletion, to decide whether the next track follows.
        this.autoPlay = autoPlay;
    }

    /**
     * A playlist manager has loaded a playlist: a PLAY waiting for it goes ahead on it.
     */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        final AudioService service = instance;
        // Goes ahead only for the playlist the parked PLAY asked for; other loads are ignored.
        if (service != null && playlist != null && service.pendingPlay != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId))
        {
            final Intent intent = service.pendingPlay;
            // The parked intent is cleared first so it runs only once.
            service.pendingPlay = null;
            service.setPlaylist(playlist);
            // play is posted to the main thread, where onStartCommand also runs, whatever thread
            // reported the playlist.
            new Handler(service.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.play(intent);
                }
            });
        }
    }

    /**
     * A playlist manager has expanded a playlist: as a loaded one, it serves a PLAY waiting for
     * it.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        // An expanded playlist is handled exactly like a loaded one.
        onPlaylistLoaded(playlist);
    }
}
