/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through PlaylistLoader,
 * rejects it if too old, wraps it in a Playlist and hands it to AudioService. An expand builds a
 * new playlist from four string-array resources, using the static currentPlaylist as a template,
 * and may then save it. A save writes currentPlaylist to a file. Each status change is also
 * written to shared preferences, so the static helpers can read it from other components.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Playlist.PlaylistExpander;
import com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1600124377_766916a3c2_PlaylistManager extends IntentService {

    // Persistent Data
    private static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.FILENAME";

    // Data for Loading From Disk
    private static final String ACTION_LOAD =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.action.LOAD";
    /**
     * createLoadIntent puts 0 here, which turns the age check in loadPlaylist off; an intent
     * without this extra gets one day instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The loaded broadcast carries the filename and playlist id. The not-loaded one carries the
     * status name and the filename.
     */
    private static final String ACTION_PLAYLIST_LOADED =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Data for Expanding and Saving Files
    private static final String ACTION_EXPAND =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.action.SAVE";
	/**
	 * These four extras are string-array resource ids read by expand. A missing extra reads as 0,
	 * which getStringArray cannot resolve, so all four must be supplied.
	 */
	private static final String EXTRA_FILES_RES_ID =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A null filename passes the empty-string test in onHandleIntent, but savePlaylist then
     * rejects it with ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PLAYLIST_SAVED_ACTION =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Carries EXTRA_STATUS, plus the filename and playlist id only when the caller has them.
     */
    private static final String ERROR_ACTION =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.STATUS";

    /**
     * Intercepted in onStartCommand on the main thread, so it takes effect while an earlier
     * request is still running.
     */
    private static final String CANCEL_ACTION =
        "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.action.CANCEL";

    /**
     * Written by sendLoadSuccessBroadcast and sendExpandSuccessBroadcast. Read as the expand
     * template and as the playlist that ACTION_SAVE writes.
     */
    private static Playlist currentPlaylist; // static so it outlives this service instance.

    private LocalBroadcastManager broadcastManager;
    /**
     * setStatus keeps this and the STATUS preference in step; the static helpers read only the
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private final static String STATUS_PREF_KEY = "STATUS";
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. savePlaylist also replaces loader with a saving
     * loader.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives every later request on this instance reports
     * cancelled or skips its work.
     */
    private volatile boolean cancelled;

    public Audioplayer_1600124377_766916a3c2_PlaylistManager() {
        super("Audioplayer_1600124377_766916a3c2_PlaylistManager");
    }

    /**
     * Because the max age is 0, the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600124377_766916a3c2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel intent is still passed to super and queued, but onHandleIntent ignores it.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader field holds the saving loader, so it is left
        // untouched and the write can finish.
        if (status != PlaylistStatus.SAVING
           && loader != null
           && (loader.state == PlaylistLoader.LoadState.PENDING
               || loader.state == PlaylistLoader.LoadState.RUNNING)) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null
           && (expander.state == PlaylistExpander.ExpandState.PENDING
               || expander.state == PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Loading Status
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: with the default of 86400000, a file loaded 25 hours before this run is
            // treated as stale.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after the blocking load, because a cancel may have arrived meanwhile.
            if (cancelled
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            // A null result means NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist. The
            // status stays LOADING when the loader reports FAILED. The not-loaded broadcast passes
            // whichever status applies.
            if (loadedPlaylist != null) {
                sendLoadSuccessBroadcast(loadedPlaylist, filename);
            } else {
                // Not loaded: missing, stale or unreadable.
                sendLoadNotFoundBroadcast(filename);
            }
            return;
        }
        // Expanding Status
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId;
            // A template exists only after a successful load or expand, or after
            // setCurrentPlaylist.
            Playlist template = Audioplayer_1600124377_766916a3c2_PlaylistManager.currentPlaylist;
            if (template != null) {
                playlistId = template.id;
            } else {
                // Error, template is null
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            final int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel that arrived before this point skips the expansion, leaving
            // expandedPlaylist null.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, template.id);
            } else {
                expandedPlaylist = expand(
                    template,
                    audioFilesResId,
                    titleResId,
                    descriptionsResId,
                    trackTypesResId);
            }
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                handlePlaylistExpanded(expandedPlaylist, template, save, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
            return;
        }
        // Saving Status
        if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; savePlaylist reports null or an empty filename
            // as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        }
        if (CANCEL_ACTION.equals(action)) {
            // Cancelling is handled in onStartCommand.
            return;
        }
    }

    /**
     * Order: status, AudioService gets the expanded list, the expanded broadcast, then the
     * optional save. The save sends its own saved or error broadcast and
     * leaves status at SAVED or ERROR_SAVING.
     */
    private void handlePlaylistExpanded(Playlist playlist, Playlist template, boolean save, String filename) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        sendExpandSuccessBroadcast(playlist);
        if (save) {
            savePlaylist(playlist, filename);
        }
    }

    /**
     * Storing the new loader in the field lets onStartCommand or onDestroy cancel it during load.
     * The time is taken before the load so that the age does not include the load itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
			long timeBeforeLoad = System.currentTimeMillis();
            loader.load(this, filename);
            if ( loader != null
				&& (loader.isCancelled() || loader.state == PlaylistLoader.LoadState.FAILED)) {
                return null;
            }
			// Example: loadedAt is 90000000 ms before timeBeforeLoad and the max age is 86400000,
			// so the age exceeds the max and the result is STALE. A negative age, from a loadedAt
			// in the future, is also STALE. A max age of 0 skips the check.
			long playlistAge = timeBeforeLoad - loader.loadedAt;
            if (maxAgeMillisecs > 0l && (playlistAge < 0l || playlistAge > maxAgeMillisecs)) { // In case time has changed
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // AudioService is told here, before onHandleIntent checks for a cancel and before
            // currentPlaylist is set in sendLoadSuccessBroadcast.
            playlist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return playlist;
    }

    /**
     * Reuses the loader field for the write, so status SAVING is set first and tells onDestroy to
     * leave it alone. Ends with status SAVED and a saved broadcast, or ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
    }

    /**
     * Copies repeat, auto-play, shuffle and current index from the template, so the expanded list
     * keeps the playback settings. It then adds one track per array entry and builds. Storing the
     * expander in the field lets a cancel reach it.
     */
    private Playlist expand(
        Playlist template,
        int audioFilesResId,
        int titleResId,
        int descriptionsResId,
        int trackTypesResId) {
        Resources res = getResources();
        if (res == null) {
            return null;
        }
        Playlist playlist = null;
        expander = new PlaylistExpander(template.id, template.title);
        if (expander == null) {
            return null;
        }
        String[] audioFiles = res.getStringArray(audioFilesResId);
        String[] titles = res.getStringArray(titleResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] trackTypes = res.getStringArray(trackTypesResId);
        expander.repeatMode = template.repeatMode;
        expander.autoPlay = template.autoPlay;
        expander.shuffleMode = template.shuffleMode;
        expander.currentIndex = template.currentIndex;
        playlist =
            expander
                .addTracks(audioFiles, titles, descriptions, trackTypes)
                .build();
        return playlist;
    }

    private void sendLoadSuccessBroadcast(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }
        Intent newIntent = new Intent();
        newIntent.setAction(ACTION_PLAYLIST_LOADED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast is sent, so a receiver calling getCurrentPlaylist sees the new
        // playlist.
        currentPlaylist = playlist;
        newIntent.putExtra(EXTRA_FILENAME, filename);
        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(newIntent);
    }

    private void sendLoadNotFoundBroadcast(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell NOT_FOUND, STALE, ERROR_LOADING and LOADING apart.
        newIntent.putExtra(EXTRA_STATUS, status.name());
        newIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    private void sendExpandSuccessBroadcast(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent newIntent = new Intent();
        newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the template with the expanded playlist, so a later ACTION_SAVE or expand uses
        // this result.
        currentPlaylist = playlist;
        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(newIntent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(ERROR_ACTION);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYLIST_SAVED_ACTION);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Keeps the status in memory and in the shared preferences.
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS_PREF_KEY, status);
    }

    /**
     * The preference file name must match the one in readStatus. commit writes synchronously, so a
     * status read straight after sees the new value.
     */
    private void saveStatusPref(String keyName, PlaylistStatus valueStatus) {
        SharedPreferences prefs = getSharedPreferences(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, valueStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Matches the ACTION_ and broadcast strings above, but not the EXTRA_ keys, which use a
     * shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.";
    }

    /**
     * These helpers read the preference, so they work without a running service instance. They
     * reflect the last status written, even one left by an earlier run.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN if no status was ever written. A stored value that is not a PlaylistStatus
     * name makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(
                "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            status =
                PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN
                    .name()));
        }
        return status;
    }
}
