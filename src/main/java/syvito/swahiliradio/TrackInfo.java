/*
 * A single holder that is filled either from a SHOUTCAST status page or from file tags. Callers
 * can tell "nothing found" apart from a real result by comparing with the shared empty instance.
 * fromStatusPage returns a filled instance or null, and never a partly filled one.
 */
package syvito.swahiliradio;

/**
 * What a lookup found for a track: for a live stream, its station's SHOUTCAST status (online, the
 * listener counts, the bitrate and the song on air); for a file, its title, artist, album and
 * year tags.
 */
public class TrackInfo
{
    /**
     * Its fields are public and mutable, so a change made to this instance would show for every
     * caller of empty().
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** Not 0 when the stream is on air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Starts empty, so getSongTitle never returns null. Only fromStatusPage sets it, to the
     * trimmed title.
     */
    private String songTitle = "";

    /** The shared "nothing found" instance, told apart by identity. */
    public static TrackInfo empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Reads a SHOUTCAST /7.html page: "current,status,peak,max,unique,bitrate,song title" in its
     * body. Returns null when the page is not one.
     */
    static TrackInfo fromStatusPage(String html)
    {
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>");
        // end < start also rejects a page with no "</body>", since indexOf then returns -1.
        if (start < 0 || end < start) return null;
        // The +6 skips "<body>". The limit of 7 keeps commas inside the title:
        // "5,1,10,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) return null;
        TrackInfo info = new TrackInfo();
        try
        {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e)
        {
            // Any non-numeric value among the first six fields rejects the whole page.
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
