/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by source URI. It drives helper services
 * that download files, save and load the map to named cache files, and update cache files that are
 * no longer current, and it turns their local broadcasts into its own AudioCache broadcasts for
 * the UI. Requests arrive as start-command actions or as direct AudioCacheApi calls through the
 * binder. onCreate must run first, because it sets up the broadcast manager, the notification
 * channel and the four receivers that onDestroy later unregisters. Shared state includes a static
 * table of maps by cache file name, the current file name that each new download is tagged with,
 * guard names that block duplicate saves and loads, and a pending-URI set plus a counter that keep
 * the service in the foreground while downloads run. Status changes stamp a change time that is
 * compared with the last save time, so the map is written out when the last download finishes or
 * the service is destroyed.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages its own AudioCacheMap, and broadcasts
 * item status changes.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Assigned in onCreate; every registration and send in this class goes through it, so these
     * broadcasts travel only inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the current map belongs to. Only setCurrentFile assigns it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when their extra is empty, and download copies it
     * onto each downloader intent so that completion broadcasts can be matched against it later.
     */
    String currentFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Source URIs with a download started or reported by this service. It is created lazily and
     * reset to null when it empties, so every reader checks for null first; being a set, a
     * repeated add has no effect.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of startForegroundNotification calls not yet matched by decrementActiveDownloads; when
     * it reaches zero the cache is saved and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * When non-empty, names a cache file to load once the running save ends: the saver receiver
     * loads and clears it, and loadCache clears it when it starts that same load itself.
     */
    private String pendingFileName = "";
    /**
     * Name handed to the running AudioCacheLoader. loadCache ignores a request for the same name,
     * and the loader receiver clears it on a matching result; it only becomes "" in onCreate, so
     * it is null before that.
     */
    private String loadingFileName;
    /**
     * Name handed to the running AudioCacheSaver. startSaving ignores a second save of the same
     * name until the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * Wall-clock milliseconds of the latest status change, load or merge; hasChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts. Example: a save starts at 1000, an item changes at 1500, SAVED
     * arrives at 2000; lastSaveTime becomes 1000, and 1500 > 1000 keeps the cache dirty so the
     * next check saves again.
     */
    private long saveStartTime;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver audioCacheSaverReceiver;
    private AudioCacheLoaderReceiver audioCacheLoaderReceiver;
    private AudioCacheUpdaterReceiver audioCacheUpdaterReceiver;
    // Cache maps shared by cache file name.
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional outside listener, called after each status broadcast; when null, status changes are
     * only broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Called by an AudioCacheMap with the evicted key, its file path and whether the file was
     * deleted. It is installed on every map this service adopts, so evictions turn into DELETED or
     * ERROR broadcasts.
     */
    private AudioCacheMap.EvictionListener evictionListener
        = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onEvicted(String key, String filePath, boolean evicted)
        {
            if (evicted) {
                // We have successfully deleted the file for the
                // item that was evicted.
                broadcastDeleted(key, filePath);
            } else {
                // We were unable to delete the file for one reason
                // or another. Notify UI so it can take some user
                // action if necessary.
                broadcastErrorWithMessage(key, getString(
                    R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Field initializers run in textual order, so evictionListener above is already assigned here;
     * declaring it below this line would hand the map a null listener. The status listener is
     * declared later and is therefore attached in onCreate instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheSize(), evictionListener);
    /**
     * Attached as statusListener to each map the service adopts, in onCreate, setCurrentFile and
     * mergeAndDeleteCache. It is what makes item changes visible to hasChanges and to the UI.
     */
    private StatusListener internalStatusListener
        = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState statusCode)
        {
            // Marks the cache dirty before anything else, so saveIfChanged and ONLY_IF_CHANGED
            // saves see this change.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast first, then notify the listener (if defined).
            broadcastStatusChange(key, statusCode);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, statusCode);
            }
        }
    };

    /**
     * Capacity argument passed to every AudioCacheMap constructed in this class.
     */
    static int cacheSize()
    {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new AudioServiceBinder built around this service, through which clients
        // reach the AudioCacheApi methods directly.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come before the receiver registrations below, which all use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; the id "audio_cache" must match the one
        // used in getNotificationBuilder, or the foreground notification would have no channel on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Set up notification channel.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure we have a usable cacheMap member.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The field initializer normally supplies the map already; this replaces a null map or
            // the shared EMPTY instance so the service never writes items into that shared
            // placeholder.
            cacheMap = new AudioCacheMap(cacheSize(), evictionListener);
        }
        // Set our own status change listener.
        cacheMap.statusListener = internalStatusListener;

        // Register listener for FileDownloader class broadcasts.
        if (fileDownloaderReceiver == null) {
            // The null check means the registration happens once per service instance; onDestroy
            // clears the field after unregistering.
            IntentFilter intentFilter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // Register listener for AudioCacheSaver class broadcasts.
        if (audioCacheSaverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheSaverReceiver = new AudioCacheSaverReceiver();
            if (audioCacheSaverReceiver != null) {
                broadcastManager.registerReceiver(audioCacheSaverReceiver, intentFilter);
                // Starts with no save in progress, so the first startSaving for any non-empty name
                // goes ahead.
                savingFileName = "";
            }
        }
        // Register listener for AudioCacheLoader class broadcasts.
        if (audioCacheLoaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheLoaderReceiver = new AudioCacheLoaderReceiver();
            if (audioCacheLoaderReceiver != null) {
                broadcastManager.registerReceiver(audioCacheLoaderReceiver, intentFilter);
                // Starts with no load in progress, so the first loadCache for any non-empty name
                // goes ahead.
                loadingFileName = "";
            }
        }

        // Register listener for AudioCacheUpdater class broadcasts.
        if (audioCacheUpdaterReceiver == null) {
            // Results from AudioCacheUpdater, which records downloads for cache files that were no
            // longer current when they finished.
            IntentFilter intentFilter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (audioCacheUpdaterReceiver != null) {
                broadcastManager.registerReceiver(audioCacheUpdaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action is dereferenced directly, so every start intent must carry one of the actions
        // tested below; any other action falls through to the return with no effect.
        String action = intent.getAction();
        String fileName;
        String fromUri;
        if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.action.START")) {
            // Nothing to do here; initialization is done in onCreate.
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.action.SAVE_CACHE")) {
            // Allow property with null fileName to save the last
            // loaded fileName.
            fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME");

            // Example: SAVE_CACHE with no FILENAME extra while currentFileName is "birds" saves
            // "birds"; if both are empty, startSaving receives an empty or null name and does
            // nothing.
            if ((fileName == null || fileName.length() == 0)
                && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED true, the save runs only when lastChangeTime is later than
            // lastSaveTime; without it the save is unconditional.
            boolean onlyIfChanged = intent.getBooleanExtra(
                "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.action.LOAD_CACHE")) {
            // Allow property with null fileName to load the last
            // loaded fileName.
            fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME");

            // Same fallback as for saving; loadCache then drops empty names and names already
            // being loaded.
            if ((fileName == null || fileName.length() == 0)
                && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            loadCache(fileName);
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.action.SET_ITEM")) {
            // Nothing is done for this action.
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE becomes download's overwrite argument; a missing AUTOPLAY_INTENT extra
            // yields null, which download accepts.
            fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUTOPLAY_INTENT");
            download(fromUri, force, autoplay, autoplayIntent);
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.action.DELETE")) {
            // The result of delete is not reported here; the outcome reaches the UI through
            // status, DELETED or ERROR broadcasts.
            fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI");
            delete(fromUri);
        }

        // Not sticky: after the process is killed the service is not restarted with a null intent,
        // which is why onStartCommand can read the action without a null check.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Each receiver registered in onCreate is unregistered here and its field cleared, so a
        // later onCreate on a new instance registers fresh ones.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheSaverReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheSaverReceiver);
            audioCacheSaverReceiver = null;
            savingFileName = "";
        }
        if (audioCacheLoaderReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheLoaderReceiver);
            audioCacheLoaderReceiver = null;
            loadingFileName = "";
        }
        if (audioCacheUpdaterReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheUpdaterReceiver);
            audioCacheUpdaterReceiver = null;
        }
        // Runs after the receivers are gone, so a save started here completes without this
        // instance seeing its SAVED broadcast or updating lastSaveTime.
        saveIfChanged();

        // cacheMaps is static and may still hold this map under a file name, so both listeners are
        // detached to stop the map from calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Returns the part after the last separator. Examples: "/data/files/a.mp3" gives "a.mp3",
     * "C:\x\b.wav" gives "b.wav", "song.mp3" is returned unchanged and null gives "". Backslashes
     * are looked for only when there is no forward slash, so "a\b/c" gives "c".
     */
    static String fileNameOf(String filePath)
    {
        if (filePath == null) {
            return "";
        }
        // Find the last Unix slash.
        int lastSlash = filePath.lastIndexOf('/');
        if (lastSlash < 0) {
            // Try Windows.
            lastSlash = filePath.lastIndexOf('\\');
        }
        if (lastSlash >= 0) {
            filePath = filePath.substring(lastSlash + 1);
        }
        return filePath;
    }

    /**
     * Lazily creates the set; adding a URI that is already there changes nothing.
     */
    private void addPending(String fromUri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Static and given a context, so the loader receiver can call it with the outer service. Null
     * or empty names are skipped; otherwise a true flag is stored under "notfound_" plus the name
     * in the private "AudioCacheService" preferences, written asynchronously by apply.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(fileName)), true);
                    editor.apply();
                }
            }
        }
    }

    final void saveCache(String fileName)
    {
        // All checks happen in startSaving, which receives the current map.
        startSaving(fileName, cacheMap);
    }

    @Override
    public final void setProgress(String fromUri, int progress)
    {
        // These setters forward to the current map and do nothing once onDestroy has nulled it;
        // status changes made through the map reach internalStatusListener and are broadcast.
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, int progress,
                                    CacheItem.CacheState statusCode)
    {
        // Sets progress and status in one map call.
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, progress, statusCode);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState statusCode)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, statusCode);
        }
    }

    /**
     * Tells the UI that a source URI now has a local file at toPath.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shared by saver and loader cancellations; the extra holds the cache file name, not a source
     * URI.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public final void setCached(String fromUri, boolean cached)
    {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, cached);
        }
    }

    @Override
    public final boolean download(String fromUri)
    {
        // Plain download: a cached copy is reused, and nothing is played afterwards.
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent)
    {
        // A URI already in flight reports success without starting a second download, even when
        // overwrite is requested.
        if (isPending(fromUri)) {
            return true;
        }
        // A null or empty URI, or a map already released by onDestroy, falls to the final return
        // false.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // Already downloaded; only report it if the file is still there.
                String toPath = cacheMap.getFilePath(fromUri);
                // If the recorded file has disappeared, execution falls through and the item is
                // downloaded again into a new path.
                if (new File(toPath).exists()) {
                    // Setting READY fires the status broadcast through internalStatusListener;
                    // ALREADY_IN_CACHE follows it.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    // A cached item asked to autoplay is played from the cache at once.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException cex) {
                            // The pending intent was canceled, so nothing is sent here.
                        }
                    }
                    return true;
                }
            }
            // When no network is available nothing is changed and the method returns false.
            if (NetworkUtils.isAvailable()) {
                // Status is QUEUED before any work, so the UI sees the request even before the
                // downloader reports DOWNLOADING.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory if needed; the result is not checked and an existing
                // directory is left as is.
                new File(cacheMap.getDirectory()).mkdirs();
                // A fresh path is stored in the map and read back for TO_PATH, so the downloader
                // writes to exactly the path the map records.
                String filePath = cacheMap.newFilePath(fromUri);
                cacheMap.setFilePath(fromUri, filePath);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", fromUri);
                downloader.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TO_PATH",
                                    cacheMap.getFilePath(fromUri));
                downloader.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.ACCEPT_HEADER",
                                    "audio/*");
                downloader.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUTOPLAY", autoplay);
                // The current cache file name travels with the download; if the user switches
                // files before it finishes, the receiver sees a mismatch and hands the result to
                // AudioCacheUpdater instead.
                downloader.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUDIO_CACHE_FILENAME",
                                    currentFileName);
                downloader.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                }
                // The downloader is told not to overwrite whatever the overwrite argument was;
                // that argument only decides whether a cached copy is skipped above.
                downloader.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
                // Enters the foreground and raises activeDownloads before the downloader starts;
                // the matching decrement comes from a DOWNLOADED, CANCELLED or ERROR broadcast for
                // this URI.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloader);
                // Marks the URI in flight only after the downloader is started, so a repeat call
                // for it returns early at isPending.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    final boolean isPending(String fromUri)
    {
        // False for a null URI or when no download is pending.
        return pendingDownloads != null
            && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Generic failure with an empty FILE extra, used when no message or key is available.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public final boolean delete(String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // delete returns false when the item is not cached, even if the file exists. It
            // returns true once the item is cached, including when the stored path is empty.
            if (cacheMap.isCached(fromUri)) {
                // The item is in the cache, so request the backing file
                // to be deleted.
                final String path = cacheMap.getFilePath(fromUri);
                // An item that is cached but has an empty path is left untouched, yet the method
                // still reports true.
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback reads the cacheMap field when it runs, so it updates
                        // whichever map is current at that moment.
                        AsyncFileDeleter deleter
                            = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean result)
                            {
                                if (result) {
                                    // Returned true. Broadcast status and do housekeeping.
                                    cacheMap.setCached(fromUri, false);
                                    // A successfully deleted item ends as not cached with status
                                    // READY; the DELETED broadcast carries the path that was
                                    // removed.
                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    // Unable to delete the file; return an error.
                                    broadcastErrorWithMessage(fromUri, getString(
                                        R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // Schedule the file to be deleted asynchronously.
                        deleter.execute(path);
                    } else {
                        // We didn't need to call the async deleter because we
                        // couldn't find the file. Just mark the flags in cacheMap.
                        cacheMap.setCached(fromUri, false);
                        // No DELETED broadcast is sent here; the UI learns of the change only
                        // through the status broadcast from the map.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            } else {
                // Not in the cache, so do nothing.
                return false;
            }
        }
        return false;
    }

    /**
     * Switches the current map to the one registered under fileName and records fileName as
     * current. The loader receiver calls it with merge true after a load of the current file
     * completes.
     */
    final void setCurrentFile(String fileName, boolean merge)
    {
        // The map may already exist, either from merging an old
        // map or from previous calls to setCurrentFile. Reuse
        // that map if it exists.
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            // The previous current map is replaced without merging; its items live on only if
            // cacheMaps still holds it under another name.
            cacheMap = new AudioCacheMap(cacheSize(), evictionListener);
            cacheMap.statusListener = internalStatusListener;
            // Registered before loading starts, so getCache can find it by name while the load is
            // running.
            putCache(fileName, cacheMap);

            // The load is asynchronous; currentFileName is set below in this same call, before the
            // loader's LOADED broadcast can be handled, so the receiver's name check matches.
            loadCache(fileName);
        } else {
            // Reassign listeners.
            map.evictionListener = evictionListener;
            // Listeners are reattached because a map found in the static table may have been
            // detached by an earlier onDestroy or never attached at all.
            map.statusListener = internalStatusListener;

            // Merge the current cacheMap items into the found map.
            if (merge && cacheMap != null && map != cacheMap) {
                // Direction matters: items from the old current map are merged into the found map,
                // which then becomes current.
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri)
    {
        // After onDestroy these lookups answer with empty values: an empty item, false, or "".
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String fromUri)
    {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final String getFilePath(String fromUri)
    {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final String getCacheKey(String fromUri)
    {
        if (cacheMap != null) {
            return cacheMap.getCacheKey(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Needs a non-empty name, a map, and no save of the same name already running. Example: two
     * SAVE_CACHE requests for "birds" in a row start one save; the second is ignored until the
     * first reports back. Starting a save of another name replaces savingFileName, so the first
     * save's result no longer matches and is dropped.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0
            && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);

            // Link our cacheMap to the map that we are about to save.
            putCache(fileName, cacheMap);

            saver.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Recorded so that SAVED can set lastSaveTime to the moment the save began rather than
            // when it ended.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, which from Android O on lets it start while the app
            // is in the background.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Sent when a download request is answered from an existing cached file.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the cache file name that finished loading or merging.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    private boolean hasChanges()
    {
        // lastChangeTime is set on every status change and on loads and merges. lastSaveTime is
        // set only when the saver reports SAVED for the file being saved, to the time that save
        // started, so changes made while it ran still count. Both are wall-clock milliseconds, so
        // equal values count as unchanged.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused; callers change its content text and progress on this single
        // shared builder, so each build reflects the latest update.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Resetting the set to null when it empties is why isPending and addPending test for null.
     */
    private void removePendingDownload(String fromUri)
    {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads started make the count 2; the first completion leaves 1 and stays in
     * the foreground, the second reaches 0, saves if anything changed and removes the
     * notification. Clamping at zero keeps extra decrements from driving the count negative.
     */
    private void decrementActiveDownloads()
    {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(/* removeNotification */ true);
        }
    }

    /**
     * Saves under currentFileName; if that name is empty, startSaving does nothing.
     */
    private void saveIfChanged()
    {
        if (hasChanges()) {
            saveCache(currentFileName);
        }
    }

    /**
     * Needs a non-empty name that is not already being loaded. loadingFileName is set before the
     * loader starts, so a request for the same name made meanwhile is dropped; the loader is
     * started as a plain service, unlike the saver.
     */
    final void loadCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0
            && !fileName.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loader);

            // A load started directly satisfies a deferred request for the same file, so the saver
            // receiver will not load it a second time.
            if (fileName.equals(pendingFileName)) {
                // We are now loading it, so clear the pending file name.
                pendingFileName = "";
            }
        }
    }

    @Override
    public final String getCacheDirectory()
    {
        // Returns "" once the map has been released by onDestroy.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Each downloader broadcast is treated as belonging to the current cache file when its
     * AUDIO_CACHE_FILENAME matches currentFileName; otherwise it is applied to the map only if the
     * map already holds that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This extra is the currentFileName that download copied onto the downloader intent
            // when the download started.
            String audioCacheFileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the current cache file.
            boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI");
                // cacheMap is dereferenced without a check; it is null only after onDestroy, which
                // unregisters this receiver first.
                if (fromUri != null && fromUri.length() > 0
                    && (isCurrentFile || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TO_PATH");
                    // A download reported from outside this service is added to the pending set as
                    // well, so its completion can release the foreground count.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }


            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Update the item status to DOWNLOADED and rebroadcast.
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TO_PATH");
                        // Marking the item cached before setting DOWNLOADED means listeners
                        // reacting to that status already see it as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Fire the autoplay intent; for another cache file the updater's SAVED does.
                        boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUTOPLAY", false);
                        if (autoplay && isCurrentFile) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // The pending intent was canceled, so nothing is sent here.
                                }
                            }
                        }

                        // Must be computed before removePendingDownload, which would otherwise
                        // make isPending false.
                        boolean wasActiveDownload = isCurrentFile
                            || isPending(fromUri);
                        // Remove from the pending downloads list if it was there.
                        removePendingDownload(fromUri);

                        // Send the broadcast; for another cache file the updater's SAVED does.
                        if (isCurrentFile) {
                            // For another cache file, the UI hears DOWNLOADED only once
                            // AudioCacheUpdater reports SAVED.
                            broadcastDownloaded(fromUri, toPath);
                        }

                        // Keep track of when we need to stopForeground and saveCache.
                        if (wasActiveDownload) {
                            // Only downloads this service counted release the foreground; a
                            // broadcast for an unknown URI of another file does not change the
                            // count.
                            decrementActiveDownloads();
                        }
                    }

                    // Downloads for another cache file are recorded by AudioCacheUpdater.
                    if (!isCurrentFile) {
                        // Runs for any other cache file, even when the current map also holds the
                        // URI; startAudioUpdater does nothing if the file name, key or path is
                        // empty.
                        String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TO_PATH");
                        startAudioUpdater(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
                return;
            }
            // Progress only updates the notification; the map and the UI broadcasts are left as
            // they are.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                    && (isCurrentFile || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TO_PATH");
                    // The notification shows just the file name, for example "a.mp3" for
                    // "/data/files/a.mp3".
                    String fileName = toPath != null ? fileNameOf(toPath) : "";
                    // Byte counts are narrowed to int for setProgress, so a value above
                    // Integer.MAX_VALUE wraps.
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) progressBytes, /* indeterminate */ false)
                        .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // A cancel for a URI not in the current map still releases the foreground count when
            // that URI was pending.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                    && (isCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // Taken before the pending entry is removed, for the same reason as in the
                    // DOWNLOADED branch.
                    boolean wasActiveDownload = isCurrentFile
                        || isPending(fromUri);
                    if (wasActiveDownload) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                } else if (isPending(fromUri)) {
                    // A download of a cache file switched away from, which the current map lacks.
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
                return;
            }
            // The status becomes ERROR before the broadcast, so listeners see the new status
            // first.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                    && (isCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // The downloader's message goes out in the FILE extra, whereas
                    // broadcastErrorWithMessage uses ERROR_MESSAGE and puts the URI in FILE.
                    String errorMessage = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Send the error message in the file extra.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILE", errorMessage);

                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // Just do a plain error broadcast.
                        broadcastError();
                    }
                    // Remove from the list of pending files if it is there.
                    boolean wasActiveDownload = isCurrentFile
                        || isPending(fromUri);
                    if (wasActiveDownload) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                } else if (isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
                return;
            }
            // Any other type of download broadcast is ignored.
        }

        private void broadcastDownloading(String fromUri, String toPath)
        {
            Intent broadcast = new Intent();
            broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TO_PATH", toPath);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Acts only on results whose file name equals savingFileName; a result for a save that was
     * replaced or already cleared is dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Uses the start time, not the current time, so changes made while the save
                    // ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME", fileName);

                    broadcastManager.sendBroadcast(broadcast);
                    // Cleared before the deferred load starts, so a later save of the same name is
                    // allowed again.
                    savingFileName = "";

                    // A load deferred until the save finished is started now and its name cleared.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime untouched, so the cache stays dirty and the
            // next saveIfChanged tries again.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            // An error likewise leaves the cache dirty; the UI gets only the generic error
            // broadcast.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Separates normal loads, which must still be for the current file, from merge-and-delete
     * loads, whose map is merged into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // loadCache in this class never adds MERGE_AND_DELETE, so loads started by it
                    // always take the normal path.
                    boolean mergeAndDelete = intent
                        .getBooleanExtra(
                            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one and delete its file.
                        if (mergeAndDeleteCache(fileName)) {
                            // Merged items are new to the current map, so it is marked dirty and
                            // saved later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Verify fileName. The user may have switched files since the loader started.
                        if (fileName.equals(currentFileName)) {
                            // Adopts the map registered under fileName, merging into it whatever
                            // the current map held while the load ran.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                // Clear the pending file name if it is the one we have just loaded.
                                pendingFileName = "";
                            }
                            // Marks the cache dirty so the merged result is saved by the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                        // Otherwise, ignore this map since we are no longer interested in the file name.
                    }
                }
                return;
            }
            // Only the load this service is waiting for is reported as cancelled.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    // If the fileName matches the fileName being currently loaded,
                    // then clear the loadingFileName flag.
                    loadingFileName = "";
                }
                return;
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME");

                // For a merge the missing file is just recorded; markNotFound skips a null or
                // empty name.
                if (intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.MERGE_AND_DELETE", false)) {
                    // Remember that the cache file to merge was not found.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    // We weren't able to open the file, so broadcast an error.
                    broadcastError();
                    // If the fileName matches the fileName being currently loaded,
                    // then clear the loadingFileName flag.
                    loadingFileName = "";
                }
                return;
            }
            // For a merge the error produces no broadcast; for the load in progress a generic
            // error is sent and the guard cleared.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME");
                if (intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.MERGE_AND_DELETE", false)) {
                    // Errors while merging are ignored.
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    // If the fileName matches the fileName being currently loaded,
                    // then clear the loadingFileName flag.
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, keyed by the KEY extra that startAudioUpdater sets
     * to the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // File has been saved.
                    String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.PATH");

                    // Fire autoplay Intent.
                    boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUTOPLAY", false);
                    // AUTOPLAY and AUTOPLAY_INTENT arrive here because startAudioUpdater copied
                    // the downloader's extras onto the updater intent.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // The pending intent was canceled, so nothing is sent here.
                            }
                        }
                    }

                    // See if it was supposed to be a pending download.
                    boolean wasActiveDownload = isPending(fromUri);

                    // Remove it from pendingDownloads if it is there.
                    removePendingDownload(fromUri);

                    // Broadcast DOWNLOADED in any case.
                    broadcastDownloaded(fromUri, toPath);

                    // Decrement active downloads if it was a pending download.
                    if (wasActiveDownload) {
                        // Releases the foreground count only for URIs this service had marked
                        // pending.
                        decrementActiveDownloads();
                    }
                }
                return;
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.KEY");
                // A cancelled update ends the download for this service's purposes; no broadcast
                // is sent.
                if (fromUri != null && fromUri.length() > 0) {
                    // The updater was cancelled. If it was a pending download, decrement.
                    boolean wasActiveDownload = isPending(fromUri);
                    if (wasActiveDownload) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
                return;
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.KEY");
                // An update error is handled like a cancel: no broadcast, only the pending entry
                // and count are released.
                if (fromUri != null && fromUri.length() > 0) {
                    // Updater reported an error. If it was a pending download, decrement.
                    boolean wasActiveDownload = isPending(fromUri);
                    if (wasActiveDownload) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * The status goes out as the enum constant's name and the item key in the FILE extra;
     * receivers must compare names, not ordinals.
     */
    final void broadcastStatusChange(String key, CacheItem.CacheState status)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.STATUS", status.name());
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILE", key);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The message and the URI travel in separate extras here.
     */
    final void broadcastErrorWithMessage(String fromUri, String errorMessage)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent both for user deletes and for files removed on eviction.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Each call raises the count by one; repeated startForeground calls with the same id replace
     * the shown notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Copies every extra of the downloader broadcast, including AUTOPLAY and AUTOPLAY_INTENT, then
     * overrides the cache file name, key and path so the updater knows which file and entry to
     * change. Nothing starts unless all three are non-empty.
     */
    private void startAudioUpdater(String audioCacheFileName, String key,
                                   String path, Intent intent)
    {
        // Start service to update another cache file.
        if (audioCacheFileName != null
            && !audioCacheFileName.isEmpty()
            && key != null
            && !key.isEmpty()
            && path != null
            && !path.isEmpty()) {
            Intent updater = new Intent(
                "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // Copying the whole bundle lets the updater hand the autoplay extras back in its
                // SAVED broadcast.
                updater.putExtras(intent.getExtras());
            }
            updater.putExtra(
                "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUDIO_CACHE_FILENAME",
                audioCacheFileName);
            updater.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.KEY",
                             key);
            updater.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.PATH",
                             path);
            // Started as a foreground service, like the saver.
            ContextCompat.startForegroundService(this, updater);
        }
    }

    /**
     * Static, so the table outlives any one service instance and is reachable from other classes.
     * A null map removes the entry, which also keeps nulls out of the ConcurrentHashMap; an empty
     * name is ignored.
     */
    public static void putCache(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map is stored, or when no map is registered under
     * that name.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0
            && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    // Merges the cache loaded from fileName into the current one
    // and deletes that cache file.
    private boolean mergeAndDeleteCache(String fileName)
    {
        // Merging the current file into itself is refused; the caller then sends no LOADED
        // broadcast.
        if (fileName != null && fileName.length() > 0
            && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getCache(fileName);

            if (map != null) {
                // Hook up eviction and listener event handlers.
                if (map != null) {
                    // The loaded map receives this service's listeners before it becomes current,
                    // so its later changes are broadcast and counted as unsaved.
                    map.evictionListener = evictionListener;
                    map.statusListener = internalStatusListener;

                    // Merge the current items into the loaded map.
                    if (map != cacheMap
                        && cacheMap != null) {
                        // Current items are merged into the loaded map, which then replaces the
                        // current map and is registered under the current file name.
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    // Link the new cacheMap map in.
                    putCache(currentFileName, cacheMap);
                }

                // Delete the merged cache file.
                File file = getFileStreamPath(fileName);
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete runs asynchronously and its result is not used.
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    AsyncFileDeleter deleter =
                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success)
                            {
                            }
                        });
                    deleter.execute(filePath);
                }

                // Stores the same not-found flag that a FILE_NOT_FOUND merge result writes.
                markNotFound(this, fileName);

                // The loaded map is no longer kept under its own file name.
                if (fileName != null && fileName.length() > 0
                    && cacheMaps != null) {
                    // The merged map stays reachable under currentFileName only; its old name no
                    // longer maps to it.
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }
}
