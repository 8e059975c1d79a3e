/*
 * A Parcelable value object for one playlist track, holding the uri, texts, author fields and
 * TrackType. Its helpers decide where the track comes from: an asset path under a folder, a
 * cacheable remote file or a shareable http(s) link. They also compare tracks by normalized uri.
 * equals compares every field while hashCode uses only the normalized, lowercased uri, so equal
 * items always share a hash.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

// One track of a playlist: a bundled file, a remote file, a live stream or a podcast feed.
public class AudioItem implements Parcelable {

    // The kinds named in R.array.*_track_types, in lower case.
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType fromName(String name) {
            // Null or empty gives ASSET; otherwise the trimmed, upper-cased name must match a
            // constant, so " live_stream " gives LIVE_STREAM and an unknown name throws
            // IllegalArgumentException.
            return (name == null || name.length() == 0) ? ASSET : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String authorName;
    public String openOpusAuthorName;
    public String openOpusWorkTitle;
    /**
     * Only an initial value; the constructor always overwrites it with its argument.
     */
    public TrackType trackType = TrackType.ASSET;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    // A file bundled in the app's assets, under the playlist's folder.
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    // Its path in the assets: under the playlist's folder, or the uri itself without one.
    public String assetPath(String folder) {
        // Folder "sounds" and uri "bird.mp3" give "sounds/bird.mp3"; a null or empty folder leaves
        // the uri unchanged.
        return (folder == null || folder.length() == 0) ? uri : folder + "/" + uri;
    }

    // A remote file that may be downloaded into the audio cache.
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    // A remote link that a shared text may carry.
    public boolean isShareableLink() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    // The uri without surrounding blanks and trailing slashes; "" for null.
    public static String normalizeUri(String uri) {
        String result = (uri == null) ? "" : uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    // Whether both name the same track, whatever their other fields hold.
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // The comparison ignores case, and a null item never matches. Null uris normalize to "",
        // so two items with null uris do match.
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem that = (AudioItem) o;
        return ObjectsUtils.equals(uri, that.uri) && ObjectsUtils.equals(title, that.title)
            && ObjectsUtils.equals(description, that.description) && trackType == that.trackType
            && ObjectsUtils.equals(authorName, that.authorName)
            && ObjectsUtils.equals(openOpusAuthorName, that.openOpusAuthorName)
            && ObjectsUtils.equals(openOpusWorkTitle, that.openOpusWorkTitle);
    }

    @Override
    public int hashCode() {
        // Items that equals accepts have identical uris, so they always land on the same hash;
        // items differing only in other fields also share it.
        return normalizeUri(uri).toLowerCase(Locale.US).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back exactly, so adding
        // a field means changing both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The track type travels as its name and is rebuilt with valueOf.
        out.writeString(trackType.name());
        out.writeString(authorName);
        out.writeString(openOpusAuthorName);
        out.writeString(openOpusWorkTitle);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                TrackType.valueOf(in.readString()));
            item.authorName = in.readString();
            item.openOpusAuthorName = in.readString();
            item.openOpusWorkTitle = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
