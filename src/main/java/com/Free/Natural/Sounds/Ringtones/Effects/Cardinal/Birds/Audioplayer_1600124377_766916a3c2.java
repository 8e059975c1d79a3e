/*
 * Drives a playlist audio player screen. It builds or loads a playlist, lists its tracks in a
 * RecyclerView, and passes play, pause, seek, shuffle and repeat actions to a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of tracks. onCreate inflates the
 * controls and either builds a fixed playlist from string-array resources or asks the
 * PlaylistManager service to load or expand one; onStart binds both services and registers local
 * broadcast receivers, and onStop saves the playlist, unbinds the services and unregisters the
 * receivers. Playback changes come back through the service connection callbacks and
 * AudioServiceReceiver broadcasts, which redraw the seek bar, time labels, title and play/pause
 * buttons. Context menu items set a track as ringtone, notification or alarm sound after a
 * write-settings and storage permission chain, share it, show a track info dialog, or manage cache
 * downloads.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the player buttons and its own item click and context
 * menu listener for the PlaylistAdapter rows, so every row and button action comes back to
 * onItemClicked, onCreateItemContextMenu, onClick and onContextItemSelected. The playlist field is
 * the shared state: the service connection and PlaylistManagerReceiver may replace it, the adapter
 * shows it, and CacheSyncTask reads it from a worker thread. Shuffle and repeat choices live in
 * shared preferences and are copied onto both the activity's playlist and the one running in the
 * service.
 */
