/*
 * Plain holder of four text tags, each null until set.
 */
package syvito.swahiliradio;

/**
 * The tags read from an audio file.
 */
public class TrackDetails
{
    public String title;
    public String artist;
    public String album;
    public String year;
}
