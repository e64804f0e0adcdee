/*
 * Builds the app's player and cache services once and registers their binders, so the screens bind
 * to these same instances. launch clears the static playlists of the station's playlist manager,
 * sets up the screen, and then calls run. run drains the queue of started services in order,
 * creating each service class on first use and keeping it by name, and idles the main looper after
 * each start so that starts triggered by other starts are handled too. await polls a condition
 * while letting the main looper run.
 */
package syvito.swahiliradio;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services as the system would for a launched screen: binds the player and the
 * cache service, and carries out each service start the app makes, in order.
 */
final class AppHarness
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /**
     * Services keyed by class name; they are reused so state carries over from one start to the
     * next.
     */
    private final Map<String, Service> services = new HashMap<>();

    AppHarness() throws Exception
    {
        TestHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The live stream never ends; files last 100 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioService.class.getName(), audio);
        services.put(AudioCacheService.class.getName(), cache);
        // AudioService is matched by component and the cache by its start action, so bindService
        // hands each one's binder to its caller.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("syvito.swahiliradio.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    <T extends Activity> T launch(Class<T> screen) throws ReflectiveOperationException
    {
        // A test starts as a new process would: its playlist manager holds no playlist yet.
        for (Field field : Class.forName(screen.getName().replace("_Episode", "") + "_PlaylistManager").getDeclaredFields())
        {
            // Only static fields of type Playlist are cleared; other static state stays.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class)
            {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Called after setup so the service starts the screen made while being created are carried
        // out before the test goes on.
        run();
        return activity;
    }

    /** Carries out the service starts made so far, and those they lead to. */
    void run()
    {
        // Idles first so that pending posts can make their starts.
        TestHost.idle();
        Intent next;
        // Loops until the queue is empty, since handling one start may queue others.
        while ((next = shadowOf(app).getNextStartedService()) != null)
        {
            start(next);
            TestHost.idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent)
    {
        try
        {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            Class<? extends Service> type = (Class<? extends Service>)Class.forName(name);
            if (service == null)
            {
                // An IntentService is built with buildIntentService and any other service with
                // buildService; each is created only once.
                service = (IntentService.class.isAssignableFrom(type) ? Robolectric.buildIntentService((Class<IntentService>)type).create().get() : Robolectric.buildService(type).create().get());
                services.put(name, service);
            }
            if (intent.getAction() != null && intent.getAction().endsWith("action.CANCEL"))
            {
                // A cancel is taken on the main thread, while the work it stops goes on.
                service.onStartCommand(intent, 0, 1);
            }
            else if (service instanceof IntentService)
            {
                // IntentService queues the intent for its worker; here it is handled at once.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // onHandleIntent is protected, so it is called by reflection, on the test thread,
                // before the next start is taken.
                handle.invoke(service, intent);
            }
            else
            {
                service.onStartCommand(intent, 0, 1);
            }
        }
        catch (ReflectiveOperationException e)
        {
            // A reflection failure becomes an AssertionError, so the test fails instead of going
            // on.
            throw new AssertionError(e);
        }
    }

    /** Waits for work off the main thread (lookups, deletes) to come back to it. */
    static void await(BooleanSupplier done) throws InterruptedException
    {
        // At most 500 tries 10 ms apart, about 5 s; on timeout it returns without failing, and the
        // caller's assertions decide.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
