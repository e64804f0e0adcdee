/*
 * Repeats a task on the main thread's Handler while started: start queues one tick, and each tick
 * runs the task and queues the next. Stop clears the flag and removes the queued tick, which ends
 * the chain.
 */
package syvito.swahiliradio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, to blink a view.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (!running) return;
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        // Without this guard a second start would queue a second chain of ticks, and the task
        // would run twice as often.
        if (running) return;
        running = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
