/*
 * Holds two empty marker interfaces that a screen can implement to declare its callback roles
 * towards its list. The class itself can't be instantiated.
 */
package syvito.swahiliradio;

/**
 * The callback roles a screen takes on towards its list; they add no methods to the screen.
 */
public final class ActivityCallbacks
{
    private ActivityCallbacks()
    {
    }

    /** A screen that handles the results of the activities its list starts. */
    public interface ActivityResultCallback
    {
    }

    /** A screen that listens to its list's callbacks. */
    public interface ActivityCallbackListener
    {
    }
}
