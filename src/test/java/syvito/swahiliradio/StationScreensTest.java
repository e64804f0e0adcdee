package syvito.swahiliradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stationhost.StationHost;

import static org.robolectric.Shadows.shadowOf;

/** Each job of the station screens, run through each station's own class. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest
{
    /**
     * A new station needs its class here plus its _track_titles and _track_descriptions arrays.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations()
    {
        return Arrays.asList(new Object[][] {
            {"Audio116539"},
            {"Audio502166"},
            {"Audio50715"},
            {"Audio116772"},
            {"Audio55690"},
            {"Audio55693"},
            {"Audio204257"},
            {"Audio502152"},
            {"Audio116541"},
            {"Audio116544"},
            {"Audio116771"},
            {"Audio55682"},
            {"Audio55685"},
            {"Audio116618"},
            {"Audio116620"},
            {"Audio83387"},
        });
    }

    private final String screen;
    private AppHarness harness;
    private Activity activity;
    private RecyclerView list;

    public StationScreensTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception
    {
        harness = new AppHarness();
        activity = harness.launch((Class<Activity>)Class.forName("syvito.swahiliradio." + screen));
        list = (RecyclerView)activity.findViewById(R.id.recycler);
        layOut();
    }

    private void layOut()
    {
        // Same fixed 480 by 800 pixel layout as the podcast tests; only the rows that fit get view
        // holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private String[] stationArray(String suffix)
    {
        // The array is resolved by name at run time, for example Audio116539_track_titles; a
        // missing one gives id 0, and getStringArray then throws Resources.NotFoundException.
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(screen + "_track_" + suffix, "array", activity.getPackageName()));
    }

    private View row(int position)
    {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        harness.run();
    }

    private void menu(int id)
    {
        shadowOf(activity).clickMenuItem(id);
        harness.run();
    }

    private SharedPreferences modes()
    {
        // Every station screen shares this one preferences file, with the keys PLAYLIST_MODE and
        // REPEAT_MODE.
        return activity.getSharedPreferences("syvito.swahiliradio.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void openingListsThePlaylistRows()
    {
        // The row count must equal the number of titles in the station's array.
        assertEquals(stationArray("titles").length, list.getAdapter().getItemCount());
        assertEquals(stationArray("titles")[0], ((TextView)row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(stationArray("descriptions")[1], ((TextView)row(1).findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItAndShowsItAsNowPlaying()
    {
        row(2).performClick();
        harness.run();
        assertTrue(harness.audio.isPlaying());
        assertEquals(stationArray("titles")[2], harness.audio.getCurrentItem().title);
        assertEquals(stationArray("titles")[2], text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Play is GONE rather than just hidden while a track plays, so Play and Pause swap places.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(Analytics.events.contains("Audio/Play/" + screen));
    }

    @Test
    public void playPauseStopNextPreviousAndSeek()
    {
        // Play with no row chosen starts index 0.
        click(R.id.play);
        assertTrue(harness.audio.isPlaying());
        assertEquals(0, harness.audio.trackIndex);
        click(R.id.next);
        assertEquals(1, harness.audio.trackIndex);
        click(R.id.prev);
        assertEquals(0, harness.audio.trackIndex);
        // Two nexts move to index 2, so the pause and the seek act on the third track.
        click(R.id.next);
        click(R.id.next);
        click(R.id.pause);
        assertTrue(harness.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 30000 ms is
        // shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        harness.run();
        assertEquals(30000, harness.audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        // Stop also resets the shown position to 0:00.
        menu(R.id.stop);
        assertTrue(harness.audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreStored()
    {
        // The shuffle indicator turns shuffle on and toasts it, and the menu's off item then
        // writes SEQUENTIAL back.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        // Each tap on the repeat indicator steps the mode from OFF to ONE_TRACK to ALL_TRACKS and
        // back to OFF.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audio.getRepeatMode());
    }

    /** Chooses "Track info" in the row's context menu, and waits for the lookup. */
    private Dialog trackInfo(int position) throws Exception
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++)
        {
            // The last entry of group 6 is taken; if the menu has none, info stays null and null
            // is passed on.
            if (menu.getItem(i).getGroupId() == 6) info = menu.getItem(i);
        }
        // A screen keeps its info dialog once made: the one shown before is closed first.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        activity.onContextItemSelected(info);
        // Waits until a showing dialog holds the info view, so the progress dialog shown during
        // the lookup does not count.
        AppHarness.await(() -> isInfoShowing(ShadowDialog.getLatestDialog()));
        // Returns null when the wait ends without the info dialog, which the host-down test
        // expects on some screens.
        return (isInfoShowing(ShadowDialog.getLatestDialog()) ? ShadowDialog.getLatestDialog() : null);
    }

    private static boolean isInfoShowing(Dialog dialog)
    {
        // Only the info dialog has a shoutcast_text view, which sets it apart from the progress
        // dialog.
        return (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.shoutcast_text) != null);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheHostsListenersAndBitrate() throws Exception
    {
        String[] status;
        try (Scanner page = new Scanner(new URL("http://localhost:8181/7.html").openStream(), StandardCharsets.UTF_8.name()))
        {
            // Reads the host's page, strips its tags and splits it on commas; fields 0 and 4 fill
            // the current listeners string, so the dialog must show the numbers the host reports.
            status = page.useDelimiter("\\A").next().replaceAll("<[^>]*>", "").split(",");
        }
        Dialog dialog = trackInfo(0);
        assertNotNull(dialog);
        String stats = ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_current_listeners, Integer.parseInt(status[0]), Integer.parseInt(status[4]))));
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_max_listeners, StationHost.MAX_LISTENERS)));
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertTrue(((TextView)dialog.findViewById(R.id.title_text)).getText().toString().contains("Sauti ya Pwani"));
    }

    @Test
    public void trackInfoOfAStationWhoseHostIsDownSaysItCouldNotGetIt() throws Exception
    {
        // The host is a static shared by all tests, so finally restarts it to keep later tests
        // able to reach it.
        TestHost.stop();
        try
        {
            Dialog dialog = trackInfo(0);
            // Screens differ in how a failed lookup ends, so the expected path is chosen by class
            // name, and a station missing from every case falls to default.
            switch (screen)
            {
                case "Audio502166":
                case "Audio50715":
                case "Audio116772":
                case "Audio55690":
                case "Audio55693":
                case "Audio116620":
                case "Audio116618":
                case "Audio55685":
                case "Audio55682":
                case "Audio116771":
                case "Audio116544":
                case "Audio116541":
                case "Audio502152":
                case "Audio204257":
                    // These take the failure as no info, and show only the track's own title and
                    // description at once.
                    break;
                case "Audio83387":
                    // Its failure remembers the address but leaves the progress dialog up, until
                    // it is cancelled; then as below.
                    assertTrue(ShadowDialog.getLatestDialog().isShowing());
                    ShadowDialog.getLatestDialog().cancel();
                    // Idling lets the cancel's callbacks run before the dialog is asked for again.
                    TestHost.idle();
                    // fall through
                default:
                    // As written, the failed address is remembered and the progress dialog closes
                    // with no info; asked again, the screen shows only the track's own title and
                    // description.
                    assertEquals(null, dialog);
                    dialog = trackInfo(0);
            }
            assertEquals(stationArray("titles")[0], ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
            // With no info, the dialog keeps its title from the station's array and hides the
            // stats view entirely.
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        }
        finally
        {
            TestHost.start();
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgain()
    {
        File saved = activity.getFileStreamPath(screen + "_playlist.json");
        long before = saved.lastModified();
        // The same 60000 ms backdating as the podcast test, so that any rewrite shows as a later
        // time.
        assertTrue(saved.setLastModified(before - 60000));
        menu(R.id.refresh);
        assertTrue(saved.lastModified() > before - 60000);
        assertTrue(Analytics.events.contains("Audio/Refresh/" + screen));
        assertEquals(stationArray("titles").length, list.getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackAnswersThatThereIsNone()
    {
        // With a station playing, the menu item only toasts that there is none and leaves playback
        // running.
        click(R.id.play);
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertFalse(harness.audio.isStopped());
    }
}
