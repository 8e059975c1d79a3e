/*
 * A plain holder filled in by TrackMetadataTask.parse; songTitle is never null in that code.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

// What a live stream's server reports about the stream.
public class TrackMetadata {
    /**
     * Shared by every caller of empty(), so its public fields must not be changed.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    // The one instance that stands for "no metadata".
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
