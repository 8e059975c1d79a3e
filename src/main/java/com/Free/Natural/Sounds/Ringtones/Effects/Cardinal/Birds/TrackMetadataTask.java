/*
 * doInBackground fetches and parses the status page off the main thread. onPostExecute passes the
 * result to the Callback, or the shared empty instance after any failure.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

// Asks a live stream's server for its status page, then calls back on the main thread unless
// cancelled.
public class TrackMetadataTask extends TrackInfoFetchTask<String> {
    /**
     * Connecting and reading each get this limit separately.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public interface Callback {
        void onCompleted(TrackMetadata metadata);
    }

    private final Callback callback;
    private TrackMetadata metadata = TrackMetadata.empty();

    public TrackMetadataTask(Callback callback) {
        this.callback = callback;
    }

    // The page "7.html" beside the stream's address: "http://host:8000/;" gives
    // "http://host:8000/7.html". Any failure leaves TrackMetadata.empty().
    @Override
    protected Void doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "7.html").openConnection();
            // The server sends the status page only to browsers, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Any other response code leaves the empty metadata in place.
                    metadata = parse(Playlist.readText(connection.getInputStream()));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.onCompleted(metadata);
    }

    // The page's text is "current listeners,stream status,peak listeners,max listeners,unique
    // listeners,bitrate,song title"; the title may hold commas. A shorter page, or one whose
    // counts are not numbers, gives TrackMetadata.empty().
    private static TrackMetadata parse(String page) {
        // Tags and entities are stripped first. "<body>5,1,9,100,12,128,A, B</body>" gives the
        // counts 5 to 128 and the title "A, B", because the limit of 7 keeps any further commas in
        // the last field.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            // parseInt takes no spaces, so a page like "5, 1,…" fails and gives the empty
            // instance.
            metadata.currentListeners = Integer.parseInt(fields[0]);
            metadata.streamStatus = Integer.parseInt(fields[1]);
            metadata.peakListeners = Integer.parseInt(fields[2]);
            metadata.maxListeners = Integer.parseInt(fields[3]);
            metadata.uniqueListeners = Integer.parseInt(fields[4]);
            metadata.bitrate = Integer.parseInt(fields[5]);
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
        metadata.songTitle = fields[6];
        return metadata;
    }
}
