package syvito.swahiliradio;

/**
 * Station 116543's screen, of which the app holds only the track-info part that its $16..$19
 * callbacks use. Nothing in the app opens it.
 */
public class Audio116543 extends TrackInfoScreen
{
}
