/*
 * Carries one track's address, type and display fields and compares tracks by address and title.
 * Tracks pass between components as a Parcelable whose write and read orders mirror each other.
 */
package syvito.swahiliradio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a bundled asset, a local file, a remote file or a
 * podcast episode, with the text shown for it.
 */
public class AudioItem implements Parcelable
{
    /**
     * What a track is, as named in the screens' track type arrays ("live", "asset", "local",
     * "remote", "playlist", "podcast"). A "playlist" (an .m3u or .pls file) and a "podcast" (an
     * RSS feed) are expanded into the tracks they list.
     */
    public enum TrackType
    {
        LIVE, ASSET, LOCAL, REMOTE, PLAYLIST, PODCAST;

        public boolean isLive()
        {
            return (this == LIVE);
        }

        boolean isExpandable()
        {
            // These types stand for a list of tracks rather than a single track.
            return (this == PLAYLIST || this == PODCAST);
        }

        static TrackType fromName(String name)
        {
            for (TrackType type : values())
            {
                if (type.name().equalsIgnoreCase(name)) return type;
            }
            // An unknown or null name falls back to REMOTE rather than failing. Case is ignored,
            // so Live gives LIVE.
            return REMOTE;
        }
    }

    /**
     * One shared instance: empty() returns it every time, so its public fields must not be
     * changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Publication date of a podcast episode, as the feed gives it; parsed by DateParser. */
    public String pubDate;
    public String uri;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return (type == TrackType.ASSET);
    }

    public boolean isLocal()
    {
        return (type == TrackType.LOCAL);
    }

    public boolean isLiveStream()
    {
        return type.isLive();
    }

    /**
     * Remote files and podcast episodes can be downloaded into the cache; streams and bundled or
     * local files can't.
     */
    public boolean isDownloadable()
    {
        // Only the REMOTE type counts as downloadable.
        return (type == TrackType.REMOTE);
    }

    public boolean hasShareableUri()
    {
        return (uri != null && (uri.startsWith("http://") || uri.startsWith("https://")));
    }

    public boolean isSameAs(AudioItem other)
    {
        // Two items match when both address and title are equal, with null matching null. Type and
        // all other fields are ignored.
        return (other != null && equal(uri, other.uri) && equal(title, other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls match; a null never matches a non-null item.
        return (a == b || (a != null && a.isSameAs(b)));
    }

    private static boolean equal(String a, String b)
    {
        return (a == null ? b == null : a.equals(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Fields are written in a fixed order that createFromParcel reads back in exactly the same
        // order. A new field must be added at the same place in both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels as its enum name and is read back with valueOf.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
