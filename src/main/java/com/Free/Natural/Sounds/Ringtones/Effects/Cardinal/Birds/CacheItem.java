/*
 * Mutable record for one cached audio track: a fixed key plus file path, stored flag, state and
 * saved position that callers update in place.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

// One entry of the audio cache: a remote track, its downloaded file and its state.
public class CacheItem {

    // Download and playback state of an entry; broadcast by name.
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance for every caller of empty(), so a change to its fields is seen by them
     * all.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String key;
    // Absolute path of the downloaded file; "" until one is given.
    public String fileName = "";
    // Whether the file is downloaded and kept.
    public boolean stored;
    /**
     * NONE until a download or playback step sets another state.
     */
    public CacheState status = CacheState.NONE;
    // Saved playback position, in milliseconds.
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
