/*
 * A started and bound service that drives one MediaPlayer through Preparing, Playing, Paused and
 * Stopped. Start commands carry PLAY, PAUSE, STOP, PREVIOUS or NEXT. play either plays a track of
 * the held playlist, or, for another playlist, fires a load PendingIntent and waits until a static
 * hand-over posts the result to the main thread. load releases any old player, picks an asset, a
 * cached file or a stream as the source and prepares asynchronously, and onPrepared starts
 * playback unless it was paused meanwhile. Every state change is copied into the playlist and sent
 * as a local broadcast, alongside track, text, position and error broadcasts.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets, downloaded copies from the
 * audio cache, or the remote uri streamed. Its state is mirrored into the playlist's state and
 * broadcast to the player screen.
 */
public class AudioService extends Service implements
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnSeekCompleteListener,
    AudioManager.OnAudioFocusChangeListener {

    /**
     * The names are sent as text in STATE_CHANGED broadcasts, so renaming a constant changes what
     * receivers see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds";
    private static final String PREFIX = PACKAGE + ".audio.action.";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";

    // The running service, for the playlist manager's hand-overs.
    private static volatile AudioService instance;

    // Where the next track starts, in ms; used up when it starts.
    public int startPosition;
    private Playlist playlist;
    /**
     * Only setState assigns this, which keeps the playlist and the broadcasts in step with it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set when a passing focus loss pauses playback; a later focus gain resumes only while it is
     * still set.
     */
    private boolean shouldResume;
    /**
     * Taken from each start command's PLAYER_TYPE extra, keeping the last value when the extra is
     * absent, and echoed in every state broadcast.
     */
    private int playerType;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release; position, duration and seeks are refused
     * outside that window.
     */
    private boolean trackLoaded;
    /**
     * Set by setDataSource when neither an asset nor a cached file could be used.
     */
    private boolean streaming;
    // The item the player holds.
    private AudioItem currentItem;
    private String nowPlayingText = "";
    // A play that waits until the playlist manager hands over this playlist.
    private String pendingPlaylistId;
    /**
     * The index to play once the awaited playlist arrives.
     */
    private int pendingTrackIndex;
    private AudioManager audioManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Hand-overs arrive on the playlist manager's worker thread; posting through this handler
     * moves them onto the main thread, where the service's other callbacks run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static hand-over methods and cleared in onDestroy.
        instance = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on; NotificationCompat ignores the channel id
        // on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Drops queued hand-overs so that none reaches a destroyed service.
        mainHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        // Clears the field only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Keeps the previous player type when the extra is absent.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // An explicit pause cancels any resume that a focus loss had scheduled.
            shouldResume = false;
            pause();
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getPrevAction().equals(action)) {
            // moved only reacts when the playlist actually moved; a missing playlist counts as no
            // move.
            moved(playlist != null && playlist.previous());
        } else if (getNextAction().equals(action)) {
            moved(playlist != null && playlist.next(Playlist.AddTrigger.MANUAL));
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    // Called from the playlist manager's worker thread with the playlist it loaded.
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    // Called from the playlist manager's worker thread with the playlist it expanded.
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * When no service is running, the playlist is dropped and nothing happens.
     */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(newPlaylist);
                }
            });
        }
    }

    // A waiting play of this playlist starts; a track of the same playlist plays on in it.
    private void adopt(Playlist newPlaylist) {
        // A waiting play is satisfied only by the playlist with the awaited id, and the stored
        // index is then played.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            playTrack(pendingTrackIndex);
        } else if (state != PlaybackState.Stopped && newPlaylist.isSamePlaylist(playlist)) {
            for (int i = 0; i < newPlaylist.size(); i++) {
                if (AudioItem.isSameItem(newPlaylist.getItem(i), currentItem)) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
            setPlaylist(newPlaylist);
        }
    }

    public String getPlayAction() { return PREFIX + "PLAY"; }

    public String getPauseAction() { return PREFIX + "PAUSE"; }

    public String getStopAction() { return PREFIX + "STOP"; }

    public String getPrevAction() { return PREFIX + "PREVIOUS"; }

    public String getNextAction() { return PREFIX + "NEXT"; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the service's state, so both report the same playback status.
            playlist.state = state;
        }
    }

    // The item the player holds, or null when none is loaded.
    public AudioItem getCurrentItem() { return currentItem; }

    public PlaybackState getState() { return state; }

    public Playlist.RepeatMode getRepeatMode() { return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() { return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

    public String getNowPlayingText() { return nowPlayingText; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    public boolean isStreaming() { return streaming; }

    public boolean isTrackLoaded() { return player != null && trackLoaded; }

    /**
     * -1 tells callers that no track is loaded.
     */
    public int getCurrentPosition() { return isTrackLoaded() ? player.getCurrentPosition() : -1; }

    public int getDuration() { return isTrackLoaded() ? player.getDuration() : -1; }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
        }
    }

    public void setShouldResume(boolean shouldResume) { this.shouldResume = shouldResume; }

    // PLAY with the pending intent's PLAYLIST_LOAD_INTENT first has the manager load a playlist
    // the service does not hold.
    private void play(Intent intent) {
        // Without a TRACK_INDEX extra, the held playlist's current index is used, or 0 when no
        // playlist is held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A load is requested only when the intent carries a load PendingIntent and its playlist
        // id differs from the held one, or no playlist is held; otherwise the index is played from
        // the held playlist.
        if (loadIntent != null && (playlist == null || !ObjectsUtils.equals(playlistId, playlist.id))) {
            // Recorded before sending so that adopt recognises the playlist when it arrives; a
            // second PLAY before then replaces the waiting request.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Clearing the id keeps a late hand-over from starting this play.
                pendingPlaylistId = null;
                sendError(getString(R.string.audio_playback_error, nowPlayingText));
            }
            return;
        }
        playTrack(index);
    }

    // The track the player holds goes on (a paused one resumes); any other is loaded.
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // With a live player on the same index and track, nothing is reloaded. A paused, prepared
        // track restarts, while a paused track still preparing goes back to Preparing so that
        // onPrepared starts it. A playing or preparing track is left alone.
        if (player != null && playlist.isCurrentIndex(index) && AudioItem.isSameItem(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                if (trackLoaded) {
                    startPlayer();
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        // Every other case builds a new player, even for the same track once the player was
        // released.
        playlist.setCurrentIndex(index);
        load(item);
    }

    // After previous or next: a stopped service only shows the new current track.
    private void moved(boolean moved) {
        if (!moved) {
            return;
        }
        // While stopped, no player is created; the TRACK_CHANGED broadcast and a repeated Stopped
        // state let the screen show the new current track.
        if (state == PlaybackState.Stopped) {
            send(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
            setState(PlaybackState.Stopped);
        } else {
            load(playlist.getCurrentItem());
        }
    }

    private void load(AudioItem item) {
        // Releasing first keeps a single MediaPlayer alive and resets trackLoaded to false.
        releasePlayer();
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // An empty or missing title falls back to the uri.
        setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
        // Set before preparing starts, because onPrepared checks it to decide whether to start.
        setState(PlaybackState.Preparing);
        send(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
        try {
            setDataSource(item);
            // Preparation finishes in onPrepared, and a failure arrives in onError.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened stops playback and broadcasts the error.
            fail();
        }
    }

    // An asset from the playlist's folder, else a downloaded copy, else the uri streamed.
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            // An asset track is opened as a descriptor into the APK, whose offset and length
            // select the file's bytes. The descriptor may be closed once setDataSource returns.
            AssetFileDescriptor file = getAssets().openFd(item.assetPath(playlist.folder));
            try {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
            return;
        }
        AudioCacheMap map = AudioCacheService.getCache(AudioCacheMap.PLAYER_CACHE);
        // The cached copy is used only when the player cache is registered, marks the uri as
        // stored and its file still exists; otherwise the uri is streamed.
        if (map != null && map.isCached(item.uri) && new File(map.getFilePath(item.uri)).exists()) {
            player.setDataSource(map.getFilePath(item.uri));
            return;
        }
        streaming = true;
        player.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        trackLoaded = true;
        // A start position set before loading is applied once and then cleared, so later tracks
        // start at 0.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        // A pause while preparing keeps the track paused.
        if (state == PlaybackState.Preparing) {
            startPlayer();
        }
    }

    // The end of a track: the playlist's repeat and shuffle modes pick what follows.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With no playlist held, or when next returns false, playback stops and the service stops
        // itself.
        if (playlist != null && playlist.next(Playlist.AddTrigger.AUTOMATIC)) {
            load(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Reports the position actually reached after the seek.
        Intent intent = new Intent(PACKAGE + ".broadcast.POSITION_CHANGED");
        intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", mediaPlayer.getCurrentPosition());
        send(intent);
    }

    // A passing loss pauses and marks the track to resume; a lasting loss only pauses.
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (shouldResume && state == PlaybackState.Paused && isTrackLoaded()) {
                shouldResume = false;
                startPlayer();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            shouldResume = false;
            pause();
        } else if (state == PlaybackState.Playing) {
            shouldResume = true;
            pause();
        }
    }

    private void startPlayer() {
        // Without focus the track stays paused rather than playing over other audio.
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            setState(PlaybackState.Paused);
            return;
        }
        player.start();
        setState(PlaybackState.Playing);
        // Being in the foreground while playing keeps the service alive; the notification is
        // rebuilt with the current title.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        // A playing track is paused in the player. Preparing becomes Paused without touching the
        // player, so onPrepared will not start it. Paused and Stopped are left unchanged.
        if (state == PlaybackState.Playing) {
            player.pause();
        } else if (state != PlaybackState.Preparing) {
            return;
        }
        setState(PlaybackState.Paused);
        // Passing false leaves the foreground but keeps the notification visible.
        stopForeground(false);
    }

    private void stopPlayback() {
        releasePlayer();
        // Clearing currentItem makes the next play reload even the same track.
        currentItem = null;
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        setState(PlaybackState.Stopped);
        // The service ends here unless a bound client still holds it.
        stopSelf();
    }

    // The player failed: playback stops and the screen gets the message.
    private void fail() {
        // The error text names the failed track through nowPlayingText.
        String message = getString(R.string.audio_playback_error, nowPlayingText);
        stopPlayback();
        sendError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so isTrackLoaded stays false after any release.
        trackLoaded = false;
    }

    // The title, opening the player screen when tapped.
    private Notification buildNotification() {
        Intent screen = new Intent(this, Audioplayer_1600124377_766916a3c2.class);
        screen.putExtra("fromNotification", true);
        // CLEAR_TOP with SINGLE_TOP brings an existing player screen forward instead of stacking a
        // new one.
        screen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means each build updates the extras of the same
        // PendingIntent.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(nowPlayingText)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist before the broadcast, so receivers that read the playlist
            // see the new state.
            playlist.state = newState;
        }
        Intent intent = new Intent(PACKAGE + ".broadcast.STATE_CHANGED");
        intent.putExtra(PACKAGE + ".extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = (text != null) ? text : "";
        Intent intent = new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", nowPlayingText);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(PACKAGE + ".broadcast.ERROR");
        intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast gets the default category, so receivers filtering on it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
