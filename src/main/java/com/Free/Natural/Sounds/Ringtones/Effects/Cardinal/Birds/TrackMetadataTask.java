package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

// Asks a live stream's server for its status page.
public class TrackMetadataTask extends TrackInfoFetchTask<String> {

    public interface Callback {
        void onCompleted(TrackMetadata metadata);
    }

    private final Callback callback;

    public TrackMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        // TODO(issue 7)
        callback.onCompleted(TrackMetadata.empty());
        return null;
    }
}
