/*
 * A single method, so a lambda or anonymous class can receive it.
 */
package syvito.swahiliradio;

/**
 * Told the tags an AssetInfoTask or UrlInfoTask read, or null when it could read none.
 */
public interface InfoCallback
{
    void onTrackDetails(TrackDetails details);
}
