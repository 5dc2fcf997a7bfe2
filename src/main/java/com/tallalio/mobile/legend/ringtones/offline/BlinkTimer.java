/*
 * Re-posts one Runnable on the main looper, so the task runs every PERIOD_MS until stop removes
 * it. The running flag only keeps start from posting twice.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second from start() until stop(). Starting a timer that
 * already runs changes nothing.
 */
public class BlinkTimer {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposts after the task has run, so a slow task pushes later ticks back instead of
            // overlapping them.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (running)
            return;
        running = true;
        // The first run comes one period after start, not immediately.
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
