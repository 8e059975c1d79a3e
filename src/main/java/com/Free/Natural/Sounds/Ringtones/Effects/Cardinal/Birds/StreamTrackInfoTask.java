/*
 * Does what TrackInfoTask does for a uri given as a string, reusing its readTags and release
 * helpers and passing results to the same kind of callback.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the tags of a track at a uri, then calls back on the main thread unless cancelled. The
// description is the genre tag, as in TrackInfoTask.
public class StreamTrackInfoTask extends TrackInfoFetchTask<String> {
    private final TrackInfoTask.TrackInfoCallback callback;
    private String[] tags;

    public StreamTrackInfoTask(TrackInfoTask.TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is read; the empty header map adds no request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            tags = TrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A track that cannot be reached or read has no tags.
            tags = new String[4];
        } finally {
            TrackInfoTask.release(retriever);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // After a failed read, all four values passed are null.
        callback.onCompleted(tags[0], tags[1], tags[2], tags[3]);
    }
}
