package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Plays the playlist's tracks. TODO(issue 4): compiling form only.
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.audio.action.";

    public int startPosition;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean shouldResume;

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    public String getPlayAction() { return PREFIX + "PLAY"; }

    public String getPauseAction() { return PREFIX + "PAUSE"; }

    public String getStopAction() { return PREFIX + "STOP"; }

    public String getPrevAction() { return PREFIX + "PREVIOUS"; }

    public String getNextAction() { return PREFIX + "NEXT"; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public AudioItem getCurrentItem() { return (playlist != null) ? playlist.getCurrentItem() : null; }

    public PlaybackState getState() { return state; }

    public Playlist.RepeatMode getRepeatMode() { return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() { return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

    public String getNowPlayingText() { return ""; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    public boolean isStreaming() { return false; }

    public boolean isTrackLoaded() { return false; }

    public int getCurrentPosition() { return -1; }

    public int getDuration() { return -1; }

    public void seekTo(int position) {
    }

    public void setShouldResume(boolean shouldResume) { this.shouldResume = shouldResume; }
}
