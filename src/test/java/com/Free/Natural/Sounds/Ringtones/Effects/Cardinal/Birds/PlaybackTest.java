package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The player screen's playback jobs, through the activity and AudioService as the app joins them.
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.";
    private Host host;

    @Test
    public void freshLaunchPlaysTheFirstTrack() {
        host = Host.launch();
        assertScreen("Row 1: Low tone [Playing]", "Player: Low tone  0:00 / 0:02  button: pause");
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        host = Host.launch();
        host.layOut();
        ((RecyclerView) host.activity().findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.pump();
        assertScreen("Row 1: Low tone\n", "Row 3: High tone [Playing]", "Player: High tone  0:00 / 0:02  button: pause");
    }

    @Test
    public void barButtonsAndMenuStopControlPlayback() {
        host = Host.launch();
        host.idleFor(1000);
        tap(R.id.pause);
        assertScreen("Row 1: Low tone [Paused]", "button: play");
        host.idleFor(500);
        tap(R.id.play);
        assertScreen("Row 1: Low tone [Playing]", "Player: Low tone  0:01 / 0:02  button: pause");
        tap(R.id.next);
        assertScreen("Row 2: Middle tone [Playing]", "Player: Middle tone");
        tap(R.id.prev);
        assertScreen("Row 1: Low tone [Playing]", "Player: Low tone");
        menu(R.id.stop);
        assertScreen("Row 1: Low tone [Current track]", "button: play");
        tap(R.id.next);
        assertScreen("Row 2: Middle tone [Current track]", "button: play");
        tap(R.id.prev);
        assertScreen("Row 1: Low tone [Current track]", "button: play");
        assertTrue(service().isStopped());
    }

    @Test
    public void seekBarSeeksAndTheTimeTicksAndBlinks() {
        host = Host.launch();
        host.idleFor(1000);
        assertScreen("Player: Low tone  0:01 / 0:02");
        tap(R.id.pause);
        SeekBar bar = (SeekBar) host.activity().findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        host.pump();
        assertEquals(500, service().getCurrentPosition());
        assertScreen("Player: Low tone  0:00 / 0:02");
        View time = host.activity().findViewById(R.id.time_current);
        host.idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleIndicatorAndMenuSwitchTheMode() {
        host = Host.launch();
        ImageButton indicator = (ImageButton) host.activity().findViewById(R.id.indicator_shuffle);
        Object offTint = indicator.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertNotEquals(offTint, indicator.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(offTint, indicator.getColorFilter());
    }

    @Test
    public void repeatIndicatorCyclesAndTheMenuSetsTheMode() {
        host = Host.launch();
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
        }
        menu(R.id.repeat_mode_single);
        host.idleFor(Host.TRACK_MILLIS);
        assertScreen("Row 1: Low tone [Playing]", "Player: Low tone");
    }

    @Test
    public void aNewLaunchShowsTheKeptModesOnTheIndicators() {
        host = Host.launch();
        tap(R.id.indicator_shuffle);
        tap(R.id.indicator_repeat);
        Object shuffleOn = indicatorTint(R.id.indicator_shuffle);
        Object repeatOneOn = indicatorTint(R.id.indicator_repeat);
        host = Host.launch();
        assertEquals(shuffleOn, indicatorTint(R.id.indicator_shuffle));
        assertEquals(repeatOneOn, indicatorTint(R.id.indicator_repeat));
    }

    private Object indicatorTint(int id) {
        return ((ImageButton) host.activity().findViewById(id)).getColorFilter();
    }

    @Test
    public void notificationReturnsToThePlayerScreen() throws Exception {
        host = Host.launch();
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Low tone", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        notification.contentIntent.send();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Audioplayer_1600124377_766916a3c2.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        host = Host.launch();
        assertEquals("Playing 1", afterTrackEnds());
        tap(R.id.next);
        assertEquals("Stopped 2", afterTrackEnds());
        menu(R.id.repeat_mode_all);
        tap(R.id.play);
        assertEquals("Playing 0", afterTrackEnds());
        menu(R.id.repeat_mode_single);
        assertEquals("Playing 0", afterTrackEnds());
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_off);
        service().getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        assertEquals("Playing 2", afterTrackEnds());
        assertEquals("Playing 1", afterTrackEnds());
        assertEquals("Stopped 1", afterTrackEnds());
        menu(R.id.repeat_mode_all);
        tap(R.id.play);
        assertEquals("Playing 0", afterTrackEnds());
    }

    @Test
    public void aFailingPlayerStopsAndReportsTheError() {
        host = Host.launch();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tap(R.id.next);
        host.idleFor(500);
        assertTrue(service().isStopped());
        assertScreen("Player: Unable to play Middle tone", "button: play");
    }

    @Test
    public void remoteTracksPlayTheCachedCopyElseStream() throws Exception {
        host = Host.launch();
        List<DataSource> opened = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
        });
        File copy = File.createTempFile("cached", ".mp3");
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFilePath("http://127.0.0.1/cached.mp3", copy.getPath());
        map.setCached("http://127.0.0.1/cached.mp3", true);
        AudioCacheService.putCache("audio_cache.dat", map);
        Playlist remote = new Playlist();
        remote.id = "remote";
        remote.items.add(new AudioItem("http://127.0.0.1/cached.mp3", "Cached", "", AudioItem.TrackType.REMOTE));
        remote.items.add(new AudioItem("http://127.0.0.1/other.mp3", "Other", "", AudioItem.TrackType.REMOTE));
        service().setPlaylist(remote);
        start(new Intent(service().getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0));
        assertEquals(Arrays.asList(DataSource.toDataSource(copy.getPath())), opened);
        assertTrue(service().isPlaying() && !service().isStreaming());
        start(new Intent(service().getNextAction()));
        assertEquals(DataSource.toDataSource("http://127.0.0.1/other.mp3"), opened.get(1));
        assertTrue(service().isPlaying() && service().isStreaming());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForTheManagerToLoadIt() throws Exception {
        host = Host.launch();
        String file = "Audioplayer_1600124377_766916a3c2_playlist.json";
        Playlist own = service().getPlaylist();
        new Playlist.PlaylistLoader(own).save(host.app, file);
        Playlist other = new Playlist();
        other.id = "other";
        service().setPlaylist(other);
        Intent load = Audioplayer_1600124377_766916a3c2_PlaylistManager.createLoadIntent(host.app, file);
        Intent play = new Intent(service().getPlayAction(), null, host.app, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", own.id).putExtra(EXTRA + "TITLE", "High tone")
            .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        PendingIntent.getService(host.app, 2, play, 0).send();
        host.deliverStarts();
        assertEquals("other", service().getPlaylist().id);
        host.pump();
        assertEquals(own.id, service().getPlaylist().id);
        assertEquals("High tone", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void start(Intent intent) {
        intent.setClass(host.app, AudioService.class);
        host.app.startService(intent);
        host.pump();
    }

    private void tap(int id) {
        host.activity().findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) {
        shadowOf(host.activity()).clickMenuItem(id);
        host.pump();
    }

    private String afterTrackEnds() {
        host.idleFor(Host.TRACK_MILLIS);
        return service().getState() + " " + service().getPlaylist().getCurrentIndex();
    }

    private android.content.SharedPreferences prefs() {
        return host.app.getSharedPreferences("com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.AudioActivity", Context.MODE_PRIVATE);
    }

    private void assertScreen(String... parts) {
        String screen = host.describeScreen();
        for (String part : parts) {
            assertTrue(screen, screen.contains(part));
        }
    }
}
