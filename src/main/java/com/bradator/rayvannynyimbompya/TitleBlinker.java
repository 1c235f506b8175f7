/*
 * Posts tick to a main-looper Handler, so the toggle always runs on the main thread whichever
 * thread calls start or stop.
 */
package com.bradator.rayvannynyimbompya;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread at a fixed interval while started.
 */
public class TitleBlinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            // Reposting after each toggle keeps the 500 ms chain going until stop removes the
            // pending post; the first toggle comes one interval after start.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public TitleBlinker(Runnable toggle) {
        this.toggle = toggle;
    }

    /** Starts blinking; a call while already started keeps a single schedule. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
