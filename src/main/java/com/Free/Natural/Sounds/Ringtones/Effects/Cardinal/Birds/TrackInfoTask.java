package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.content.res.AssetFileDescriptor;

// Reads a bundled track's tags.
public class TrackInfoTask extends TrackInfoFetchTask<AssetFileDescriptor> {

    public interface TrackInfoCallback {
        void onCompleted(String album, String artist, String year, String description);
    }

    private final TrackInfoCallback callback;

    public TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        // TODO(issue 7)
        return null;
    }
}
