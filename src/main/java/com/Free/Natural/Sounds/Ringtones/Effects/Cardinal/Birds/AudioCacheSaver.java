/*
 * An IntentService that writes one registered cache map to disk. It looks the map up in
 * AudioCacheService by the FILENAME extra, writes it to the app's private file of that name, and
 * reports SAVED or ERROR in a local broadcast carrying the file name. The write runs with a
 * foreground notification, which keeps the service alive during it, and savingNotification is
 * shared with AudioCacheUpdater.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the cache map that AudioCacheService registered under FILENAME to that file in the
// app's files, in the foreground.
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Starts as ERROR, so both an unregistered name and a failed write report ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeFile(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Passing true removes the notification as well as leaving the foreground.
        stopForeground(true);
        Intent broadcast = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // The foreground notification of a cache file being written, on the "audio_cache" channel.
    static Notification savingNotification(Context context) {
        // Built from the system sync icon and the saving title only, on the "audio_cache" channel
        // id.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(context.getString(R.string.status_saving_cache)).build();
    }
}
