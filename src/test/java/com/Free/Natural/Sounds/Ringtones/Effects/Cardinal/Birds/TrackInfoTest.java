/*
 * Exercises the track info dialog, which opens from a row's long-press context menu. While a
 * background fetch runs, a progress dialog shows; the info dialog replaces it when the fetch is
 * done. Bundled tracks take their tags from ShadowMediaMetadataRetriever, and live streams take
 * their status from StatusServer's "/7.html" page on loopback. streamScreen installs a one-stream
 * playlist. openTrackInfo and trackInfo open the dialog. settle waits first for the AsyncTask
 * serial queue and then for the main thread. shown reads a view's text only if the view is
 * visible.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Test
    public void bundledTrackShowsItsTagsAndHidesTheEmptySections() throws Exception {
        Host host = Host.launch();
        // The app's and the test's descriptors of the file differ: tags are keyed by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor file = host.app.getAssets().openFd("tone_mid.wav");
        DataSource tone = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Cardinal");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_GENRE, "Birdsong");

        // Row 1 must be the bundled "Middle tone". No album tag or stream status was set for it,
        // so those views are hidden, and shown gives null for them.
        Dialog info = trackInfo(host, 1);
        assertEquals("Middle tone", shown(info, R.id.title_text));
        assertEquals("Cardinal", shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        assertEquals("2020", shown(info, R.id.year_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals("Birdsong", shown(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServersStatusOrOnlyItsTitle() throws Exception {
        Host host;
        Dialog info;
        // The page's comma fields are read as current listeners 5, status 1 ("online"), peak 9,
        // maximum 100, unique 4 and bitrate 128. Everything after the sixth comma is the title,
        // commas included, with the HTML tags stripped and "&amp;" decoded. holds is 0, so the
        // page is answered at once.
        try (StatusServer server = new StatusServer("<html><body>5,1,9,100,4,128,Rain, Thunder &amp; Wind</body></html>", 0)) {
            host = streamScreen(server, "");
            info = trackInfo(host, 0);
            // The fetch asks for "/7.html" on the stream's host and port, not for the stream's own
            // "/stream" path. The poll needs no timeout because trackInfo has already settled.
            assertEquals("/7.html", server.requests.poll());
        }
        // The title view holds the playlist title, a blank line, and then the server's title.
        assertEquals("Radio\n\nRain, Thunder & Wind", shown(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
            shown(info, R.id.shoutcast_text));

        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        info = trackInfo(host, 0);
        assertEquals("Radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingStopsTheFetchAndTheDialogOutlivesARotation() throws Exception {
        Host host;
        // holds is 1, so the server keeps its answer back until release is counted down. That
        // keeps the progress dialog up while the test cancels it.
        try (StatusServer server = new StatusServer("5,1,9,100,4,128,Rain", 1)) {
            // Eighty copies of "Rain on leaves" (the 80 NUL chars each replaced) make the text
            // long enough to scroll 300 pixels.
            host = streamScreen(server, new String(new char[80]).replace("\0", "Rain on leaves\n"));
            openTrackInfo(host, 0);
            // The fetch connects from a background thread, so the test waits up to 10 seconds for
            // the request to arrive.
            assertEquals("/7.html", server.requests.poll(10, TimeUnit.SECONDS));
            // The fetch is cancelled while the server is still holding its answer. Only then is
            // the answer released, and the later assert checks that the late result opened no info
            // dialog.
            ShadowDialog.getLatestDialog().cancel();
            server.release.countDown();
            settle(host);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // release is at zero now, so this second request is answered at once with the title
            // "Rain".
            Dialog info = trackInfo(host, 0);
            View scroll = info.findViewById(R.id.scrollview);
            scroll.scrollTo(0, 300);
            assertEquals(300, scroll.getScrollY());
        }
        // The server is already closed here. A fresh fetch would show only "Radio", so the title
        // asserted below can come only from metadata kept across the recreation.
        host.controller().recreate();
        host.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertSame(host.activity(), info.getOwnerActivity());
        assertEquals("Radio\n\nRain", shown(info, R.id.title_text));
        assertEquals(300, info.findViewById(R.id.scrollview).getScrollY());
    }

    // The test tracks make the playlist expandable: after a rotation it loads again while the
    // fetch for the bundled track restarts.
    @Test
    @Config(qualifiers = "mcc999")
    public void bundledTrackFetchOutlivesARotationWhileThePlaylistLoads() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "saved";
        builder.setTracks(new String[] {"tone_mid.wav"}, new String[] {"Middle tone"}, new String[] {""}, new String[] {"asset"});
        // The playlist is saved before launch, under this file name, so the app finds it at
        // startup.
        new Playlist.PlaylistLoader(builder.build()).save(RuntimeEnvironment.getApplication(), "Audioplayer_1600124377_766916a3c2_playlist.json");
        Host host = Host.launch();
        openTrackInfo(host, 0);
        // The activity is recreated while the progress dialog is still up, and settle then waits
        // for the fetch that restarts.
        host.controller().recreate();
        settle(host);
        assertEquals("Middle tone", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aShortOrBrokenStatusPageGivesEmptyMetadata() throws Exception {
        // The first page stops one field short of the bitrate and title. The second has "many"
        // where the maximum listeners number goes. Both must give the same shared
        // TrackMetadata.empty() instance.
        for (String page : new String[] {"5,1,9,100,4", "5,1,9,many,4,128,Rain"}) {
            try (StatusServer server = new StatusServer(page, 0)) {
                TrackMetadata[] result = new TrackMetadata[1];
                // get() returns once the background work ends, but the callback runs in
                // onPostExecute on the main looper. result[0] is set only after that looper is
                // idled.
                new TrackMetadataTask(metadata -> result[0] = metadata).execute(server.uri()).get();
                shadowOf(Looper.getMainLooper()).idle();
                assertSame(page, TrackMetadata.empty(), result[0]);
            }
        }
    }

    // The player screen after the app receives a playlist holding one live stream, "Radio".
    private static Host streamScreen(StatusServer server, String description) {
        Host host = Host.launch();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "radio";
        builder.setTracks(new String[] {server.uri()}, new String[] {"Radio"}, new String[] {description}, new String[] {"live_stream"});
        // The playlist is set first, then the PLAYLIST_LOADED broadcast tells the screen to read
        // it, and pump delivers that broadcast.
        Audioplayer_1600124377_766916a3c2_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
            "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.Audioplayer_1600124377_766916a3c2.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        return host.pump();
    }

    // A long press on the row, then "Track info" in its context menu: the progress dialog shows.
    private static void openTrackInfo(Host host, int row) {
        // Without a layout pass the RecyclerView has no child views, and getChildAt would give
        // null.
        host.layOut();
        ((RecyclerView) host.activity().findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private static Dialog trackInfo(Host host, int row) throws Exception {
        openTrackInfo(host, row);
        settle(host);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    // Waits for the background tasks started so far, then for the main thread.
    private static void settle(Host host) throws Exception {
        // SERIAL_EXECUTOR runs one task at a time in the order they were submitted. This empty
        // task therefore finishes only after every task queued before it. The 10-second timeout
        // makes a stuck fetch fail the test instead of hanging it.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(10, TimeUnit.SECONDS);
        // pump then runs the onPostExecute work that the finished tasks posted to the main thread.
        host.pump();
    }

    // The text of a visible view, null for a hidden one.
    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden and give null.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    // A stream server's status page on loopback, answering "/7.html" with page (other paths: 404)
    // once released.
    static class StatusServer implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port, and the socket accepts only loopback
         * connections.
         */
        final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        final CountDownLatch release;

        /**
         * holds is the number of countDown calls needed before any answer is sent, so 0 answers at
         * once.
         */
        StatusServer(final String page, int holds) throws IOException {
            release = new CountDownLatch(holds);
            new Thread(() -> {
                // The thread serves at most ten connections and then ends.
                for (int i = 0; i < 10; i++) {
                    try (Socket client = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        // A request line such as "GET /7.html HTTP/1.0" splits into method, path
                        // and version; index 1 is the path.
                        String path = in.readLine().split(" ")[1];
                        // Header lines are read and dropped up to the blank line that ends them.
                        while (!in.readLine().isEmpty()) {
                        }
                        // The path is recorded before waiting, so tests can see the request while
                        // its answer is still held back.
                        requests.add(path);
                        release.await();
                        String status = path.equals("/7.html") ? "200 OK" : "404 Not Found";
                        // The reply has a status line and no headers. The page ends when the
                        // client socket closes.
                        client.getOutputStream().write(("HTTP/1.0 " + status + "\r\n\r\n" + page).getBytes("UTF-8"));
                    } catch (IOException | InterruptedException e) {
                        // Once close() closes the server socket, accept throws and the thread ends
                        // here.
                        return;
                    }
                }
            }).start();
        }

        String uri() {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        }

        @Override
        public void close() throws IOException {
            socket.close();
            // Counting down after the close frees a thread that is waiting in await, so a held
            // server does not leave its thread blocked.
            release.countDown();
        }
    }
}
