/*
 * doInBackground gives the asset's descriptor to a MediaMetadataRetriever and keeps four tags.
 * onPostExecute hands them to the TrackInfoCallback in album, artist, year, genre order. readTags
 * and release are package-level so StreamTrackInfoTask can reuse them.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads a bundled track's tags, then calls back on the main thread unless cancelled. The
// description is the genre tag.
public class TrackInfoTask extends TrackInfoFetchTask<AssetFileDescriptor> {

    public interface TrackInfoCallback {
        void onCompleted(String album, String artist, String year, String description);
    }

    private final TrackInfoCallback callback;
    private String[] tags;

    public TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, and this task closes it.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's slice of the file that the
            // descriptor opens.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            tags = readTags(retriever);
        } catch (RuntimeException e) {
            // A file the device cannot read has no tags.
            tags = new String[4];
        } finally {
            // release and close run in finally, so the retriever and the descriptor are freed
            // whether or not the tags were read.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A failed read passes four nulls.
        callback.onCompleted(tags[0], tags[1], tags[2], tags[3]);
    }

    // Album, artist, year and genre; null where the track has no such tag.
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order matches onCompleted's parameters, with the genre taking the description slot.
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
