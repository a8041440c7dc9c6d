/*
 * Calls a given Runnable every 500 ms on the main thread, from start until stop.
 */
package com.privator.five_lights;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick repeatedly on the main thread while started; the screens use it to blink the
 * current-time label while paused.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop posts itself again after each tick. The first tick comes one period after
            // start.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; does nothing while already started.
     */
    public void start() {
        // The flag stops a second start from posting another loop, which would double the tick
        // rate.
        if (running)
            return;
        running = true;
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    /**
     * Removes the pending ticks.
     */
    public void stop() {
        running = false;
        // The Runnable is removed from the main handler's queue, and start can later resume
        // ticking.
        handler.removeCallbacks(loop);
    }
}
