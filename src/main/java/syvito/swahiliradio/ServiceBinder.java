/*
 * Generic binder that carries a weak reference to the service that made it.
 */
package syvito.swahiliradio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; they read the service from serviceRef.
 */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service)
    {
        // Weak, so clients holding the binder don't keep a destroyed service alive. get() can
        // return null, and callers must check for it.
        serviceRef = new WeakReference<>(service);
    }
}
