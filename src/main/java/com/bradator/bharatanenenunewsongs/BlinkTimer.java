/*
 * Runs a task on the main thread every 500 ms. start() posts the first tick, each tick runs the
 * task and re-posts itself, and stop() removes the pending tick.
 */
package com.bradator.bharatanenenunewsongs;

import android.os.Handler;
import android.os.Looper;

/** Runs its task on the main thread at a steady beat, from start() until stop(). */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // The flag stops a second start() from posting a second chain of ticks, which would run
        // the task twice per beat.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
