/*
 * Holds audio items, a current index and play-order rules, and moves through the items by
 * sequential or shuffled position under a repeat mode. Three nested helpers produce a Playlist:
 * PlaylistBuilder from resource track arrays, PlaylistExpander from the same arrays after fetching
 * podcast RSS feeds, and PlaylistLoader from a JSON file in the app's private files, which the
 * loader constructor then copies. shuffleOrder is a permutation of item indices that moveBy
 * rebuilds whenever its size no longer matches items.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// The tracks of the player screen, with the current track and the play order.
public class Playlist {

    /**
     * Decides whether moveBy steps through items directly or through shuffleOrder.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Both ONE_TRACK and ALL_TRACKS wrap at the ends in moveBy; only next treats ONE_TRACK
     * differently, by staying put on an automatic trigger.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    // What asked for the next track: the user, or the end of the track before.
    public enum AddTrigger { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String callerName;
    // Assets folder of the bundled tracks; "" for the assets' root.
    public String folder = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistBuilder.ExpandState expandState = PlaylistBuilder.ExpandState.EXPANDABLE;
    public long lastUpdated;
    public boolean autoPlay;
    /**
     * Builders, expanders and loaders assign these lists by reference, so a playlist may share
     * them with the object that made it.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order; in SHUFFLE mode next and previous step from the position of
     * currentIndex in this list.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * Package-private, so the loader and expander set it directly without setCurrentIndex's range
     * check; getCurrentItem gives null when it is out of range.
     */
    int currentIndex;

    /**
     * Empty playlist that load fills field by field.
     */
    Playlist() {
    }

    // A new playlist of these items, in a new order when shuffled.
    private Playlist(String id, String title, ShuffleMode shuffleMode, RepeatMode repeatMode, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.items = items;
        lastUpdated = System.currentTimeMillis();
        // Shuffles at once so shuffleOrder matches items before the first move.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    // The playlist that the loader read.
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist read = loader.playlist;
        id = read.id;
        title = read.title;
        callerName = read.callerName;
        folder = read.folder;
        source = read.source;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        expandState = read.expandState;
        lastUpdated = read.lastUpdated;
        autoPlay = read.autoPlay;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        currentIndex = read.currentIndex;
    }

    // Nothing static needs setting up: the class is ready once it is loaded.
    public static void checkInitialized() {
    }

    // Whether the app's track data holds a podcast feed, which the manager must expand.
    public static boolean isExpandable(Context context) {
        // Returns at the first type string naming a PODCAST track; an array without one gives
        // false.
        for (String type : context.getResources().getStringArray(R.array.Audioplayer_1600124377_766916a3c2_track_types)) {
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Valid indices are 0 to size - 1; every accessor checks through here.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    // The item at index, or null outside the list.
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null for an index out of range.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range is ignored and currentIndex stays where it was.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Compares ids only, null-safely: two playlists whose ids are both null count as the same.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectsUtils.equals(id, other.id);
    }

    // A new random order of every index.
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Uses a default random source, so each call gives an order unrelated to the one before.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    // Moves to the next track in play order. ONE_TRACK stays on the track unless the user asked;
    // past the last track ALL_TRACKS (and a manual ONE_TRACK) wraps, OFF stops. False: no move.
    public boolean next(AddTrigger trigger) {
        // With no items there is nothing to move to.
        if (items.isEmpty()) {
            return false;
        }
        // An automatic advance in ONE_TRACK reports success without changing currentIndex, so the
        // same track plays again.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger != AddTrigger.MANUAL) {
            return true;
        }
        return moveBy(1);
    }

    // Moves to the track before in play order; at the first track only a repeat mode wraps.
    public boolean previous() {
        return !items.isEmpty() && moveBy(-1);
    }

    /**
     * Steps by play-order position, not by item index: in SHUFFLE mode it finds currentIndex in
     * shuffleOrder, moves step positions and maps back. Example: order [2, 0, 1] with currentIndex
     * 0 gives position 1; step +1 gives position 2, so currentIndex becomes 1.
     */
    private boolean moveBy(int step) {
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A loaded or rebuilt item list can leave a stale order; rebuilding also picks a new
        // random order.
        if (shuffled && shuffleOrder.size() != items.size()) {
            shuffle();
        }
        int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        int target = position + step;
        if (target < 0 || target >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Adding size first keeps -1 non-negative, which is enough because step is only +1 or
            // -1. With 3 items, -1 becomes 2 and 3 becomes 0.
            target = (target + items.size()) % items.size();
        }
        currentIndex = shuffled ? shuffleOrder.get(target) : target;
        return true;
    }

    /**
     * One item per file; titles, descriptions and types need at least files.length entries, or
     * ArrayIndexOutOfBoundsException is thrown.
     */
    static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> result = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            result.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
        }
        return result;
    }

    /**
     * Settings go in the public fields and tracks come through setTracks, then build makes the
     * playlist; the context is not used.
     */
    public static class PlaylistBuilder {
        public enum ExpandState { EXPANDABLE, NOT_EXPANDABLE }

        public String id;
        public String title;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String callerClassName;
        public ExpandState expandState = ExpandState.EXPANDABLE;
        private List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any tracks set before.
            items = makeItems(files, titles, descriptions, types);
        }

        public Playlist build() {
            // The items list is passed as is, so two build calls give playlists sharing one list.
            Playlist playlist = new Playlist(id, title, shuffleMode, repeatMode, items);
            playlist.source = source;
            playlist.callerName = callerClassName;
            playlist.expandState = expandState;
            return playlist;
        }
    }

    // Reads and writes a playlist as JSON in the app's files.
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED while load runs, and load sees it before
         * publishing its result.
         */
        public volatile LoadState state = LoadState.PENDING;
        // When the loaded playlist was saved.
        public long loadedAt;
        Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * Wraps an existing playlist so it can be saved.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Writes every playlist field plus savedAt as one JSON object, replacing filename; a
         * JSONException is rethrown as IOException. A null id, title or callerName removes that
         * key, and load reads it back as null.
         */
        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject()
                    .put("savedAt", System.currentTimeMillis())
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("callerName", playlist.callerName)
                    .put("folder", playlist.folder)
                    .put("source", playlist.source.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("expandState", playlist.expandState.name())
                    .put("lastUpdated", playlist.lastUpdated)
                    .put("autoPlay", playlist.autoPlay)
                    .put("currentIndex", playlist.currentIndex)
                    .put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("trackType", item.trackType.name()));
                }
                json.put("items", items);
                writeText(context, filename, json.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        // Throws FileNotFoundException for a missing file, IOException for a broken one.
        public void load(Context context, String filename) throws IOException {
            // Marked RUNNING before reading, so a cancel that arrives during parsing can be
            // detected.
            state = LoadState.RUNNING;
            try {
                // A missing file makes openFileInput throw FileNotFoundException, which passes out
                // unchanged.
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                Playlist read = new Playlist();
                read.id = json.optString("id", null);
                read.title = json.optString("title", null);
                read.callerName = json.optString("callerName", null);
                read.folder = json.optString("folder", "");
                // valueOf throws IllegalArgumentException for an unknown name, and the catch turns
                // that into FAILED.
                read.source = PlaylistSource.valueOf(json.getString("source"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.expandState = PlaylistBuilder.ExpandState.valueOf(json.getString("expandState"));
                read.lastUpdated = json.getLong("lastUpdated");
                read.autoPlay = json.getBoolean("autoPlay");
                // Stored as read, without a range check against items.
                read.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    read.shuffleOrder.add(order.getInt(i));
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    read.items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
                        item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("trackType"))));
                }
                loadedAt = json.getLong("savedAt");
                // A cancel during parsing discards the result: playlist keeps its earlier value
                // and state stays CANCELLED, though loadedAt is already updated.
                if (state != LoadState.CANCELLED) {
                    playlist = read;
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Broken playlist file " + filename, e);
            }
        }
    }

    // Builds a playlist from the track arrays, turning each podcast feed into its episodes.
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so cancel() from another thread is seen by addTracks between tracks.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public boolean autoPlay;
        public int currentIndex;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set when any feed fails, and never cleared by later addTracks calls.
         */
        private boolean feedUnreadable;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Appends tracks in order, putting each podcast feed's episodes in place of the feed
         * itself; feeds are fetched synchronously over the network, so calls must run off the main
         * thread. Repeated calls add to the same items.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                // A cancelled expander stays CANCELLED rather than going back to RUNNING.
                state = ExpandState.RUNNING;
            }
            for (AudioItem track : makeItems(files, titles, descriptions, types)) {
                // Checked before each track, so a cancel takes effect only after the feed being
                // read finishes.
                if (isCancelled()) {
                    break;
                }
                if (track.trackType != AudioItem.TrackType.PODCAST) {
                    items.add(track);
                    continue;
                }
                try {
                    items.addAll(readFeed(track.uri));
                } catch (IOException | XmlPullParserException e) {
                    // A feed that can't be read fails the expansion: build() gives no playlist.
                    e.printStackTrace();
                    feedUnreadable = true;
                }
            }
            return this;
        }

        /**
         * Builds even when cancelled, from the items gathered so far; a currentIndex outside them
         * falls back to 0, e.g. 5 with 3 items gives 0.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title, shuffleMode, repeatMode, items);
            playlist.autoPlay = autoPlay;
            playlist.currentIndex = (currentIndex >= 0 && currentIndex < items.size()) ? currentIndex : 0;
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            // Null when any feed failed, although state is already DONE.
            return feedUnreadable ? null : playlist;
        }

        // One remote item per <item> of an RSS feed: its enclosure url, title and description.
        static List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // There is no status check; getInputStream itself throws IOException for an error
            // response.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            List<AudioItem> episodes = new ArrayList<>();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = parser.getName();
                    // An item start opens a new episode; tags outside an item, such as the
                    // channel's own title, are ignored because episode is null there.
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if ("enclosure".equals(name)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            // nextText reads up to the matching end tag, so the loop's next()
                            // carries on after it.
                            episode.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            episode.description = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // Items without an enclosure url are dropped.
                        if (episode != null && episode.uri != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }
    }

    // The stream's whole text, read as UTF-8; the stream is closed.
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads up to 8 KiB at a time until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // Writes the text as UTF-8 to the app's file fileName.
    static void writeText(Context context, String fileName, String text) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
