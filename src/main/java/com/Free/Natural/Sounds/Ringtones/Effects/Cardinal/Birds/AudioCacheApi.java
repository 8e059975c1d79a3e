/*
 * Contract of the audio cache. Every method takes the remote uri as the item's key and covers
 * lookup, file location, starting a download, deletion, and the cached, progress and status
 * fields, while StatusListener is told of status changes.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.PendingIntent;

// What the audio cache offers its clients; items are keyed by their remote uri.
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    CacheItem getCacheItem(String fromUri);

    String getCacheDirectory();

    String getCacheKey(String fromUri);

    String getFilePath(String fromUri);

    boolean delete(String fromUri);

    boolean download(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    void setCached(String fromUri, boolean cached);

    void setItemStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.CacheState status);
}
