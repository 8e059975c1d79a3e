/*
 * Robolectric tests for FileDownloader, AudioCacheService, AudioCacheMap and the player screen's
 * rows. setUp starts an HTTP server on a free loopback port, makes AsyncTask work run inline,
 * launches the app through Host and records every cache and downloader broadcast in got. Each test
 * starts services with the intent builders here and lets Host deliver and run them. It then
 * compares the broadcast names listed by seen with the expected order. Paths under /slow block on
 * the server until release is counted down, so a test can act while a download is in flight.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// The audio cache and downloads, with a loopback HTTP server serving a tone, a web page and a
// tone that waits for release.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes every action and E prefixes every extra key.
     */
    static final String P = "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.";
    static final String E = P + "extra.";
    /**
     * requested opens when a /slow request reaches the server, and release lets that request
     * answer. Each latch is single-use, so a test gets one slow request that blocks.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    final List<Intent> got = new ArrayList<>();
    HttpServer server;
    String base;
    byte[] tone;
    Host host;

    @Before
    public void setUp() throws Exception {
        tone = Files.readAllBytes(Paths.get("src/main/assets/tone_low.wav"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                requested.countDown();
                try {
                    // The handler waits at most 10 seconds, so a test that never releases still
                    // finishes.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            boolean html = path.endsWith(".html");
            // A path ending in .html gets a small page typed text/html, which the downloads here
            // refuse; every other path gets the tone bytes.
            byte[] body = html ? "<html><body>Not found</body></html>".getBytes() : tone;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=UTF-8" : "audio/x-wav");
            // The declared length matches the body, so a finished download's progress equals
            // tone.length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 asked for any free port, so the real port is read back.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // AsyncTasks then run on the thread that executes them, so their results are in place
        // without waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = Host.launch();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
            "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR",
            "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Kept in arrival order; seen and the got.get(n) checks rely on that order.
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Released first so that a handler still waiting on /slow returns at once rather than
        // holding up the stop.
        release.countDown();
        server.stop(0);
    }

    // The broadcasts received from one sender, e.g. "FileDownloader.broadcast.", with their STATUS.
    String seen(String sender) {
        List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            String status = intent.getStringExtra(E + "STATUS");
            if (intent.getAction().startsWith(P + sender)) {
                // Example: AudioCache.broadcast.STATUS_CHANGE with STATUS QUEUED becomes
                // "STATUS_CHANGE QUEUED", and FileDownloader.broadcast.DOWNLOADED without STATUS
                // becomes "DOWNLOADED".
                names.add(intent.getAction().substring((P + sender).length()) + (status != null ? " " + status : ""));
            }
        }
        return names.toString();
    }

    Intent downloader(String path, String toPath, long timestamp) {
        // A null path leaves FROM_URI null, which the downloader answers with an
        // invalid-parameters ERROR. The timestamp is what a cancel must match.
        return new Intent(host.app, FileDownloader.class).putExtra(E + "FROM_URI", path == null ? null : base + path)
            .putExtra(E + "TO_PATH", toPath).putExtra(E + "TIMESTAMP", timestamp)
            .putStringArrayListExtra(E + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    Intent cancel(long timestamp) {
        // Always targets /slow.wav; the timestamp decides which download the cancel applies to.
        return new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
            .putExtra(E + "FROM_URI", base + "/slow.wav").putExtra(E + "TIMESTAMP", timestamp);
    }

    Intent cache(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(E + "FROM_URI", uri);
    }

    // Starts a download of the waiting tone and returns once its request reached the server.
    void startSlowDownload(Intent intent) throws InterruptedException {
        host.app.startService(intent);
        host.deliverStarts();
        // Waiting on requested makes sure the download is inside its HTTP request before the test
        // goes on.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
    }

    AudioCacheService downloadToCache(String uri) {
        host.app.startService(cache("DOWNLOAD", uri));
        host.pump();
        return host.service(AudioCacheService.class);
    }

    NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void fileDownloaderFetchesRefusesAndCancels() throws Exception {
        File file = new File(host.app.getFilesDir(), "tone.wav");
        host.app.startService(downloader("/tone.wav", file.getPath(), 1));
        host.pump();
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", seen("FileDownloader.broadcast."));
        // got.get(1) is the PROGRESS broadcast, and its byte count is the whole tone.
        assertEquals(tone.length, got.get(1).getLongExtra(E + "PROGRESS_BYTES", 0));
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));

        got.clear();
        host.app.startService(downloader("/page.html", new File(host.app.getFilesDir(), "page").getPath(), 2));
        host.app.startService(downloader(null, file.getPath(), 3));
        host.pump();
        // The HTML download starts and is then refused for its type. The null-uri one fails before
        // DOWNLOADING. Together they give one DOWNLOADING and two ERRORs.
        assertEquals("[DOWNLOADING, ERROR, ERROR]", seen("FileDownloader.broadcast."));
        assertTrue(got.get(1).getStringExtra(E + "ERROR_MESSAGE").contains("text/html"));
        assertEquals("Invalid parameters.", got.get(2).getStringExtra(E + "ERROR_MESSAGE"));

        got.clear();
        File slow = new File(host.app.getFilesDir(), "slow.wav");
        startSlowDownload(downloader("/slow.wav", slow.getPath(), 5));
        // The download waiting behind the cancelled one goes on.
        host.app.startService(downloader("/tone.wav", file.getPath(), 6));
        // Timestamp 5 matches the running slow download, so only that download is cancelled and
        // its partial file removed.
        host.app.startService(cancel(5));
        host.deliverStarts();
        release.countDown();
        host.pump();
        assertEquals("[DOWNLOADING, CANCELLED, DOWNLOADING, PROGRESS, DOWNLOADED]", seen("FileDownloader.broadcast."));
        assertFalse(slow.exists());
    }

    @Test
    public void cancelOlderThanTheDownloadIsIgnored() throws Exception {
        File slow = new File(host.app.getFilesDir(), "slow.wav");
        startSlowDownload(downloader("/slow.wav", slow.getPath(), 5));
        // Timestamp 4 is older than the download's 5, so the download completes and its file holds
        // the full tone.
        host.app.startService(cancel(4));
        host.deliverStarts();
        release.countDown();
        host.pump();
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", seen("FileDownloader.broadcast."));
        assertArrayEquals(tone, Files.readAllBytes(slow.toPath()));
    }

    @Test
    public void cacheServiceDownloadsOnceWithAProgressNotification() throws Exception {
        String uri = base + "/tone.wav";
        host.app.startService(cache("DOWNLOAD", uri));
        host.deliverStarts();
        // The notification is up once the start is delivered and gone once the download ends.
        assertNotNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        host.pump();
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED, SAVED]",
            seen("AudioCache.broadcast."));
        AudioCacheService service = host.service(AudioCacheService.class);
        assertTrue(service.isCached(uri));
        assertArrayEquals(tone, Files.readAllBytes(Paths.get(service.getFilePath(uri))));

        got.clear();
        host.app.startService(cache("DOWNLOAD", uri));
        host.pump();
        // A second request for a cached uri downloads nothing: it gives READY and then
        // ALREADY_IN_CACHE, with no notification.
        assertEquals("[STATUS_CHANGE READY, ALREADY_IN_CACHE]", seen("AudioCache.broadcast."));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheDownloadOffline() {
        String uri = base + "/tone.wav";
        AudioCacheService service = downloadToCache(uri);
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());
        got.clear();
        // With no active network, the delete must still remove both the file and the entry.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.app.startService(cache("DELETE", uri));
        host.pump();
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals("[STATUS_CHANGE READY, DELETED]", seen("AudioCache.broadcast."));
    }

    @Test
    public void savedCacheLoadsBackAndAMissingFileIsAnError() throws Exception {
        String uri = base + "/tone.wav";
        AudioCacheService service = downloadToCache(uri);
        // The progress change makes the saved map differ from a bare download, so the JSON
        // comparison covers progress too.
        service.setProgress(uri, 1500);
        host.app.startService(cache("SAVE_CACHE", null).putExtra(E + "FILENAME", "copy.dat"));
        host.pump();
        host.app.startService(cache("LOAD_CACHE", null).putExtra(E + "FILENAME", "copy.dat"));
        host.pump();
        AudioCacheMap loaded = AudioCacheService.getCache("copy.dat");
        // Loading builds a new map under the file name, equal in content but not the same object.
        assertNotSame(service.cacheMap, loaded);
        assertEquals(service.cacheMap.toJson(), loaded.toJson());

        got.clear();
        host.app.startService(cache("LOAD_CACHE", null).putExtra(E + "FILENAME", "missing.dat"));
        host.pump();
        assertEquals("[ERROR]", seen("AudioCache.broadcast."));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = base + "/tone.wav";
        host.app.startService(cache("DOWNLOAD", uri));
        host.deliverStarts();
        // The current file switches while the download runs. The result is still recorded in
        // audio_cache.dat, as the AudioCacheUpdater SAVED and the file read back show.
        host.service(AudioCacheService.class).setCurrentFile("other.dat", false);
        host.pump();
        assertEquals("[SAVED]", seen("AudioCacheUpdater.broadcast."));
        AudioCacheMap saved = AudioCacheMap.fromJson(new String(Files.readAllBytes(host.app.getFileStreamPath("audio_cache.dat").toPath())), 8);
        assertTrue(saved.isCached(uri));
        assertArrayEquals(tone, Files.readAllBytes(Paths.get(saved.getFilePath(uri))));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

        // A download that fails after a switch to a file that doesn't hold it still ends.
        host.app.startService(cache("DOWNLOAD", base + "/page.html"));
        host.deliverStarts();
        // This download fails on the HTML type after the switch, and its notification must still
        // be removed.
        host.service(AudioCacheService.class).setCurrentFile("third.dat", false);
        host.pump();
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aChangeWhileTheCacheIsWrittenIsSavedNext() throws Exception {
        String uri = base + "/tone.wav";
        AudioCacheService service = downloadToCache(uri);
        service.saveCache(AudioCacheMap.PLAYER_CACHE);
        // The saver writes the file on this thread; its SAVED waits on the main thread.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get()
            .onHandleIntent(shadowOf(host.app).getNextStartedService());
        // The clock moves on so that the change below is later than the write just made.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        service.setStatus(uri, CacheItem.CacheState.ERROR);
        host.pump();
        // ONLY_IF_CHANGED must still write, since the ERROR status came after the last write; the
        // file read back proves it did.
        host.app.startService(cache("SAVE_CACHE", null).putExtra(E + "ONLY_IF_CHANGED", true));
        host.pump();
        assertEquals(CacheItem.CacheState.ERROR,
            AudioCacheMap.readFile(host.app, AudioCacheMap.PLAYER_CACHE, 8).getStatus(uri));
    }

    @Test
    public void htmlInsteadOfAudioEndsInError() {
        String uri = base + "/page.html";
        AudioCacheService service = downloadToCache(uri);
        // An HTML answer marks the item ERROR and leaves no file behind.
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void evictionDropsTheLeastRecentlyUsedWithItsFile() throws Exception {
        final List<String> evicted = new ArrayList<>();
        // Capacity is 2, and each eviction reports the key, the path and whether the file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> evicted.add(key + " " + deleted));
        File a = new File(host.app.getFilesDir(), "a");
        File b = new File(host.app.getFilesDir(), "b");
        Files.write(a.toPath(), tone);
        b.mkdirs();
        // b is a directory with a file inside, so deleting it fails and its eviction reports
        // false.
        new File(b, "inside").createNewFile();
        map.setFilePath("a", a.getPath());
        map.setFilePath("b", b.getPath());
        map.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        // Trace: setting a's status makes b the least recently used, so adding c evicts b; adding
        // d then evicts a, whose file is deleted.
        map.setStatus("d", CacheItem.CacheState.QUEUED);
        assertEquals("[b false, a true]", evicted.toString());
        assertFalse(a.exists());
        assertTrue(map.contains("c") && map.contains("d"));
    }

    @Test
    public void mergeKeepsTheDownloadedItem() {
        AudioCacheMap own = new AudioCacheMap(8, null);
        AudioCacheMap other = new AudioCacheMap(8, null);
        own.setCached("stored here", true);
        other.setStatus("stored here", CacheItem.CacheState.ERROR);
        own.setStatus("stored there", CacheItem.CacheState.ERROR);
        other.setCached("stored there", true);
        other.setStatus("only there", CacheItem.CacheState.QUEUED);
        // Whichever side holds the download wins, so both keys end up cached. "stored here" keeps
        // no status, and keys found only in other are copied with their status.
        own.merge(other);
        assertTrue(own.isCached("stored here") && own.isCached("stored there"));
        assertEquals(CacheItem.CacheState.NONE, own.getStatus("stored here"));
        assertEquals(CacheItem.CacheState.QUEUED, own.getStatus("only there"));
    }

    // Hands the screen a newly received playlist of two remote tracks, the second held by the server.
    void showRemoteTracks() {
        Playlist playlist = new Playlist();
        playlist.id = "Audioplayer_1600124377_766916a3c2/playlist_0";
        playlist.items.add(new AudioItem(base + "/tone.wav", "Remote tone", "", AudioItem.TrackType.REMOTE));
        playlist.items.add(new AudioItem(base + "/slow.wav", "Slow tone", "", AudioItem.TrackType.REMOTE));
        // The current playlist is set before PLAYLIST_LOADED is sent, so the screen finds the two
        // tracks when it reloads.
        Audioplayer_1600124377_766916a3c2_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(P + "Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_LOADED")
            .addCategory(Intent.CATEGORY_DEFAULT));
        host.pump();
    }

    // Starts the row's download (menu group 12) and returns once its request reached the server.
    void startSlowRowDownload(int row) throws InterruptedException {
        // Group 12 is the row's Download action.
        menu(row, 12);
        host.deliverStarts();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Idling the main looper delivers the status broadcasts, so the rows show the running
        // download.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The screen's job: the row's context menu for a remote track of a newly received playlist.
    @Test
    public void rowsOfferAndFollowTheCacheOfARemoteTrack() throws Exception {
        showRemoteTracks();
        String uri = base + "/tone.wav";
        // Group 0 matches no item, so menu(0, 0) only lists the row's cache actions.
        assertEquals("[Download]", menu(0, 0).toString());

        menu(0, 12);
        host.pump();
        // Row 1 ends in Downloaded, and row 2 has no state line.
        assertTrue(host.describeScreen().contains("Downloaded]\nRow 2: Slow tone\n"));
        assertEquals("[Play download, Delete download]", menu(0, 0).toString());
        // Group 11 plays the download: it starts PLAY for track 0, which plays the local file
        // rather than the stream.
        menu(0, 11);
        Intent play = shadowOf(host.app).peekNextStartedService();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra(E + "TRACK_INDEX", -1));
        host.pump();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying() && !player.isStreaming());
        assertTrue(host.describeScreen().contains("Player: Remote tone"));

        AudioCacheService service = host.service(AudioCacheService.class);
        service.setProgress(uri, 1500);
        // Group 18 resets the saved position, so progress goes back to 0.
        menu(0, 18);
        assertEquals(0, service.getCacheItem(uri).progress);
        File file = new File(service.getFilePath(uri));
        // Group 19 deletes the download, after which the row offers Download again.
        menu(0, 19);
        host.pump();
        assertFalse(file.exists());
        assertFalse(host.describeScreen().contains("Downloaded"));
        assertEquals("[Download]", menu(0, 0).toString());

        startSlowRowDownload(1);
        assertTrue(host.describeScreen().contains("Row 2: Slow tone [Downloading…]"));
        // While a download runs, Cancel download is the row's only cache action.
        assertEquals("[Cancel download]", menu(1, 0).toString());
        // Group 13 cancels; after release, the row has no state and offers Download again.
        menu(1, 13);
        host.deliverStarts();
        release.countDown();
        host.pump();
        assertTrue(host.describeScreen().contains("Row 2: Slow tone\n"));
        assertEquals("[Download]", menu(1, 0).toString());
    }

    @Test
    public void cancellingAWaitingDownloadLetsTheRunningOneFinish() throws Exception {
        showRemoteTracks();
        startSlowRowDownload(1);
        // The second download queues behind the slow one on row 2.
        menu(0, 12);
        host.deliverStarts();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.describeScreen(), host.describeScreen().contains("Queued for download]\nRow 2"));
        // Cancelling the queued download must not stop the running one, so FileDownloader reports
        // one full download and then CANCELLED.
        menu(0, 13);
        host.deliverStarts();
        release.countDown();
        host.pump();
        String screen = host.describeScreen();
        assertTrue(screen, screen.contains("Remote tone [Playing]\nRow 2: Slow tone [Downloaded]"));
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED]", seen("FileDownloader.broadcast."));
        assertEquals("[Download]", menu(0, 0).toString());
        // The cancelled track can then be downloaded from scratch.
        menu(0, 12);
        host.pump();
        assertTrue(host.describeScreen().contains("Downloaded]\nRow 2"));
    }

    // The row's context menu items of the cache groups (11 to 13, 19); selects the one of the given group.
    List<String> menu(int row, int select) {
        // The layout pass comes first so the recycler has child views for the rows.
        host.layOut();
        ContextMenuBuilder menu = new ContextMenuBuilder(host.activity());
        ((RecyclerView) host.activity().findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The selected item goes to the activity and is left out of the titles; groups 14 to
            // 18 are never listed.
            if (item.getGroupId() == select) {
                host.activity().onContextItemSelected(item);
            } else if (item.getGroupId() == 19 || item.getGroupId() >= 11 && item.getGroupId() <= 13) {
                titles.add(item.getTitle().toString());
            }
        }
        return titles;
    }
}
