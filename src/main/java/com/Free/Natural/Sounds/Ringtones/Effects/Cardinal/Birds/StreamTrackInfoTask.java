package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

// Reads the tags of a track at a uri.
public class StreamTrackInfoTask extends TrackInfoFetchTask<String> {
    private final TrackInfoTask.TrackInfoCallback callback;

    public StreamTrackInfoTask(TrackInfoTask.TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        // TODO(issue 7)
        return null;
    }
}
