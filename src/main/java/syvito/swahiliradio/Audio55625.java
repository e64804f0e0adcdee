package syvito.swahiliradio;

/**
 * Station 55625's screen, of which the app holds only the track-info part that its $16..$19
 * callbacks use. Nothing in the app opens it.
 */
public class Audio55625 extends TrackInfoScreen
{
}
