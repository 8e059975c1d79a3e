/*
 * Keeps the application context in a static field from onCreate on; get() returns it, and it
 * returns null if called before the application's onCreate.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.Application;
import android.content.Context;

// The application: it hands its context to the helpers that have no Context parameter
// (NetworkUtils, NetworkState, AudioCacheMap).
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context get() {
        return context;
    }
}
