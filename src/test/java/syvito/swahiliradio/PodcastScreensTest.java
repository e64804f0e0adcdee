package syvito.swahiliradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each job of the podcast screens, run through each podcast's own list screen, and its episode
 * screen as the list opens it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> podcasts()
    {
        return Arrays.asList(new Object[][] {
            {"Podcast10095"},
            {"Podcast10096"},
            {"Podcast10098"},
        });
    }

    /**
     * Simple class name of the podcast screen; it also builds the feed, cache and playlist file
     * names and the expected analytics event strings.
     */
    private final String screen;
    private AppHarness harness;
    private Activity activity;
    /**
     * Set only by openEpisode or by the current-track test, and null until then, so episodeMenu
     * and the episode checks need one of those first.
     */
    private Activity episode;
    private RecyclerView list;
    /** The feed's episodes, in its order: title, description, pubDate, enclosure url, duration. */
    private final List<String[]> feed = new ArrayList<>();

    public PodcastScreensTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception
    {
        // A new process's shared cache: no episode is downloaded yet.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // The screen's own map is emptied too, named as screen plus _cache.dat, so that a download
        // made by an earlier test of the same screen does not show as cached.
        AudioCacheService.putCacheMap(screen + "_cache.dat", null);
        // Reads the same directory TestHost hands to StationHost, with the name lower-cased:
        // Podcast10095 reads podcast10095.xml.
        String xml = new String(Files.readAllBytes(new File("stubs/host/www", screen.toLowerCase() + ".xml").toPath()), StandardCharsets.UTF_8);
        // DOTALL with the lazy group takes each item separately even when it spans lines, and
        // items are kept in document order, which the tests take as the row order.
        Matcher item = Pattern.compile("<item>(.*?)</item>", Pattern.DOTALL).matcher(xml);
        while (item.find())
        {
            // The text is stored raw, with no entity or CDATA handling, so the screens are
            // expected to show exactly each tag's inner text. If an item lacks a tag, replaceAll
            // matches nothing and the whole item text is stored in that field.
            feed.add(new String[] {tag(item.group(1), "title"), tag(item.group(1), "description"), tag(item.group(1), "pubDate"),
                    item.group(1).replaceAll("(?s).*<enclosure url=\"([^\"]*)\".*", "$1"), tag(item.group(1), "itunes:duration")});
        }
        harness = new AppHarness();
        // The class is looked up by name in the app package, so each parameter must name a class
        // there.
        activity = harness.launch((Class<Activity>)Class.forName("syvito.swahiliradio." + screen));
        list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Without a layout pass the RecyclerView creates no view holders, and every row lookup
        // below would return null.
        layOut();
    }

    private static String tag(String xml, String name)
    {
        // The leading .* is greedy, so when a tag occurs twice in one item the last occurrence
        // wins; with none, the input comes back unchanged.
        return xml.replaceAll("(?s).*<" + name + ">(.*?)</" + name + ">.*", "$1");
    }

    private void layOut()
    {
        // A fixed 480 by 800 pixel size creates holders only for the rows that fit; a feed too
        // long for 800 pixels would leave later positions without holders, and rowText would then
        // throw a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private String rowText(int position, int id)
    {
        // Needs a prior layOut; after an adapter change, call layOut again so the row's text is
        // rebound before it is read.
        return ((TextView)list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private String text(Activity screen, int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private void menu(Activity screen, int id)
    {
        // Like every user action in these tests, the click is followed by harness.run before
        // anything is checked.
        shadowOf(screen).clickMenuItem(id);
        harness.run();
    }

    /** The activity the screen started last, brought up with the intent it was given. */
    @SuppressWarnings("unchecked")
    private Activity started(Activity from) throws Exception
    {
        // Each call takes one intent off the shadow's queue of started activities; a second call
        // for the same start finds none and fails on getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Robolectric records the start but does not perform it; building the class with the
        // recorded intent and calling setup() runs it through create, start and resume so it reads
        // its extras as it would on a device.
        Activity next = Robolectric.buildActivity((Class<Activity>)Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        harness.run();
        return next;
    }

    /** Taps the row, and brings up the episode screen it opens (after the interstitial). */
    private Activity openEpisode(int position) throws Exception
    {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        harness.run();
        episode = started(activity);
        // The naming rule checked here is that each podcast's episode screen is its list class
        // name plus _Episode.
        assertEquals("syvito.swahiliradio." + screen + "_Episode", episode.getClass().getName());
        return episode;
    }

    private MenuItem episodeMenu(int id)
    {
        // Idles the main looper first, so that any menu refresh posted by the last action has run
        // before item visibility is read.
        TestHost.idle();
        return ((Toolbar)episode.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Chooses the context menu entry of the row's group, as a long press on the row offers it. */
    private void rowMenu(int position, int group)
    {
        // The row's own createContextMenu fills the builder as a long press would, without a
        // popup.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++)
        {
            // When several entries share the group, the last one is chosen.
            if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
        }
        assertTrue("no entry of group " + group, chosen != null);
        // The choice is delivered straight to the activity's handler, the method the framework
        // calls for a chosen context item.
        activity.onContextItemSelected(chosen);
        harness.run();
    }

    private File cachedFile(int position)
    {
        // Field 3 is the enclosure url; the path comes from the cache's mapping of that url, so it
        // can be checked whether or not a download has happened.
        return new File(harness.cache.getFilePath(feed.get(position)[3]));
    }

    private void setPlayMode(String mode)
    {
        // commit writes synchronously, so the mode is stored before the next play click or the
        // preference screen reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("DEFAULT_PLAY_MODE", mode).commit();
    }

    @Test
    public void theListShowsTheFeedsEpisodes()
    {
        // One row for every item parsed, so the screen must neither drop nor add entries.
        assertEquals(feed.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < feed.size(); i++)
        {
            assertEquals(feed.get(i)[0], rowText(i, R.id.row_title));
            assertEquals(feed.get(i)[1], rowText(i, R.id.row_description));
        }
    }

    @Test
    public void tappingAnEpisodeOpensItsScreenWithItsDetails() throws Exception
    {
        // Position 1 is the second episode, so the expected track text fills x_of_y with the
        // one-based 2 and the feed size.
        openEpisode(1);
        assertEquals(feed.get(1)[0], text(episode, R.id.title_text));
        assertEquals(episode.getString(R.string.x_of_y, 2, feed.size()), text(episode, R.id.track_text));
        long published = DateParser.parse(feed.get(1)[2]).getTime();
        // The expected date text is built with the same DateUtils call, flags and minute
        // resolution, relative to the current time.
        assertEquals(DateUtils.getRelativeTimeSpanString(published, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(episode, R.id.date_text));
        assertEquals(feed.get(1)[1], text(episode, R.id.description_text));
        // The seek bar works in milliseconds: a duration parsed as 90 seconds gives a maximum of
        // 90000.
        int seconds = Playlist.PlaylistExpander.parseDuration(feed.get(1)[4]);
        assertEquals(TimeFormatter.formatSeconds(seconds), text(episode, R.id.time_total));
        assertEquals(seconds * 1000, ((SeekBar)episode.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void playStreamsTheEpisode() throws Exception
    {
        openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        harness.run();
        assertTrue(harness.audio.isPlaying());
        assertTrue(harness.audio.isStreaming());
        assertEquals(feed.get(1)[0], harness.audio.getCurrentItem().title);
        // Once it plays, the screen shows the cache's state of the episode, or Playing when the
        // cache has none.
        assertEquals(CacheItem.CacheState.PLAYING.getLabel(episode), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // The episode screen logs under the Podcast Episode prefix; the list's row menu logs
        // Podcast/Play instead.
        assertTrue(Analytics.events.contains("Podcast Episode/Play/" + screen));
    }

    @Test
    public void downloadEndsWithTheFileInTheCacheAndTheMenuOfferingDelete() throws Exception
    {
        openEpisode(0);
        // Before a download only Download is offered; afterwards Delete replaces it, as the checks
        // below show.
        assertTrue(episodeMenu(R.id.download).isVisible());
        assertFalse(episodeMenu(R.id.delete).isVisible());
        // The download has to be complete by the time menu returns, since the cache is checked
        // straight after it.
        menu(episode, R.id.download);
        assertTrue(harness.cache.isCached(feed.get(0)[3]));
        assertTrue(cachedFile(0).length() > 0);
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        assertFalse(episodeMenu(R.id.download).isVisible());
        assertTrue(episodeMenu(R.id.delete).isVisible());
    }

    @Test
    public void aQueuedDownloadIsCancelled() throws Exception
    {
        openEpisode(0);
        // Clicked without harness.run, so the downloader's start is only recorded and not yet
        // handled.
        shadowOf(episode).clickMenuItem(R.id.download);
        // The download waits in the downloader's queue while the cancel is chosen.
        Intent download = shadowOf(harness.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertTrue(episodeMenu(R.id.cancel_download).isVisible());
        menu(episode, R.id.cancel_download);
        // The recorded start is delivered by hand only after the cancel, so the downloader meets
        // an already cancelled job; doing this first would test another case.
        harness.app.startService(download);
        harness.run();
        // The item stays in the cache with status CANCELLED instead of being removed, no file is
        // left, and Download is offered again.
        assertEquals(CacheItem.CacheState.CANCELLED, harness.cache.getItemStatus(feed.get(0)[3]));
        assertEquals(CacheItem.CacheState.CANCELLED.getLabel(episode), text(episode, R.id.status_text));
        assertFalse(cachedFile(0).exists());
        assertTrue(episodeMenu(R.id.download).isVisible());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception
    {
        openEpisode(0);
        menu(episode, R.id.download);
        File file = cachedFile(0);
        assertTrue(file.exists());
        menu(episode, R.id.delete);
        // The condition handed to await is the final state, so the fixed checks below run only
        // after both the file and the status text have changed.
        AppHarness.await(() -> !file.exists() && episode.getString(R.string.status_deleted).equals(text(episode, R.id.status_text)));
        assertFalse(file.exists());
        assertFalse(harness.cache.isCached(feed.get(0)[3]));
        assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));
        assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playModeDownloadDownloadsTheEpisodeThenPlaysItFromTheCache() throws Exception
    {
        // DOWNLOAD and STREAM are the stored string values of the play mode, as the preference
        // test's STREAM and PlayerType.STREAM pair shows.
        setPlayMode("DOWNLOAD");
        openEpisode(2);
        episode.findViewById(R.id.play).performClick();
        harness.run();
        // As written, play in this mode downloads the episode (with autoplay, but with no intent
        // to carry it out), instead of streaming it; the next play plays the downloaded file.
        assertFalse(harness.audio.isStreaming());
        // The first click caches the file without starting a stream, and the second one then plays
        // that cached file.
        assertTrue(harness.cache.isCached(feed.get(2)[3]));
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        episode.findViewById(R.id.play).performClick();
        harness.run();
        assertTrue(harness.audio.isPlaying());
        assertTrue(harness.audio.isPlayingFromCache());
        assertEquals(feed.get(2)[0], harness.audio.getCurrentItem().title);
    }

    @Test
    public void thePreferenceScreenShowsTheChosenPlayModeAsItsSummary() throws Exception
    {
        setPlayMode("DOWNLOAD");
        // The list screen's options menu starts the preferences activity, which started() then
        // brings up.
        menu(activity, R.id.preferences);
        Activity preferences = started(activity);
        assertEquals(PodcastPreferences.class, preferences.getClass());
        // The fragment is found by its container id, which requires setup() to have already added
        // it.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)((PodcastPreferences)preferences).getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference)fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary follows the stored value: DOWNLOAD, set before the screen opened, shows the
        // download label, and setValue then changes both the summary and what getPlayMode returns.
        assertEquals(preferences.getString(R.string.play_mode_download), playMode.getSummary().toString());
        playMode.setValue("STREAM");
        assertEquals(preferences.getString(R.string.play_mode_stream), playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(preferences));
    }

    @Test
    public void theRowMenuDownloadsStreamsAndDeletes() throws Exception
    {
        // Group 12 is the entry after which the row's file exists, 14 streams the row and 19
        // deletes it, as the checks following each call show.
        rowMenu(0, 12);
        assertTrue(cachedFile(0).exists());
        // Laid out again so the row rebinds and its status view shows the new cache state.
        layOut();
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(activity), rowText(0, R.id.row_status));
        rowMenu(1, 14);
        assertTrue(harness.audio.isPlaying());
        assertTrue(harness.audio.isStreaming());
        assertEquals(feed.get(1)[0], harness.audio.getCurrentItem().title);
        assertTrue(Analytics.events.contains("Podcast/Play/" + screen));
        // The path is taken before the delete so that the await below can poll it.
        File file = cachedFile(0);
        rowMenu(0, 19);
        AppHarness.await(() -> !file.exists() && activity.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheFeedAgain()
    {
        File saved = activity.getFileStreamPath(screen + "_playlist.json");
        long before = saved.lastModified();
        // Backdating the saved playlist by 60000 ms lets a rewrite show even within the file
        // system's timestamp resolution: any new write leaves a time later than before minus
        // 60000.
        assertTrue(saved.setLastModified(before - 60000));
        menu(activity, R.id.refresh);
        assertTrue(saved.lastModified() > before - 60000);
        assertTrue(Analytics.events.contains("Podcast/Refresh/" + screen));
        // The reloaded list keeps one row for each feed item.
        assertEquals(feed.size(), list.getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodePlaying() throws Exception
    {
        // Streaming row 2 from the row menu makes it the current track, which the menu item then
        // opens on its episode screen, with Pause showing.
        rowMenu(2, 14);
        menu(activity, R.id.goto_current_track);
        episode = started(activity);
        assertEquals("syvito.swahiliradio." + screen + "_Episode", episode.getClass().getName());
        assertEquals(feed.get(2)[0], text(episode, R.id.title_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void repeatFromTheMenuGoesToThePlayerAndIsStored()
    {
        menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audio.getRepeatMode());
        // The podcast screens store the repeat mode by its enum name under REPEAT_MODE in the
        // SoundBoardActivity preferences file, not in the file the station screens use.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("syvito.swahiliradio.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        menu(activity, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, harness.audio.getRepeatMode());
    }

    @Test
    public void stopFromTheMenuStopsPlayback()
    {
        // Row 0 is streamed first, so that stop acts on a playing player.
        rowMenu(0, 14);
        assertTrue(harness.audio.isPlaying());
        menu(activity, R.id.stop);
        assertTrue(harness.audio.isStopped());
    }
}
