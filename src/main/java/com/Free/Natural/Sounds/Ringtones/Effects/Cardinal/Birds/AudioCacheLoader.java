/*
 * An IntentService that reads the cache file named by the FILENAME extra from the app's private
 * files into a map sized by AudioCacheService.cacheSize, on its worker thread. It registers the
 * map under that name, then sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or
 * ERROR. The broadcast carries the file name back and echoes the MERGE_AND_DELETE flag unchanged,
 * so the receiver decides what to do with the loaded map.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Reads a cache file of the app's files into a map and registers it with AudioCacheService
// before it reports LOADED.
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A null or empty name is treated like a missing file rather than being resolved against
        // the files directory.
        File file = (fileName != null && fileName.length() > 0) ? getFileStreamPath(fileName) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Registration comes before the broadcast, so a receiver of LOADED can already
                // fetch the map from AudioCacheService.
                AudioCacheService.putCache(fileName, AudioCacheMap.readFile(this, fileName, AudioCacheService.cacheSize()));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Defaults to false when the request carried no flag.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
