package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
        startForeground(R.id.audio_cache_updater_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.status_saving_cache)).build());
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                File file = getFileStreamPath(fileName);
                map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                if (file.exists()) {
                    FileInputStream in = new FileInputStream(file);
                    try {
                        map = AudioCacheMap.fromJson(new String(Playlist.readAll(in), "UTF-8"), AudioCacheService.cacheSize());
                    } finally {
                        in.close();
                    }
                }
            }
            map.setFilePath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(map.toJson().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | org.json.JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