public class Audioplayer_1600124377_766916a3c2 extends AndromoActivity
implements
    View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener {

    private static boolean isFirstRun = true;
    /**
     * One helper is shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // activity index
    int activityIndex = -1;

    // broadcast manager
    private LocalBroadcastManager broadcastManager;

    // toolbar
    private int swatchColor;

    // request code used when returning from the write settings screen
    private static final int RESULT_MANAGE_WRITE_SETTINGS = 50;

    // info dialog
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the contents of the track info dialog (id 2). They are written by
     * applyTrackMetadata or by the TrackInfoTask callbacks, read in onPrepareDialog, and saved in
     * onSaveInstanceState so the dialog can be rebuilt with the same text after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The info lookup currently running, if any. The progress dialog's cancel listener and
     * onDestroy cancel it, and the result callbacks set it back to null before showing the info
     * dialog.
     */
    TrackInfoFetchTask trackInfoTask;
    /**
     * The item whose info is being fetched. onSaveInstanceState stores it under
     * "GettingTrackInfo", and onCreate treats its presence as the info dialog still being needed,
     * which also makes the playlist load use a staleness limit of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Compared with an item's uri by differsFromLastHtml; live-stream metadata is fetched only
     * when the two differ. Restored from and saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be on screen; its OK and cancel handlers clear it, and it
     * is saved so onCreate can restore it and onPrepareDialog knows whether to fill the view.
     */
    boolean showingTrackInfo;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    // pending permission requests
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode it remembers a ringtone request across permission dialogs
     * and the settings screen. The code is 1 for ringtone, 2 for notification and 3 for alarm;
     * this field holds the playlist row index of the track, not a ringtone type. A value of -1 in
     * either field means nothing is pending, and onActivityResult continues only when both are
     * set.
     */
    private int pendingRequestType = -1;

    // tint colors of the player controls
    private int tintColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while they are off; the primary tint marks them
     * as on. applyToolbarTheme replaces both values from the toolbar theme or the swatch text
     * color.
     */
    private int tintColorSecondary = 0xDFFFFFFF;

    // the playlist
    private Playlist playlist;

    // the activity intent receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered with the LocalBroadcastManager in onStart only when
     * its field is null, and unregistered and set to null in onStop, so at most one of each is
     * registered at a time.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // the audio service
    private boolean serviceBound = false;
    /**
     * Keeps onStart from binding the audio service again while a bind is still waiting for its
     * connection. onStart and playTrackAt set it before bindService; onStop clears it only when it
     * unbinds a connected service.
     */
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Most actions check
     * it and do nothing while it is null.
     */
    private AudioService audioService;

    // UI widgets
    private TextView totalTimeView;
    /**
     * These views are looked up lazily by their setters on first use. onStop sets trackTitleView
     * and seekBar back to null so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    // enable/disable menu items
    private boolean ringtoneMenuEnabled = true;
    /**
     * All of these flags are true here and nothing in this class changes them. Each of the first
     * four adds and handles one context menu group (1 ringtone, 2 notification, 3 alarm, 4 share),
     * and shareAsActionEnabled keeps the share item shown in the toolbar instead of removing it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsActionEnabled = true;

    // cache task
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    // pending cache download
    private PendingCacheTask pendingTask;

    // autoplay after services are bound
    private int autoPlayTrackIndex = -1;
    /**
     * True only for a fresh start that did not come from a notification. It makes the first
     * service connection or adapter refresh start track 0, and is cleared once that has happened
     * so playback starts at most once.
     */
    private boolean initialLaunch;

    // toast for when we need it
    private Toast toast = null;

    // service cache
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // simple string for status
    private String statusText;

    // animated blink support
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks change dialogs on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Set in onCreate from R.id.recycler. The service connection, receivers and playTrackAt call
     * getAdapter on it directly, so it has to be set before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu found the refresh item for an expandable playlist.
     * Until then startRefreshSpinner records its wish in progressWhenReady and onCreateOptionsMenu
     * starts the spinner later.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean refreshActionNeeded;
    /**
     * Whether the playlist is rebuilt by the PlaylistManager rather than fixed from resources; it
     * turns on the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * On connect the activity and the service settle on one playlist. If the service already runs
     * a non-empty playlist that isSamePlaylist matches, the activity adopts the service's
     * instance; if the service has none or an empty one, it receives this activity's playlist.
     * After that a pending autoplay index, or track 0 on an initial launch, starts playing, and
     * the mode indicators are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
            // serviceBound has to be true before playTrackAt runs further down, otherwise
            // playTrackAt would bind the service a second time.
            serviceBound = true;
            updatePlayerUi();
            // A track of this playlist that is already paused makes the current-time label blink
            // straight away.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist runningPlaylist = audioService.getPlaylist();
                if (runningPlaylist != null && runningPlaylist.size() != 0) {
                    // Same playlist: the activity switches to the service's instance so the
                    // current index and state match what is playing, and the service is told to
                    // start at position 0 without resuming. A different running playlist is left
                    // alone and this activity keeps its own.
                    if (playlist.isSamePlaylist(runningPlaylist)) {
                        playlist = runningPlaylist;
                        audioService.startPosition = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(runningPlaylist);
                        }
                    }
                } else {
                    // The service has nothing queued, so it receives this activity's playlist with
                    // start position 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setShouldResume(false);
                }

                // An AutoPlayTrack index from the launch intent wins over the initial-launch
                // default; for AutoPlayTrack 3 this calls playTrackAt(3). Both markers are cleared
                // afterwards so the autoplay cannot fire again on a later connect.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    initialLaunch = false;
                } else if (initialLaunch) {
                    playTrackAt(0);
                    initialLaunch = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at this activity's cache file, starts a merge of a
     * per-activity backup cache file into it, and then starts CacheSyncTask to bring the rows'
     * cache state in line with storage and playback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // set and sync the cache
            AudioCacheService service = cacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // If the service already holds a cache under another file name, that cache is
                // saved before this file is loaded, so its entries are kept.
                if (service.cacheMap != null) {
                    // Nothing changes when the service already uses this file name.
                    if (!cacheFilename.equals(service.currentFileName)) {
                        // When the service has a cache map but no file name, setCurrentFile gets
                        // true as its second argument; when it has no map at all, the else branch
                        // below passes false.
                        if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                            service.setCurrentFile(cacheFilename, true);
                        } else {
                            service.saveCache(service.currentFileName);
                            service.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    service.setCurrentFile(cacheFilename, false);
                }
            }

            // load backup cache and then delete it
            AudioCacheService backupService = cacheService;
            String backupFilename = "Audioplayer_1600124377_766916a3c2_cache.dat";
            if (backupFilename.length() > 0) {
                boolean notFound = false;
                // The loader is skipped when the "notfound_" key for the backup file name is true
                // in the service's "AudioCacheService" preferences; for this file the key is
                // "notfound_Audioplayer_1600124377_766916a3c2_cache.dat". A missing preferences
                // object leaves notFound false.
                SharedPreferences cachePrefs = backupService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (cachePrefs != null) {
                    notFound = cachePrefs.getBoolean("notfound_".concat(backupFilename), false);
                }
                // It is also skipped when the backup file is already the service's current file;
                // otherwise AudioCacheLoader is started with the file name and MERGE_AND_DELETE
                // set to true.
                if (!notFound && !backupFilename.equals(backupService.currentFileName)) {
                    Intent loaderIntent = new Intent(backupService, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FILENAME",
                        backupFilename);
                    loaderIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.MERGE_AND_DELETE",
                        true);
                    backupService.startService(loaderIntent);
                }
            }

            // bring the rows' cache state in line with storage and playback
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, both services and the list view through this field, so
            // it must be set before execute.
            cacheSyncTask.activity = Audioplayer_1600124377_766916a3c2.this;
            // A new task starts on every connect; onStop cancels the one held in cacheSyncTask.
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A pending cache task is dropped together with the connection.
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible. startBlinking schedules
     * it on the timer's handler after the timer's interval, and stopBlinking stops the timer and
     * leaves the label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and current-time label and reposts itself
     * after 1000 ms only while the service is playing, so the loop ends by itself on pause or
     * stop. It also ends once the service reference or the seek bar is null, as after onDestroy or
     * onStop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // The seek bar posts the next run, so the loop stays on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a row: the title, then whichever of author name, Open Opus author
     * and Open Opus work title are non-empty, in parentheses and joined by commas, then the uri
     * when the item is a shareable link, all wrapped in the listening_to string. Example: title
     * "Dawn", authorName "A", openOpusWorkTitle "W", not shareable, gives listening_to applied to
     * "Dawn (A, W)". A null item wraps an empty description.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // Without a title the uri alone is used, with no author part and no link suffix.
            if (title != null && title.length() > 0) {
                String authorName = audioItem.authorName;
                String openOpusAuthorName = audioItem.openOpusAuthorName;
                String openOpusWorkTitle = audioItem.openOpusWorkTitle;
                boolean hasAuthorName = (authorName != null && authorName.length() > 0);
                boolean hasOpenOpusAuthorName = (openOpusAuthorName != null && openOpusAuthorName.length() > 0);
                boolean hasOpenOpusWorkTitle = (openOpusWorkTitle != null && openOpusWorkTitle.length() > 0);
                // Only the parts that are present are joined; with just an Open Opus author "B"
                // the title becomes "Dawn (B)".
                if (hasAuthorName
                    || hasOpenOpusAuthorName
                    || hasOpenOpusWorkTitle) {
                    title += " (";
                    if (hasAuthorName) {
                        title += authorName;
                        if (hasOpenOpusAuthorName) {
                            title += ", " + openOpusAuthorName;
                        }
                        if (hasOpenOpusWorkTitle) {
                            title += ", " + openOpusWorkTitle;
                        }
                    } else if (hasOpenOpusAuthorName) {
                        title += openOpusAuthorName;
                        if (hasOpenOpusWorkTitle) {
                            title += ", " + openOpusWorkTitle;
                        }
                    } else if (hasOpenOpusWorkTitle) {
                        title += openOpusWorkTitle;
                    }
                    title += ")";
                }
                // A shareable item gets its uri appended after a space, as in "Dawn (A, W) <uri>".
                if (audioItem.isShareableLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                description = title;
            } else {
                String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a track as ringtone, notification or alarm sound: requestCode 1, 2 or
     * 3 picks the type and itemIndex the playlist row. With storage permission already granted it
     * calls setTrackAs at once and clears the pending fields. Otherwise it keeps them and asks the
     * system, first explaining in a confirm dialog when the platform says a rationale is due;
     * onRequestPermissionsResult then finishes the request.
     */
    private void saveAudioWithPermission(int requestCode, int itemIndex) {

        // Stored before any dialog opens, so the asynchronous button handlers and
        // onRequestPermissionsResult still know which request and row they belong to.
        pendingRequestCode = requestCode;
        pendingRequestType = itemIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {

            // check if the app should provide additional explanation for requesting permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // show an explanation to the user asynchronously, then try again...
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonId) {
                            // OK requests the permission with the stored code; Cancel and any
                            // other button drop the pending request.
                            switch (buttonId) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audioplayer_1600124377_766916a3c2.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog){
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            } else {

                // no explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission already held, so the request runs now. A requestCode outside 1 to 3 does
            // nothing here but still clears the pending fields.
            switch(requestCode) {
                case 1:
                    setTrackAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON, passing staleCheckMillis
     * as MAX_AGE_MILLISECS. The outcome arrives as a broadcast handled by PlaylistManagerReceiver:
     * PLAYLIST_LOADED installs the playlist, PLAYLIST_NOT_LOADED starts expandPlaylist. Callers
     * pass one day (86,400,000 ms), or 0 when onCreate must restore the info dialog.
     */
    private void loadPlaylistIfStale(long staleCheckMillis) {
        Intent playlistIntent = new Intent(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.action.LOAD",
            null,
            this,
            Audioplayer_1600124377_766916a3c2_PlaylistManager.class
        );
        playlistIntent.putExtra(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.FILENAME",
            "Audioplayer_1600124377_766916a3c2_playlist.json"
        );
        playlistIntent.putExtra(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.MAX_AGE_MILLISECS",
            staleCheckMillis
        );
        startService(playlistIntent);
    }

    /**
     * End of a live-stream metadata lookup. It clears the pending task and item at once, then on
     * the main thread swaps the progress dialog (3) for the info dialog (2), filled by
     * applyTrackMetadata and scrolled to the top.
     */
    private void fetchTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackMetadata(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. With metadata that is neither null nor the
     * TrackMetadata.empty() instance, the title gets the current song appended and the shoutcast
     * section lists status, current and unique listeners, peak, max and bitrate, one per line.
     * Otherwise only the title is set and the shoutcast section is empty. Artist, album and year
     * are blanked in every case, which hides those rows in onPrepareDialog.
     */
    private void applyTrackMetadata(AudioItem audioItem, TrackMetadata metadata) {
        String trackDescription;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For title "Radio" and song "Tune" the dialog title reads "Radio", a blank line, then
            // "Tune", because two line separators are inserted.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title
                    + lineSeparator
                    + lineSeparator
                    + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A streamStatus of 0 shows the offline status string; any other value shows the
            // online one.
            trackDescription = getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + lineSeparator
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + lineSeparator
                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + lineSeparator
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackDescription = "";
        }
        // save dialog content
        trackInfoShoutcast = trackDescription;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Tints the shuffle button: SHUFFLE gets the primary tint and keeps its current drawable,
     * SEQUENTIAL and any other mode get the shuffle icon with the secondary tint. A missing button
     * view is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch (shuffle) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's running playlist,
     * redraws the indicator, stores the mode name under "PLAYLIST_MODE", and shows the message as
     * a toast when one is given. Turning shuffle on reshuffles the activity's playlist first, so
     * the running playlist can copy that fresh order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String shuffleMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffle;
            if(shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist runningPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(runningPlaylist != null) {
            runningPlaylist.shuffleMode = shuffle;
            if(shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle running playlist
                boolean sameTracks = false;
                if (playlist != null) {
                    Playlist newPlaylist = playlist;
                    // Example: a running playlist of 10 items and a shuffleOrder of 10 entries
                    // copies the order, so both lists play the same sequence; a shuffleOrder of 9
                    // entries makes the running playlist shuffle on its own. An empty or null item
                    // list in the running playlist also takes the copy.
                    if (newPlaylist != null
                        && newPlaylist.shuffleOrder != null
                        && (runningPlaylist.items == null
                        || runningPlaylist.items.size() == 0
                        || newPlaylist.shuffleOrder.size() == runningPlaylist.items.size())
                        ) {
                        // A separate list, so later changes to one playlist's order do not reorder
                        // the other.
                        runningPlaylist.shuffleOrder = new ArrayList<>(newPlaylist.shuffleOrder);
                        sameTracks = true;
                    }
                }
                if (!sameTracks) {
                    runningPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if(shuffleMessage != null && shuffleMessage.length() > 0) {
            showToast(shuffleMessage);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. ONE_TRACK and
     * ALL_TRACKS end with the primary tint, OFF and any other mode with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch (repeat) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, redraws the indicator
     * and saves the mode name under "REPEAT_MODE". The message is shown only when non-empty, so
     * the options menu passes null for a silent change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String repeatMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if(repeatMessage != null && repeatMessage.length() > 0) {
            showToast(repeatMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by buttonId (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); the cancel listener covers the back key and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        alertDialog.create().show();
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when isPlaying is true and the
     * service is playing this activity's playlist, so playback of another playlist still shows the
     * play button here. Missing button references are looked up again on each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playerIsPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playerIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playerIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a connected cache service and a non-empty fileName that exists on disk;
     * fileName is used as a path as it stands.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(fileName).exists();
    }

    /**
     * True for any non-null value unequal to lastBadHtml; null gives false, so a live stream with
     * a null uri goes straight to the empty metadata dialog.
     */
    private boolean differsFromLastHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * First step of the ringtone flow when the app may not write system settings. It stores the
     * pending request and shows a confirm dialog; OK opens the system's manage-write-settings
     * screen for this package with RESULT_MANAGE_WRITE_SETTINGS, and onActivityResult re-checks
     * canWriteSettings before continuing with saveAudioWithPermission. Cancel, other buttons and
     * dismissal drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                    switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds"));
                            startActivityForResult(intent, RESULT_MANAGE_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog){
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    // keeps the given playlist in step with the one running in the audio service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands newPlaylist to the service while carrying over which track the service is on, so a
        // reloaded or expanded list keeps pointing at the playing track. Nothing happens without a
        // service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkInitialized();
                Playlist ownPlaylist = playlist;
                boolean currentPlaylistIsUpdated = true;
                // The field-by-field comparison decides whether the activity's playlist already
                // matches the service's; the current index is searched only when it does not. The
                // identical-reference case skips the comparison, and a null playlist field fails
                // the instanceof test and counts as differing.
                if (ownPlaylist != currentPlaylist) {
                    if (ownPlaylist instanceof Playlist) {
                        Playlist that = ownPlaylist;
                        if (!ObjectsUtils.equals(currentPlaylist.source, that.source)
                            || !ObjectsUtils.equals(currentPlaylist.id, that.id)
                            || !ObjectsUtils.equals(currentPlaylist.callerName, that.callerName)
                            || !ObjectsUtils.equals(currentPlaylist.folder, that.folder)
                            || !ObjectsUtils.equals(currentPlaylist.shuffleMode, that.shuffleMode)
                            || !ObjectsUtils.equals(currentPlaylist.expandState, that.expandState)
                            || !ObjectsUtils.equals(currentPlaylist.repeatMode, that.repeatMode)
                            || !ObjectsUtils.equals(currentPlaylist.lastUpdated, that.lastUpdated)
                            || !ObjectsUtils.equals(currentPlaylist.items, that.items)
                            || !ObjectsUtils.equals(currentPlaylist.shuffleOrder, that.shuffleOrder)) {
                            currentPlaylistIsUpdated = false;
                        }
                    } else {
                        currentPlaylistIsUpdated = false;
                    }
                }
                if (!currentPlaylistIsUpdated) {
                    // update the new playlist only if it is the same playlist
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service playlist's current index still points at the item the service
                    // is on, that index is reused for newPlaylist. Otherwise the item is looked up
                    // in newPlaylist, first with equals and then by a case-insensitive uri match.
                    // Example: service item uri "A.MP3" and new uris "x.mp3", "a.mp3": equals
                    // finds nothing, the uri pass picks index 1.
                    int previousAudioItemIndex = currentPlaylist.getCurrentIndex();
                    if (previousAudioItemIndex == -1
                        || !AudioItem.isSameItem(currentPlaylist.getItem(previousAudioItemIndex), audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        previousAudioItemIndex = -1;
                        if (serviceAudioItem != null) {
                            if (newPlaylist.items != null) {
                                int playListSize = newPlaylist.items.size();
                                for (int i = 0; i < playListSize; i++) {
                                    if (serviceAudioItem.equals(newPlaylist.items.get(i))) {
                                        previousAudioItemIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (previousAudioItemIndex == -1) {
                                // check for bad urls in playlist
                                String uri = serviceAudioItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int playListSize = newPlaylist.items.size();
                                    for (int i = 0; i < playListSize; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            previousAudioItemIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is not valid in newPlaylist, such as -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(previousAudioItemIndex)) {
                        newPlaylist.setCurrentIndex(previousAudioItemIndex);
                    }
                }
                // The new list also takes over the service's playback state.
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service had no playlist, when the two already matched, or when they
            // share isSamePlaylist identity.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast object is reused, so a new message replaces the text of the one on screen instead
     * of queuing another. Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the control tint: a swatch of -1 means use the text color of the toolbar_theme style,
     * any other value is used directly; when that attribute does not resolve, the previous tint is
     * kept. The secondary tint starts equal to the primary one and is replaced by the theme's
     * secondary text color when the attribute resolves. Then every player button and label found
     * is recolored, with shuffle and repeat in the secondary tint.
     */
    private void applyToolbarTheme(int swatch) {
        int selectedTextColor = swatch;
        if(selectedTextColor == -1) {
            int titleTextColorResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (titleTextColorResId != 0) {
                selectedTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyles(this, titleTextColorResId));
                tintColor = selectedTextColor;
            }
        } else {
            tintColor = selectedTextColor;
        }
        tintColorSecondary = tintColor;
        int subtitleTextColorResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if(subtitleTextColorResId != 0) {
            tintColorSecondary = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyles(this, subtitleTextColorResId), tintColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if(currentView != null) {
            currentView.setTextColor(tintColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if(totalView != null) {
            totalView.setTextColor(tintColor);
        }
    }

    /**
     * Last step of the ringtone flow: hands the item, the playlist folder and the RingtoneManager
     * type to SetRingtoneService. A toast refuses the request instead when external storage is not
     * mounted, there is no playlist or no item at that row, the track is a live stream, or a
     * ringtone is asked for on a device without telephony.
     */
    private void setTrackAs(int position, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if(audioItem != null) {
                    if(audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // report error
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // report error
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTimeStr) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
        }
    }

    /**
     * Marks position as current in the playlist, then, if the adapter has an item there and the
     * service reference is set, gives the service the playlist and sends it a play intent with
     * TRACK_INDEX. trackTitleView is reset so the next title update looks the view up again. If
     * the connection is not marked bound, the same intent is used to bind, and updatePlayerUi
     * waits for onServiceConnected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setShouldResume(false);
            // The action string comes from the service, so the intent carries whatever play action
            // the service reports.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other value throws
     * IllegalArgumentException, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing; updatePlayerUi and the receivers compare
     * it with no_track, and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the PlaylistManager service to rebuild the playlist from the four string-array
     * resources and save it to the JSON file afterwards. A new playlist with this screen's fixed
     * id, AUTOMATIC source, the current shuffle and repeat modes and this class as caller is
     * registered with the manager before the intent is sent, and the refresh spinner starts.
     * PLAYLIST_EXPANDED, or an error with status ERROR_EXPANDING, stops it again in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audioplayer_1600124377_766916a3c2_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audioplayer_1600124377_766916a3c2/playlist_0";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        String caller = this.getClass().getName();
        playlistBuilder.callerClassName = caller;
        Audioplayer_1600124377_766916a3c2_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistIntent.putExtra(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1600124377_766916a3c2_track_files);
        playlistIntent.putExtra(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1600124377_766916a3c2_track_titles);
        playlistIntent.putExtra(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1600124377_766916a3c2_track_descriptions);
        playlistIntent.putExtra(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1600124377_766916a3c2_track_types);
        playlistIntent.putExtra(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.FILENAME",
            "Audioplayer_1600124377_766916a3c2_playlist.json"
        );
        playlistIntent.putExtra(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );
        startService(playlistIntent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or swaps the current playlist into it, scrolls to the saved
     * row, and runs the one-time autoplay. An autoplay index or initial launch starts playback
     * only when the service is stopped, or paused on a different playlist, so a track of this
     * playlist that is already playing or paused is not restarted. Without a playlist or service
     * it returns before clearing initialLaunch, so onServiceConnected can still autoplay.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context and as both row listeners.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Neither autoplay applies, so nothing more to do.
                if (!initialLaunch) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }
            initialLaunch = false;
        }
    }

    /**
     * Holds the "PLAYLIST_MODE" and "REPEAT_MODE" keys written by setShuffleMode and
     * setRepeatMode; the list position lives in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because loadRepeatModePref defaults to OFF for a missing key,
     * the playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: the preference first, defaulting to SEQUENTIAL, then the
     * playlist, the service and SEQUENTIAL only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name; a
     * missing key yields OFF.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name; a
     * missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return result;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's private file. With no saved index the list starts at
        // row 0.
        SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
        if(activityPrefs != null) {
            int index = activityPrefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex" in the activity's private preferences,
     * turning -1 (no row fully visible) into 0, and with a playlist also its state name and
     * current track. onPause and the refresh action call it so restoreListPosition can return to
     * that row.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
            if(activityPrefs != null) {
                SharedPreferences.Editor activityEditor = activityPrefs.edit();
                if(activityEditor != null) {
                    activityEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        activityEditor.putString("playerState", playlist.state.name());
                        activityEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    activityEditor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar and current-time label back to zero, looking up the seek bar if it was
     * cleared.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the service's playlist is the same playlist as this activity's by isSamePlaylist;
     * it says nothing about whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if(audioService != null && playlist != null) {
            if(playlist.isSamePlaylist(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Below API 23 no runtime check is made and it reports true; from 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports false;
     * GSM, CDMA and any other type report true. The result hides the ringtone context item and
     * blocks setting ringtones in setTrackAs.
     */
    private boolean hasTelephony()
    {
        int phoneType = TelephonyManager.PHONE_TYPE_NONE;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(null == telephonyManager)
        {
            return true;
        }
        else
        {
            phoneType = telephonyManager.getPhoneType();
            switch (phoneType)
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    return false;

                case TelephonyManager.PHONE_TYPE_GSM:
                    return true;

                case TelephonyManager.PHONE_TYPE_CDMA:
                default:
                    return true;
            }
        }
    }

    /**
     * Schedules the blink runnable on the timer's handler after its interval; the running flag
     * keeps repeated calls from stacking extra posts.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            BlinkTimer timer = blinkHelper;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Requires writable mounted storage; read-only storage counts as not mounted here.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu has not been built yet, progressWhenReady is set and onCreateOptionsMenu starts
     * the spinner once the refresh item exists.
     */
    private void startRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Removes the spinner if the item exists and cancels any deferred start.
     */
    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service. When it plays this playlist, the seek bar is
     * enabled with the duration as maximum, position, times and title are filled in if a track is
     * loaded, and the progress loop starts while playing. Otherwise everything goes back to "0:00"
     * and no_track, blinking stops and the rows redraw. Without a seek bar view it returns at
     * once.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }
        if(audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text is used only when no title is shown yet or it
                // still reads no_track, so a title set by a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String currentTimeText;
                // A position of -1 means none is known and shows "0:00"; the same holds for a
                // duration of -1 below.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTimeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTime(currentTimeText);
                int duration = audioService.getDuration();
                String totalTimeText = "0:00";
                if (duration != -1) {
                    totalTimeText = TimeFormatter.format(duration);
                }
                setTotalTime(totalTimeText);
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each call. Only user drags (fromUser true)
            // seek, and only when this playlist is the one playing; the time label follows the
            // drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    if (b && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            // set progress
                            audioService.seekTo(i);
                        }
                        // show track progress
                        setCurrentTime(TimeFormatter.format(i));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the activity's playlist with the PlaylistManager and asks it to write the JSON
     * file; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.action.SAVE",
            null,
            this,
            Audioplayer_1600124377_766916a3c2_PlaylistManager.class
        );
        playlistIntent.putExtra(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.FILENAME",
            "Audioplayer_1600124377_766916a3c2_playlist.json"
        );
        Audioplayer_1600124377_766916a3c2_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until the current-time view has been looked up; otherwise the timer stops and
     * the label stays visible.
     */
    private void stopBlinking() {
        if(blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public void onItemClicked(int position) {
        if(position < 0)
            return;
        playTrackAt(position);
    }

    /**
     * Builds a row's context menu. Each item's group id selects the action in
     * onContextItemSelected and its item id carries the row position: 6 track info (only for a
     * real item), 1 ringtone, 2 notification, 3 alarm, 4 share. Positions outside the playlist get
     * no items.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if(playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem audioItem = playlist.getItem(itemPosition);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item is offered only when hasTelephony reports true.
            if(ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1600124377_766916a3c2_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the manage-write-settings screen: if writing is now allowed and a request is
     * pending, it continues through saveAudioWithPermission; otherwise the request is dropped.
     * Every request code also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case RESULT_MANAGE_WRITE_SETTINGS: {
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingRequestType != -1) {
                        saveAudioWithPermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    // permission denied
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play gives the service the playlist and starts its current
     * index, or 0 without a playlist. Prev and next go through the service when it plays this
     * playlist; otherwise they only move the playlist's current index and redraw the rows. Shuffle
     * toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TRACK_INDEX", playTrackIndex);
                    playIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if(id == R.id.prev) {
                if(isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    // report error
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if(playlist != null) {
                    playlist.next(Playlist.AddTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    // report error
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if(shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch(repeat) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the item's group id; the item id is the playlist position. Items with id -1
     * and unknown groups go to the superclass, handled groups return true. Groups 1 to 6 come from
     * onCreateItemContextMenu, and groups 11 to 19 cover cache downloads and per-row playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                if(ringtoneMenuEnabled) {
                    // Without write-settings permission the request goes through the settings
                    // screen first; both paths end in setTrackAs.
                    if(canWriteSettings()) {
                        saveAudioWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        saveAudioWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        saveAudioWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Shares the describeTrack text as plain text, falling back to the activity's title
            // when that text is empty.
            case 4: {
                if(shareMenuEnabled) {
                    // share the selected track
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            // report error
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // report error
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Showing dialog 3 makes onPrepareDialog start the info lookup for trackInfoItem.
            case 6: {
                // get track info
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // save selected item
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Caches a track and passes a play request with it. The play intent carries the row,
            // playlist id, the manager's action prefix, the title and a second PendingIntent that
            // reloads the playlist JSON. Each PendingIntent gets its own request code from
            // UniqueIdGenerator, so they stay separate instead of replacing one another. With the
            // cache service bound it is called directly; otherwise a DOWNLOAD intent with AUTOPLAY
            // true and the PendingIntent is sent.
            case 11: {
                // play cached item from context menu
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        int intentCode = UniqueIdGenerator.next();
                        Playlist runningPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.PLAYER_TYPE", 0);
                        if (runningPlaylist != null) {
                            playIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.PLAYLIST_ID", runningPlaylist.id);
                        }
                        playIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1600124377_766916a3c2_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TITLE", trackTitle);
                        }
                        Intent queueIntent = Audioplayer_1600124377_766916a3c2_PlaylistManager.createLoadIntent(this, "Audioplayer_1600124377_766916a3c2_playlist.json");
                        playIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIdGenerator.next(), queueIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, intentCode, playIntent, 0);
                        if(pendingIntent != null) {
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            // report error
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download only for cacheable items that are not live streams; without a
            // bound service a DOWNLOAD intent with AUTOPLAY false is sent instead.
            case 12: {
                // download the track into the cache
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if(cacheService == null) {
                            Intent cacheIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Needs a bound cache service. Only an entry that is QUEUED or DOWNLOADING sends
            // FileDownloader a CANCEL for its uri, with the current time and the cache file name.
            case 13: {
                // cancel a queued or running download
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String fromUri = audioItem.uri;
                        if (service.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.CacheState status = service.cacheMap.getStatus(fromUri);
                            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
            case 15: {
                // play
                playTrackAt(itemId);
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16: {
                // pause
                if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setShouldResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                // stop
                if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setShouldResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // For the playing row the service seeks to 0; any row has its cached progress set to 0
            // when the cache service is bound. Rows redraw only if one of these happened.
            case 18: {
                // reset
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if(cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, through the bound service or by a DELETE intent when it is
            // not bound.
            case 19: {
                // delete the download
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if(cacheService == null) {
                            Intent cacheIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Setup order matters: the controls stub is inflated before the buttons are looked up, and
     * recyclerView is set before refreshPlaylistAdapter or any service callback uses it. Saved
     * state restores the info dialog fields and refresh flags. Then the playlist is either
     * requested from the PlaylistManager when expandable, or built directly from resources; if the
     * manager is already busy, only flags and spinner are set and the playlist arrives later by
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1600124377_766916a3c2_activity_title);

        // audio controls
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if(playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id given in the music_controls
            // layout.
            playerStub.setInflatedId(-1);
            if(playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // restore activity index
        if(activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            activityIndex = -1;
            String className = this.getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int i = 0, l = activityClasses.length; i < l; i++) {
                if (className.equals(packagePrefix + activityClasses[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // restore UI
        boolean showingTrackInfoState = false;
        if(savedInstanceState != null) {
            showingTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                // A lookup in progress when the state was saved counts as the dialog being shown.
                showingTrackInfoState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoplay request
        Intent launchIntent = getIntent();
        boolean fromNotification = false;
        if(launchIntent != null) {
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh start that was not opened from a notification autoplays track 0.
        initialLaunch = savedInstanceState == null && !fromNotification;

        // start preparations to read or expand playlist
        if(!Audioplayer_1600124377_766916a3c2_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if(playlistExpandable) {
                refreshActionNeeded = true;
                // 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms; with the info dialog to restore the
                // limit is 0 instead.
                long staleCheckMillis = 1 * 24 * 60 * 60 * 1000; // one day
                if(showingTrackInfo || showingTrackInfoState) staleCheckMillis = 0;
                loadPlaylistIfStale(staleCheckMillis);
            } else {
                // Fixed playlists are built here from the four string arrays and shown at once,
                // without the manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audioplayer_1600124377_766916a3c2/playlist_0";
                playlistBuilder.expandState = Playlist.PlaylistBuilder.ExpandState.NOT_EXPANDABLE;
                Resources resources = getResources();
                playlistBuilder.setTracks(
                    resources.getStringArray(R.array.Audioplayer_1600124377_766916a3c2_track_files),
                    resources.getStringArray(R.array.Audioplayer_1600124377_766916a3c2_track_titles),
                    resources.getStringArray(R.array.Audioplayer_1600124377_766916a3c2_track_descriptions),
                    resources.getStringArray(R.array.Audioplayer_1600124377_766916a3c2_track_types)
                );
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                // caller
                String caller = this.getClass().getName();
                playlistBuilder.callerClassName = caller;
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {

            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored flags are kept.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this);
            }

            if(Audioplayer_1600124377_766916a3c2_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // set volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the toolbar theme colors are used.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog built on trackInfoView; its OK and cancel handlers clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it while a lookup
     * runs cancels the task, clears the pending item and removes the dialog so it is rebuilt next
     * time. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3: {
                // get track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareAsActionEnabled) {
            MenuItem itemShareAsAction = menu.findItem(R.id.share);
            if(itemShareAsAction != null) {
                itemShareAsAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShareAsAction != null) {
                    itemShareAsAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShareAsAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if(refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the pending item and the service reference before
     * the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items need a playlist and fall through to the superclass without one. The two shuffle
     * items apply the mode but still report unhandled, so the superclass is called for them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The visible row is saved first so the list can come back to it when the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    itemHandled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    itemHandled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    itemHandled = false;
                break;
            }
            // Prefers the service's now-playing text plus the uri of a shareable current item;
            // with no loaded track it describes the playlist's current item, and with nothing at
            // all it falls back to the activity title.
            case R.id.share: {
                String text = "";
                Intent intent = null;

                if(audioService != null && audioService.isTrackLoaded()) {

                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    // check to see if track should be shared with its uri
                    AudioItem itemContent = audioService.getCurrentItem();
                    if(itemContent != null && itemContent.isShareableLink()) {

                        // append location to text message
                        if(text.length() > 0)
                            text += " ";
                        text += itemContent.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if(text.length() == 0)
                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default:
                itemHandled = false;
                break;
        }
        if(!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position on every pause.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2 it fills each section (title, artist, album, year, shoutcast, description) from
     * the trackInfo fields and hides the heading, line and text of each empty one; the description
     * also restores the saved scroll offset. For dialog 3 it starts the lookup for trackInfoItem:
     * stream metadata for live streams, TrackInfoTask on an asset file descriptor for assets, or
     * StreamTrackInfoTask for other uris. Every path ends by swapping dialog 3 for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // update dialog from saved settings
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                // dialog title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows track_has_no_title.
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // artist description
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                // album description
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                // year description
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                // shoutcast description
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                // track description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the view's queue so the scroll runs after the pending
                            // layout pass.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            // load the info in the background
            final AudioItem audioItem = trackInfoItem;
            if(audioItem != null) {
                // Live streams fetch metadata only when the uri differs from lastBadHtml;
                // otherwise the dialog opens at once with the empty metadata.
                if (audioItem.trackType.isLiveStream()) {
                    if(differsFromLastHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        TrackMetadataTask.Callback callback = new TrackMetadataTask.Callback() {
                            @Override
                            public void onCompleted(TrackMetadata metadata) {
                                fetchTrackInfo(audioItem, metadata);
                            }
                        };
                        TrackMetadataTask metadataTask = new TrackMetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    fetchTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = audioItem;
                TrackInfoTask.TrackInfoCallback callback = new TrackInfoTask.TrackInfoCallback() {
                    @Override
                    public void onCompleted(final String album, final String artist, final String year, final String description) {
                        // The result is posted to mainHandler, so the dialog changes run on the UI
                        // thread.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(mainHandler != null) {
                            mainHandler.post(new Runnable(){
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as file descriptors. With folder "sounds" and uri "a.mp3" the
                // path is "sounds/a.mp3". Without a folder, or while the playlist is still loading
                // after a rotation, the uri is used as it is.
                if(audioItem.isAsset()) {
                    TrackInfoTask fileTask = new TrackInfoTask(callback);
                    trackInfoTask = fileTask;
                    try {
                        String path = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + path : path;
                        fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(mainHandler != null) {
                            mainHandler.post(new Runnable(){
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }
                // Items that are neither live streams nor assets are looked up from their uri.
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, an empty info dialog is shown.
            if(mainHandler != null) {
                mainHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        removeDialog(3);
                        trackInfoTitle = "";
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoDescription = "";
                        trackInfoShoutcast = "";
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens; OFF and any mode not listed check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = null;
        if(subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem isShuffleEnabledItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (isShuffleEnabledItem != null)
                    isShuffleEnabledItem.setChecked(true);
            }
        }
        MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatSubMenu = null;
        if(repeatSubMenuItem != null) {
            repeatSubMenu = repeatSubMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem repeatItem = null;
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                repeatItem = repeatSubMenu.findItem(itemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Finishes a storage permission request from saveAudioWithPermission: a grant for code 1, 2 or
     * 3 runs setTrackAs for the stored row with the matching RingtoneManager type. Denials do
     * nothing, other codes go to the superclass, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Returning to an expandable player refreshes its data after AdManager.reset: an EXPANDED
     * status triggers a full expand, a SAVED status a load with a one-day limit (86,400,000 ms).
     * Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audioplayer_1600124377_766916a3c2_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                // expand the playlist with fresh episodes
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                // load the updated playlist if it exists
                long staleCheckMillis = 1 * 24 * 60 * 60 * 1000; // one day
                loadPlaylistIfStale(staleCheckMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration instance is being handed over; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending lookup item, the info dialog fields and scroll
     * offset, the refresh flags, expandability and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save expensive download task
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // save dialog state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // save the current scroll position for the track info dialog
        if(showingTrackInfo && trackInfoView != null) {
            View scrollViewParent = trackInfoView.findViewById(R.id.scrollview);
            if(scrollViewParent != null) {
                int scrollY = scrollViewParent.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        // save track info so it is available after changing the screen orientation
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // remember if the refresh action was needed
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);

        // remember if we need to expand the playlist
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, registers the three
     * receivers if absent, and refreshes the controls from whatever state is known. bindService
     * returns at once, so the playlist hand-off happens later in onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested keeps a bind that is still waiting for its connection from being
        // repeated.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1600124377_766916a3c2_PlaylistManager.isSavingOrExpanding(this)) {
            // write playlist file
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // release broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // reset view state
        stopRefreshSpinner();
    }

    /**
     * A real swatch colors the player bar background; the selected text color then becomes the
     * control tint, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, int selectedTextColor) {
        if(swatch != -1) {
            swatchColor = swatch;
            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(playerLayout != null) {
                playerLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(selectedTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the PlaylistManager's results. LOADED and EXPANDED replace the activity's playlist
     * with the manager's current one, stamp it with the stored repeat and shuffle modes, sync it
     * with the service, refresh the list and indicators, and hand it to the service when allowed.
     * LOADED also saves it and refreshes the player; EXPANDED stops the spinner. NOT_LOADED starts
     * an expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or the same one, false without a service or when it holds a different playlist.
                boolean startPlaying = true;
                if(audioService == null
                    || (audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    startPlaying = false;
                }

                // Read before the swap, so a fallback without preferences still uses the old
                // playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1600124377_766916a3c2_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // use the latest repeat mode and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merging the playlist with the audio service
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if(startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // A paused track of this playlist resumes blinking after the swap.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // create the playlist
                expandPlaylist();
            } else if("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlaying = true;
                if(audioService == null
                    || (audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    startPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1600124377_766916a3c2_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // use the latest repeat mode and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merging the playlist with the audio service
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if(startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if(!"com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws if the status is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this activity's playlist.
     * STATE_CHANGED maps each state onto the controls, then redraws the rows: Preparing shows the
     * title, the pause button and zero progress; Stopped resets progress and blanks a real title;
     * Playing refreshes the player; Paused shows play and starts blinking. POSITION_CHANGED moves
     * the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) {
                return;
            }
            if("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.STATE");
                // A null state name throws NullPointerException and an unknown one
                // IllegalArgumentException, so the broadcast must carry a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTimeText = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTimeText);
                }
            } else if("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatusText = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, a non-default title is blanked
                // instead of showing the new text.
                if(newStatusText == null || newStatusText.length() == 0) {
                    newStatusText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newStatusText = "";
                }
                setTrackTitle(newStatusText);
            } else if(!"com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.broadcast.TRACK_CHANGED".equals(action)
                && "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache state of the playlist's tracks in line with storage and playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the playlist, both services
         * and the list view through it.
         */
        Audioplayer_1600124377_766916a3c2 activity;

        /**
         * For each playlist track with a cache entry it makes the cache match the disk: a stored
         * entry whose file is missing, or whose storage is unavailable, is marked not cached; a
         * DOWNLOADED entry not yet stored becomes cached when its file exists, else NONE. The
         * loops stop early once the task is cancelled. Returns whether anything changed, so
         * onPostExecute knows whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage counts as available here, unlike isExternalStorageMounted.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean canDownload = NetworkState.canDownload();
                // With the audio service it also fixes playback states: QUEUED entries are sent to
                // download when downloads are allowed, PLAYING or STREAMING entries that are not
                // the current item become STOPPED, and the current item gets STREAMING, PLAYING or
                // PAUSED from the service.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem;
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                // Uris are compared after normalizeUri and ignoring case.
                                isCurrentItem = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentItem = false;
                            }
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.stored) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: the current item's entry is left
                                    // as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the stored and DOWNLOADED checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.stored) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows redraw only when the task was not cancelled, something changed and the list
            // view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
