/*
 * A synchronized least-recently-used store of CacheItem records keyed by remote uri, built on an
 * access-ordered LinkedHashMap. Every setter creates the item if needed while holding the lock,
 * then calls evictOverflow outside it, so evicted items' files are deleted and the listener runs
 * without the map being held. Items go to and from JSON through toJson and fromJson, and to and
 * from the app's private files through writeFile and readFile. newFilePath names download files by
 * the MD5 of the uri, inside an audio_cache folder of the app's files.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The audio cache's items keyed by uri, at most maxSize of them; the least recently used goes
// first, and its downloaded file with it.
public class AudioCacheMap {

    public interface EvictionListener {
        // evicted: whether the item's file could be deleted.
        void onEvicted(String key, String filePath, boolean evicted);
    }

    /**
     * Has maxSize 0, so any setter on it evicts the item it just created; it can never keep
     * entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    // The cache file of the player screen, which holds its downloaded tracks.
    static final String PLAYER_CACHE = "audio_cache.dat";

    /**
     * Told of every setStatus after the lock is released; null means no one listens.
     */
    public AudioCacheApi.StatusListener statusListener;
    public EvictionListener evictionListener;
    private final int maxSize;
    /**
     * The true argument orders iteration from least to most recently accessed, and get counts as
     * an access as well as put, so reads such as getItem and isCached also refresh an item;
     * containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, EvictionListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    // The item, or CacheItem.empty() for an unknown key.
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        // Eviction runs after the lock is released. The touched item is now the most recent, so it
        // survives unless maxSize is 0.
        evictOverflow();
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * These are two separate updates, each with its own lock and eviction pass, so another thread
     * may see the new progress before the new status.
     */
    public void setItemStatus(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        evictOverflow();
    }

    public void setCached(String key, boolean cached) {
        synchronized (this) {
            obtain(key).stored = cached;
        }
        evictOverflow();
    }

    public synchronized boolean isCached(String key) {
        // contains guards the lookup, so an unknown key gives false instead of failing on a null
        // item, and the get also marks the item as recently used.
        return contains(key) && items.get(key).stored;
    }

    public void setFilePath(String key, String path) {
        synchronized (this) {
            // Null becomes an empty path, which evictOverflow treats as the item having no file.
            obtain(key).fileName = (path != null) ? path : "";
        }
        evictOverflow();
    }

    // The item's file path, or "" when it has none.
    public synchronized String getFilePath(String key) {
        return contains(key) ? items.get(key).fileName : "";
    }

    // A file for the uri in the cache folder, named by its cache key and keeping its ending.
    public String newFilePath(String key) {
        String name = (key != null) ? key : "";
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String ending = (dot >= 0) ? name.substring(dot) : "";
        return new File(getDirectory(), getCacheKey(key) + ending).getAbsolutePath();
    }

    // A name for the uri that is safe in a file system: the hex MD5 of the uri.
    public String getCacheKey(String key) {
        try {
            // String.valueOf turns a null key into the text "null", so a null key still hashes
            // instead of throwing.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(key).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte, so the 16-byte MD5 always gives a
                // 32-character name.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5 and UTF-8 must exist on every Java platform, so these checked exceptions are
            // rethrown unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    public String getDirectory() {
        // Needs App.get(), so it only works after the application's onCreate; the folder is only
        // named here.
        return new File(App.get().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    // Adds the other map's items; where both hold one, the downloaded one wins.
    public void merge(AudioCacheMap other) {
        List<CacheItem> incoming;
        // The other map's values are copied under that map's lock alone, so the two locks are
        // never held together, and two maps merging into each other from two threads cannot
        // deadlock.
        synchronized (other) {
            incoming = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : incoming) {
                CacheItem own = items.get(item.key);
                // An item is taken when this map lacks its key, or when the incoming item is
                // stored and this one is not; otherwise this map keeps its own item. The incoming
                // object itself is inserted, so both maps then share it.
                if (own == null || (item.stored && !own.stored)) {
                    items.put(item.key, item);
                }
            }
        }
        evictOverflow();
    }

    /**
     * Callers must hold the lock. A missing key gets a fresh CacheItem inserted as the most
     * recently used; an existing item is refreshed by the get.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    // Removes the least recently used items past maxSize, deleting their files.
    private void evictOverflow() {
        // Victims are collected under the lock, but files are deleted afterwards, which keeps file
        // I/O and listener calls out of the synchronized section.
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            // The iterator starts at the least recently used entry, and removing through it keeps
            // it valid. With maxSize 2 and items A, B, C in use order, only A is removed.
            while (items.size() > maxSize && eldest.hasNext()) {
                evicted.add(eldest.next().getValue());
                eldest.remove();
            }
        }
        for (CacheItem item : evicted) {
            // Items with no file path are dropped without a delete or a listener call.
            if (item.fileName.length() > 0) {
                File file = new File(item.fileName);
                // A file that is already gone counts as deleted.
                boolean deleted = !file.exists() || file.delete();
                EvictionListener listener = evictionListener;
                if (listener != null) {
                    listener.onEvicted(item.key, item.fileName, deleted);
                }
            }
        }
    }

    /**
     * Items are written in iteration order, least recently used first, so fromJson rebuilds the
     * same order.
     */
    String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("key", item.key).put("fileName", item.fileName)
                    .put("stored", item.stored).put("status", item.status.name()).put("progress", item.progress));
            }
        }
        return array.toString();
    }

    // Writes the map to the app's file fileName.
    void writeFile(Context context, String fileName) throws IOException {
        try {
            Playlist.writeText(context, fileName, toJson());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // The map saved in the app's file fileName.
    static AudioCacheMap readFile(Context context, String fileName, int maxSize) throws IOException {
        return fromJson(Playlist.readText(context.openFileInput(fileName)), maxSize);
    }

    // The map saved by toJson, oldest used item first.
    static AudioCacheMap fromJson(String json, int maxSize) throws IOException {
        // The loaded map has no eviction listener; a caller that wants one sets the public field.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem(entry.getString("key"));
                item.fileName = entry.getString("fileName");
                item.stored = entry.getBoolean("stored");
                item.status = CacheItem.CacheState.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                // Inserting in file order restores the usage order, and the last entry read
                // becomes the most recently used.
                map.items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing field, a wrong type or an unknown status name all surface as one
            // IOException, so callers handle a single failure type.
            throw new IOException("Broken cache file", e);
        }
        // A file holding more items than the given maxSize is trimmed here, oldest first, and
        // their files are deleted without any listener being told.
        map.evictOverflow();
        return map;
    }
}
