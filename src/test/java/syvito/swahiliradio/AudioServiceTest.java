/*
 * Each test uses one player service with a three-track station playlist built from the Audio116539
 * resource arrays, where every source lasts 1000 ms. send delivers an action intent, with a track
 * index when it is given, and then idles the looper. states pulls the state extra out of the
 * recorded broadcasts in order, so the tests compare whole sequences of transitions. The repeat
 * test moves the clock by a track's length so that each track completes.
 */
package syvito.swahiliradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/** The player service, driven with the intents the screens send; ShadowMediaPlayer plays. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private AudioService service;
    private Playlist playlist;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception
    {
        TestHost.start();
        // 1000 ms per source, so idling the looper for 1000 ms lets a playing track complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).fromResources(RuntimeEnvironment.getApplication(),
                R.array.Audio116539_track_files, R.array.Audio116539_track_titles, R.array.Audio116539_track_descriptions, R.array.Audio116539_track_types).build();
        service.setPlaylist(playlist);
        broadcasts = TestHost.record("syvito.swahiliradio.broadcast.STATE_CHANGED", "syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
    }

    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(action);
        // A negative index means the intent carries no index extra.
        if (trackIndex >= 0) intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        TestHost.idle();
    }

    private List<String> states()
    {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            String state = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
            // Broadcasts without a state, such as the now-playing text ones, are skipped.
            if (state != null) states.add(state);
        }
        return states;
    }

    @Test
    public void playOfATrackIndexPlaysThatItem()
    {
        send(service.getPlayAction(), 2);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals(List.of("Preparing", "Playing"), states());
        // The second recorded broadcast is expected to carry the now-playing text.
        assertEquals("Wimbo wa Asubuhi", broadcasts.get(1).getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void pauseStopNextAndPreviousChangeAndBroadcastTheState()
    {
        send(service.getPlayAction(), 0);
        // Next and previous each prepare the new track, which adds a Preparing and Playing pair to
        // the sequence.
        send(service.getNextAction(), -1);
        assertEquals(1, service.trackIndex);
        send(service.getPreviousAction(), -1);
        assertEquals(0, service.trackIndex);
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Play after pause adds only Playing, with no Preparing, as the expected sequence shows.
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void repeatModesActWhenATrackCompletes()
    {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Moves the clock by one track's length, so track 1 completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, service.trackIndex);
        // With ONE_TRACK the same index is prepared and played again.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With ALL_TRACKS, completing index 2 wraps around to index 0.
        assertEquals(0, service.trackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With OFF, the next completion stops playback.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
