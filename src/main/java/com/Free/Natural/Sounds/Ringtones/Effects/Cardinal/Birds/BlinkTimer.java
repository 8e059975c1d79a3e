/*
 * Repeating main-thread timer: a self-reposting Runnable calls the task, then posts itself again
 * after interval milliseconds, until stop removes it and clears running.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.os.Handler;
import android.os.Looper;

// Runs a task every interval on the main thread while running; the owner posts runnable to start.
public class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    long interval = 500;
    boolean running;
    final Runnable runnable;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Ends the chain without reposting, so clearing running stops even a run that was
                // already queued.
                if (!running) {
                    return;
                }
                task.run();
                // The delay is measured from the end of one run, and a changed interval applies
                // from the next post.
                handler.postDelayed(this, interval);
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
