/*
 * Keeps a list of tracks with a current index and, when shuffled, a separate play order of
 * positions that advance and previous step through with wrap-round. PlaylistExpander collects
 * tracks, fetching stream lists and RSS feeds over HTTP on the calling thread, then build copies
 * everything into a new Playlist whose current track is the first. PlaylistLoader turns a Playlist
 * into JSON in app-private storage and back. Both helpers keep volatile state flags that another
 * thread can poll, or set to cancel the work.
 */
package syvito.swahiliradio;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current track, its repeat and shuffle modes, and the
 * builder and file loader that the screens and the playlist managers use.
 */
public class Playlist
{
    private static final String TAG = "Playlist";

    /**
     * PlaylistLoader writes this with name() and reads it with valueOf, so renaming a constant
     * stops saved playlists from loading; the same holds for the other two mode enums.
     */
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode
    {
        AUTOMATIC, MANUAL
    }

    public enum AdvanceReason
    {
        MANUAL
    }

    /** Storage key, such as "Audio116539/playlist_19". */
    public String id;
    public String name;
    /** Asset sub-folder of the bundled tracks; none when null or empty. */
    public String folder;
    public String author;
    public String description;
    public String image;
    public String link;
    public String category;
    public String language;
    /** The screen class that built the playlist. */
    public String ownerClassName;
    /** The owner's short name, the part of the id before the first '/'. */
    public String ownerName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Not written by PlaylistLoader, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex can't set it back to -1, and build sets 0 when
     * there are items.
     */
    private int currentIndex = -1;
    /** The play order while shuffled: positions into items. */
    private int[] order;

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        // Null for any index out of range, including -1.
        return (isValidIndex(index) ? items.get(index) : null);
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0 && index < items.size());
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index)
    {
        // An out-of-range index is ignored and leaves the current track as it was.
        if (isValidIndex(index)) currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts as current, even though currentIndex is -1 on an empty playlist.
        return (index != -1 && index == currentIndex);
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return (item != null ? item.uri : null);
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A match is whatever AudioItem.areSame decides; the first one wins.
            if (AudioItem.areSame(items.get(i), item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A null uri matches nothing and gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the next track in play order, wrapping round after the last one.
     */
    public void advance(AdvanceReason reason)
    {
        // With three tracks in sequential order and the third current, this makes the first
        // current.
        step(1);
    }

    /**
     * Moves to the previous track in play order, wrapping round before the first one.
     */
    public void previous()
    {
        // From the first track in play order, the last one becomes current.
        step(-1);
    }

    /** Whether the current track is the last one in play order. */
    boolean isLastInOrder()
    {
        int[] o = playOrder();
        // An empty playlist counts as being at its last track; when shuffled this compares with
        // the end of the shuffled order, not the end of the list.
        return (o.length == 0 || o[o.length - 1] == currentIndex);
    }

    private void step(int delta)
    {
        int[] o = playOrder();
        if (o.length == 0) return;
        // If the current index is not found in the order, the step counts from position 0.
        int position = 0;
        for (int i = 0; i < o.length; i++)
        {
            if (o[i] == currentIndex) position = i;
        }
        // Adding o.length keeps the sum non-negative for delta -1: with 3 tracks at position 0, (0
        // - 1 + 3) % 3 = 2, the last; at position 2 with delta 1, (2 + 1 + 3) % 3 = 0, the first.
        // With no current track the first in order is taken whichever way the step goes.
        currentIndex = (currentIndex == -1 ? o[0] : o[(position + delta + o.length) % o.length]);
    }

    private int[] playOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            // The order drawn here starts at the current track and stays the same until the item
            // count changes or shuffle is called again.
            if (order == null || order.length != items.size()) shuffle();
            return order;
        }
        // Sequential order is built fresh on each call as 0, 1, ..., size - 1.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) sequential[i] = i;
        return sequential;
    }

    /**
     * Draws a new random play order that starts with the current track.
     */
    public void shuffle()
    {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            // The current track is kept out of the draw so that it can be put first.
            if (i != currentIndex) positions.add(i);
        }
        Collections.shuffle(positions);
        // Four tracks with index 2 current give [0, 1, 3], shuffled to, say, [3, 0, 1], then [2,
        // 3, 0, 1], so advancing from the current track plays the others in random order. With no
        // valid current track every position is shuffled.
        if (isValidIndex(currentIndex)) positions.add(0, currentIndex);
        order = new int[positions.size()];
        for (int i = 0; i < order.length; i++) order[i] = positions.get(i);
    }

    /**
     * The same playlist: the same storage key, whatever its items or order.
     */
    public boolean matches(Playlist other)
    {
        // A null id never matches, not even another null id.
        return (other != null && id != null && id.equals(other.id));
    }

    /**
     * The same tracks, shuffled into the same play order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == null || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) return false;
        }
        // Arrays.equals counts two null orders as equal, so two never-shuffled playlists with the
        // same items match.
        return Arrays.equals(order, other.order);
    }

    /**
     * Traces the start of a playlist sync between a screen and the service.
     */
    public static void prepare()
    {
        // Only writes a debug log line; nothing else happens here.
        Log.d(TAG, "syncing playlists");
    }

    /**
     * A playlist needs expanding, by a playlist manager and off the main thread, when one of its
     * tracks is a playlist file or a podcast feed that must be fetched.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Only the types array decides; pairs are taken up to the shorter of the two arrays, so a
        // type with no file entry is not looked at.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.TrackType.fromName(types[i]).isExpandable()) return true;
        }
        return false;
    }

    /**
     * Builds a playlist. A screen sets its modes, owner and storage path; a playlist manager
     * creates one from the playlist to expand, copies its details, and adds the tracks, fetching
     * the playlist files and podcast feeds among them.
     */
    public static class PlaylistExpander
    {
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String ownerClassName;
        public String path;
        /**
         * Copied into the playlist by build; addEpisodes overwrites image, description, link,
         * author, category and language from the feed's channel.
         */
        public String author;
        public String description;
        public String image;
        public String link;
        public String category;
        public String language;

        /**
         * Final, so a playlist built through the Context constructor always has a null name.
         */
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the fetch loops, which check it
         * between tracks and between feed events.
         */
        private volatile boolean cancelled;
        /**
         * True until addTracks begins; fromResources changes neither this nor running.
         */
        private volatile boolean pending = true;
        private volatile boolean running;

        public PlaylistExpander(Context context)
        {
            // The Context is not kept; the path can be set later through the public field.
            this(null, null);
        }

        public PlaylistExpander(String id, String name)
        {
            this.path = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four resource arrays as they stand, fetching nothing.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++)
            {
                // Missing titles, descriptions or types become "" through at, and nothing is
                // fetched whatever the type.
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromName(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks, replacing each playlist file and podcast feed by the tracks it lists.
         * A track that can't be fetched is left out; a cancel stops before the next track.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Set before any fetch so that a poller sees the work has started; running is cleared
            // in finally even when an unchecked exception escapes.
            pending = false;
            running = true;
            try
            {
                // A cancel takes effect at the next track, and the tracks already added stay.
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(at(types, i));
                    try
                    {
                        if (type == AudioItem.TrackType.PLAYLIST)
                        {
                            addStreams(files[i], at(titles, i), at(descriptions, i));
                        }
                        else if (type == AudioItem.TrackType.PODCAST)
                        {
                            addEpisodes(files[i]);
                        }
                        else
                        {
                            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                        }
                    }
                    catch (IOException | XmlPullParserException e)
                    {
                        // A failed fetch is logged and skipped, and the remaining tracks are still
                        // expanded.
                        Log.w(TAG, "Unable to expand " + files[i], e);
                    }
                }
            }
            finally
            {
                running = false;
            }
            return this;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            return pending;
        }

        public boolean isRunning()
        {
            return running;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = name;
            playlist.author = author;
            playlist.description = description;
            playlist.image = image;
            playlist.link = link;
            playlist.category = category;
            playlist.language = language;
            playlist.ownerClassName = ownerClassName;
            playlist.ownerName = ownerNameOf(path);
            playlist.expandMode = expandMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The playlist gets a list of its own, so tracks added to the expander afterwards
            // don't reach it; folder is left null, and the shuffle order is drawn when first
            // needed.
            playlist.items.addAll(items);
            if (!items.isEmpty()) playlist.currentIndex = 0;
            return playlist;
        }

        /**
         * An .m3u or .pls file lists stream addresses: each becomes a live stream under the
         * track's title.
         */
        private void addStreams(String url, String title, String description) throws IOException
        {
            // Read as UTF-8; the reader, and with it the stream, is closed in finally.
            BufferedReader reader = new BufferedReader(new InputStreamReader(open(url), StandardCharsets.UTF_8));
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    // A .pls line of the form File<n>=<address> is cut to the text after '='; the
                    // test ignores case.
                    if (line.matches("(?i)file\\d+=.*")) line = line.substring(line.indexOf('=') + 1).trim();
                    // Anything that isn't an http or https address, such as .m3u lines starting
                    // with '#' and blank lines, is skipped; every stream found shares the one
                    // title and description.
                    if (line.startsWith("http://") || line.startsWith("https://"))
                    {
                        items.add(new AudioItem(line, title, description, AudioItem.TrackType.LIVE));
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }

        /**
         * An RSS feed: the channel gives the playlist's details and each item with an enclosure
         * becomes an episode.
         */
        private void addEpisodes(String url) throws IOException, XmlPullParserException
        {
            InputStream in = open(url);
            try
            {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work it out from the XML declaration.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
                {
                    if (event == XmlPullParser.START_TAG)
                    {
                        // Namespaced tags such as itunes:duration count by their local name.
                        String tag = parser.getName().substring(parser.getName().indexOf(':') + 1);
                        // Channel fields and episode fields are told apart by whether an item is
                        // open: episode is non-null only between <item> and </item>.
                        if ("item".equals(tag))
                        {
                            episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        }
                        else if ("enclosure".equals(tag) && episode != null)
                        {
                            // An item without an enclosure url keeps a null uri and is dropped
                            // when it closes.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                        else if ("image".equals(tag) && episode == null && parser.getAttributeValue(null, "href") != null)
                        {
                            // Reached for a channel-level image tag with an href, such as
                            // itunes:image; inside an item the same tag goes to readEpisodeField
                            // instead.
                            image = parser.getAttributeValue(null, "href");
                        }
                        else if (episode != null)
                        {
                            // Any other tag inside an item; readEpisodeField reads only the ones
                            // it knows and leaves the rest for the parser to walk into.
                            readEpisodeField(parser, episode, tag);
                        }
                        else if ("category".equals(tag) && parser.getAttributeValue(null, "text") != null)
                        {
                            // A category that names itself in its text attribute may hold sub-categories.
                            if (category == null) category = parser.getAttributeValue(null, "text");
                        }
                        else
                        {
                            // Only these tags are read with nextText, which also moves the parser
                            // to their end tag; other channel tags, including title, are walked
                            // into. A url tag reached here comes from the channel's image block
                            // and sets the image.
                            String text = ("url".equals(tag) || "description".equals(tag) || "link".equals(tag) || "author".equals(tag) || "category".equals(tag) || "language".equals(tag)) ? parser.nextText() : null;
                            // An empty link, such as a self-closing atom:link gives, doesn't
                            // replace a link already read; a plain category tag replaces one taken
                            // from a text attribute.
                            if ("url".equals(tag)) image = text;
                            else if ("description".equals(tag)) description = text;
                            else if ("link".equals(tag) && !text.isEmpty()) link = text;
                            else if ("author".equals(tag)) author = text;
                            else if ("category".equals(tag)) category = text;
                            else if ("language".equals(tag)) language = text;
                        }
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null)
                    {
                        // End tags are compared with their prefix, so only an unprefixed </item>
                        // closes an episode, and it is kept only if it has an enclosure url.
                        if (episode.uri != null) items.add(episode);
                        episode = null;
                    }
                }
            }
            finally
            {
                in.close();
            }
        }

        private static void readEpisodeField(XmlPullParser parser, AudioItem episode, String tag) throws IOException, XmlPullParserException
        {
            // Title and the other fields take the last value met, but description and summary keep
            // the first, so an itunes:summary after a description doesn't replace it.
            switch (tag)
            {
                case "title":
                    episode.title = parser.nextText();
                    break;
                case "description":
                case "summary":
                    if (episode.description == null) episode.description = parser.nextText();
                    break;
                case "pubDate":
                    episode.pubDate = parser.nextText();
                    break;
                case "author":
                    episode.artist = parser.nextText();
                    break;
                case "duration":
                    // Stored as whole seconds from parseDuration; a value it can't read becomes 0.
                    episode.duration = parseDuration(parser.nextText());
                    break;
            }
        }

        /** "3723", "62:03" or "1:02:03" seconds. */
        static int parseDuration(String text)
        {
            int seconds = 0;
            try
            {
                // Each ':' part multiplies the sum so far by 60: "1:02:03" gives (1 × 60 + 2) × 60
                // + 3 = 3723, and so does "62:03", 62 × 60 + 3.
                for (String part : text.trim().split(":")) seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            catch (NumberFormatException e)
            {
                // Any non-numeric part, or an empty string, gives 0 rather than a partial sum.
                return 0;
            }
            return seconds;
        }

        private static InputStream open(String url) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status but 200 is an IOException, which addTracks logs and skips;
            // HttpURLConnection follows same-protocol redirects itself, so a redirect ends at the
            // final status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // The caller must close the returned stream.
            return connection.getInputStream();
        }

        private static String at(String[] values, int index)
        {
            // A missing or too-short array gives "" rather than null or an exception.
            return (values != null && index < values.length ? values[index] : "");
        }
    }

    private static String ownerNameOf(String path)
    {
        if (path == null) return null;
        int slash = path.indexOf('/');
        // "x/y/z" gives "x"; a path with no '/', or one that starts with '/', is returned whole.
        return (slash > 0 ? path.substring(0, slash) : path);
    }

    /**
     * Writes a playlist to a JSON file in the app's storage, with the time it was written, and
     * reads it back. The state can be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            IDLE, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so another thread can set CANCELLED mid-load; finish never overwrites CANCELLED
         * with DONE or FAILED.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was written, in milliseconds. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8);
            try
            {
                char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) > 0)
                {
                    // A cancel stops reading and returns at once, after the reader is closed; the
                    // playlist and timestamp stay as they were.
                    if (state == LoaderState.CANCELLED) return;
                    text.append(buffer, 0, n);
                }
            }
            finally
            {
                reader.close();
            }
            try
            {
                JSONObject json = new JSONObject(text.toString());
                // A file without a timestamp throws JSONException and so fails like malformed
                // JSON, as an IOException with state FAILED unless cancelled.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                finish(LoaderState.FAILED);
                // The JSON error is kept as the cause.
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        public Playlist getPlaylist(Context context)
        {
            // The playlist given to the constructor or read by the last successful load; null when
            // there is neither.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
            try
            {
                // Set before serializing, so the field and the saved time agree.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                writer.write(json.toString());
                finish(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                finish(LoaderState.FAILED);
                throw new IOException("Unable to write " + filename, e);
            }
            finally
            {
                // The file is opened in private mode, which replaces its old content, so a JSON
                // failure leaves it empty; closing here flushes what was written.
                writer.close();
            }
        }

        private void finish(LoaderState result)
        {
            if (state != LoaderState.CANCELLED) state = result;
        }

        public boolean isFailed()
        {
            return (state == LoaderState.FAILED);
        }

        public boolean isCancelled()
        {
            return (state == LoaderState.CANCELLED);
        }

        public boolean isPending()
        {
            return (state == LoaderState.IDLE);
        }

        public boolean isRunning()
        {
            return (state == LoaderState.RUNNING);
        }

        private static JSONObject toJson(Playlist p) throws JSONException
        {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so null fields are left out and fromJson's
            // optString with a null default restores them as null.
            json.put("id", p.id).put("name", p.name).put("folder", p.folder).put("author", p.author)
                    .put("description", p.description).put("image", p.image).put("link", p.link)
                    .put("category", p.category).put("language", p.language)
                    .put("ownerClassName", p.ownerClassName).put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("expandMode", p.expandMode.name())
                    .put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items)
            {
                // Only these AudioItem fields are saved; any others come back at their defaults.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year)
                        .put("pubDate", item.pubDate).put("duration", item.duration));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.author = json.optString("author", null);
            p.description = json.optString("description", null);
            p.image = json.optString("image", null);
            p.link = json.optString("link", null);
            p.category = json.optString("category", null);
            p.language = json.optString("language", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.ownerName = ownerNameOf(p.id);
            // The three modes and each item's type are required: a missing one throws
            // JSONException, and an unknown name throws IllegalArgumentException from valueOf.
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null), o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.pubDate = o.optString("pubDate", null);
                // A missing duration reads as 0.
                item.duration = o.optInt("duration");
                p.items.add(item);
            }
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }
    }
}
