/*
 * An IntentService that only handles the SET_DOWNLOADED action. It takes the cache file name, key
 * and path from the extras, and uses the map AudioCacheService has registered for that file, or
 * else reads it from disk, or else starts an empty one. It marks the key as stored and DOWNLOADED
 * with the path and writes the map back. It runs in the foreground with the saver's notification,
 * then broadcasts SAVED or ERROR with all of the request's extras copied.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Records a finished download (KEY, downloaded to PATH) in a cache file other than the current
// one, in the foreground.
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // A map loaded or created here is used only for this update and is never
                // registered, so the change reaches others through the file alone.
                map = getFileStreamPath(fileName).exists()
                    ? AudioCacheMap.readFile(this, fileName, AudioCacheService.cacheSize())
                    : new AudioCacheMap(AudioCacheService.cacheSize(), null);
            }
            // The path and cached flag are set before the status, because setStatus notifies the
            // status listener, which should already find them.
            map.setFilePath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeFile(this, fileName);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, so receivers get the file name, key and path back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
