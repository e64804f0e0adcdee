package syvito.swahiliradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import stationhost.StationHost;

import static org.robolectric.Shadows.shadowOf;

/** The stand-in station host on the port the station data names, and a local broadcast recorder. */
final class TestHost
{
    private static StationHost host;

    /**
     * Starts the host, once, and gives the test a new process's local broadcasts: the support
     * library keeps them in a static that would otherwise reach the screens of earlier tests.
     */
    static synchronized void start() throws IOException
    {
        // Only the first call, or the first after stop, starts a host; later calls just reset the
        // broadcasts.
        if (host == null) host = StationHost.start(8181, new File("stubs/host/www"));
        try
        {
            // With mInstance cleared, the next getInstance builds a new manager without the
            // receivers of earlier screens; a renamed field fails the test through the
            // AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static synchronized void stop()
    {
        // Requires a running host, since host is dereferenced before being cleared.
        host.stop();
        host = null;
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> record(String... actions)
    {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // A filter matches an intent only if it holds every category the intent carries, so
        // DEFAULT is added to let intents with that category be recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        // The list fills as broadcasts arrive, and the receiver stays on the current manager until
        // start replaces it.
        return received;
    }

    static void idle()
    {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
