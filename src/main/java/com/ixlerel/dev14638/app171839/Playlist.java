/*
 * Models one screen's track list with its current position, its repeat and shuffle modes, and
 * steps through it. advance and previous walk a play order that is either list order or a cached
 * shuffled permutation, which is redrawn when its size no longer matches the items.
 * PlaylistExpander builds a playlist from four parallel string arrays, first replacing each remote
 * .pls or .m3u entry with the first stream it names, read over HTTP. PlaylistLoader stores a
 * playlist as JSON in the app's files directory through toJson and fromJson. The loader and the
 * expander keep volatile flags, so another thread can cancel them while they work.
 */
package com.ixlerel.dev14638.app171839;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one player screen, the current track and the repeat and shuffle modes that move
 * through them. Identified by its id, so two instances of the same list match.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { AUTOMATIC }

    /**
     * MANUAL is a user's skip; only COMPLETED lets ONE_TRACK keep the same track in advance.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The assets folder that asset tracks are read from. */
    public static final String DEFAULT_FOLDER = "audio";

    /**
     * matches compares ids, so playlists built from the same key or id count as one list.
     */
    public String id;
    public String title;
    /**
     * fromJson replaces this default with the stored folder, which is null when the key is
     * missing.
     */
    public String folder = DEFAULT_FOLDER;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public String ownerName;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * toJson does not write this, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in play order while shuffled; null plays them in list order. */
    private List<Integer> shuffleOrder;
    /**
     * -1 means no current track; once a track is set, setCurrentIndex cannot bring back -1 because
     * it ignores invalid indexes.
     */
    private int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Out-of-range values, including -1, are ignored and leave the current index unchanged.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps the no-track state from matching a caller's -1 "not found" index.
        return index != -1 && index == currentIndex;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by reference, so a separate item with the same uri is not found here;
            // indexOfUri finds items by uri.
            if (items.get(i) == item) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // When a uri appears twice, the first match wins.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** True when the other playlist is this list, perhaps another instance of it. */
    public boolean matches(Playlist other) {
        // Playlists with a null id never match, not even the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    /** True for this very instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** True when both play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) return false;
        // playOrder may draw a new shuffle for either list when its cached order is missing or the
        // wrong size, so this call can change the orders it compares.
        List<Integer> order = playOrder();
        List<Integer> otherOrder = other.playOrder();
        for (int i = 0; i < order.size(); i++) {
            // Compares uris position by position, so the same tracks in two different shuffles
            // give false.
            if (!items.get(order.get(i)).uri.equals(other.items.get(otherOrder.get(i)).uri)) return false;
        }
        return true;
    }

    /** Draws a new random play order that starts at the current track. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // The cast selects remove(Object) rather than remove(int). The call returns false when
        // currentIndex is -1, so with no current track the order stays fully random. Otherwise the
        // current track moves to the front: items 0..3 with current 2, shuffled to [3,2,0,1],
        // become [2,3,0,1].
        if (order.remove((Integer) currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A size mismatch means the items changed since the last draw, so the stale
            // permutation is replaced instead of being used to index past the list.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential mode builds a fresh identity order on each call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the
     * last track only ALL_TRACKS goes round to the first. Returns false when there is no next
     * track to play, leaving the current one as it is.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        List<Integer> order = playOrder();
        // With no current track, the first play position is taken whatever the reason or repeat
        // mode.
        if (currentIndex == -1) {
            currentIndex = order.get(0);
            return true;
        }
        // Repeating one track keeps currentIndex and still reports success, so the caller replays
        // it; a MANUAL skip moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) return true;
        // With order [2,3,0,1] and current 0, position is 2, so 1 becomes current. From 1,
        // position 3 is the last one, and only ALL_TRACKS wraps round to 2.
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track in play order; at the first only ALL_TRACKS goes round. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        List<Integer> order = playOrder();
        // position is -1 when there is no current track; the next branch handles that case before
        // position is used.
        int position = order.indexOf(currentIndex);
        if (currentIndex == -1) {
            currentIndex = order.get(0);
        } else if (position > 0) {
            // Unlike advance, ONE_TRACK has no effect here.
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /** Playlists are shared with the screens' views, so they are synced on the main thread. */
    public static void checkState() {
        // A worker thread without a Looper gets null from myLooper, so it fails this check too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are synced on the main thread");
        }
    }

    /**
     * A list is expandable when one of its tracks is a remote station playlist (.pls or .m3u)
     * that the expander resolves to the stream it names.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only indexes present in both arrays are checked, so the shorter array limits the scan.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (isRemotePlaylist(types[i], files[i])) return true;
        }
        return false;
    }

    private static boolean isRemotePlaylist(String trackType, String file) {
        AudioItem.SourceType source = AudioItem.SourceType.fromTrackType(trackType);
        // Only REMOTE and STREAM sources count, so assets and local files are never fetched.
        if (source != AudioItem.SourceType.REMOTE && source != AudioItem.SourceType.STREAM) return false;
        String path = file.toLowerCase(Locale.US).replaceFirst("[?#].*$", "");
        return path.endsWith(".pls") || path.endsWith(".m3u") || path.endsWith(".m3u8");
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        // Modes and type are written by enum name so that fromJson can restore them with valueOf;
        // currentIndex is written as it is, including -1.
        return new JSONObject().put("id", id).put("title", title).put("folder", folder)
                .put("type", type.name()).put("ownerName", ownerName).put("description", description)
                .put("imageUrl", imageUrl).put("author", author).put("link", link)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // getString and getJSONArray throw JSONException when id, type, the modes or items are
        // missing, and valueOf throws IllegalArgumentException for an unknown name.
        Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null));
        playlist.folder = json.optString("folder", null);
        playlist.type = PlaylistType.valueOf(json.getString("type"));
        playlist.ownerName = json.optString("ownerName", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.author = json.optString("author", null);
        playlist.link = json.optString("link", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        // Set after the items are added, because setCurrentIndex only accepts an index within
        // them; a stored -1 or out-of-range value leaves the index at -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Written from the main thread to cancel a load. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The time the opened file was written, in ms. */
        public long lastModified;

        /**
         * Only save reads this, so a loader made without a playlist can only open and read.
         */
        private final Playlist playlist;
        private File file;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * CANCELLED is sticky. Once a cancel is written, later steps cannot overwrite it, and the
         * caller still sees the cancel after a load or save ends.
         */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** Finds the file to read; an empty or unreadable file fails without an exception. */
        public void open(Context context, String fileName) throws IOException {
            setState(LoaderState.LOADING);
            // Resolves the name inside the app's private files directory, the same place
            // openFileInput reads from.
            file = context.getFileStreamPath(fileName);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            // Returns normally here, so callers must check hasFailed before readPlaylist; only a
            // missing file throws.
            if (!file.canRead() || file.length() == 0) {
                setState(LoaderState.FAILED);
                return;
            }
            lastModified = file.lastModified();
        }

        /** Reads the opened file; null when the load was cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            StringBuilder text = new StringBuilder();
            // Only the file's name is used, so open must have run first to set file.
            try (Reader reader = new InputStreamReader(context.openFileInput(file.getName()), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // The cancel flag is checked after each read of up to 4096 chars, so a cancel
                // stops reading within one buffer.
                for (int n; (n = reader.read(buffer)) != -1 && !isCancelled(); ) {
                    text.append(buffer, 0, n);
                }
            }
            // A cancelled read returns null without parsing the partial text.
            if (isCancelled()) return null;
            try {
                Playlist loaded = fromJson(new JSONObject(text.toString()));
                // A cancel that arrives during parsing still returns the playlist, while state
                // stays CANCELLED.
                setState(LoaderState.DONE);
                return loaded;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a playlist: " + file.getName(), e);
            }
        }

        /** Writes the playlist to a new file that then replaces the old one. */
        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.SAVING);
            File target = context.getFileStreamPath(fileName);
            // Writing to a .tmp sibling leaves the target file untouched until the rename, so a
            // failed write does not replace the stored playlist.
            File temp = new File(target.getPath() + ".tmp");
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                writer.write(playlist.toJson().toString());
            } catch (JSONException e) {
                // JSON errors are wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            setState(LoaderState.DONE);
        }
    }

    /**
     * Builds a playlist from the four track arrays of a screen. The screens fill it from their
     * resources at once; a playlist manager expands it in the background, resolving each remote
     * station playlist to the stream it names.
     */
    public static class PlaylistExpander {
        private static final Pattern PLS_FILE = Pattern.compile("^File\\d+=(.+)$", Pattern.CASE_INSENSITIVE);

        /**
         * When set, build uses this instead of id as the playlist id.
         */
        public String key;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        public String description;
        public String imageUrl;
        public String author;
        public String link;

        private final String id;
        private final String title;
        /**
         * Empty arrays let build run before withResources or expand, and then produce an empty
         * playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];
        /**
         * These are volatile so that a manager thread can poll them while expand runs on another
         * thread; failed is read only by build.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Fills the arrays without network access, so build can follow at once, with station
         * playlists left unresolved.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            trackTypes = resources.getStringArray(trackTypesRes);
            return this;
        }

        /** Takes the tracks, resolving remote station playlists; this reads the network. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            // files is cloned because its entries are replaced with resolved stream urls; the
            // other arrays are kept by reference.
            this.files = files.clone();
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            try {
                // A cancel stops the loop between entries, and entries not reached keep their
                // playlist urls.
                for (int i = 0; i < this.files.length && !cancelled; i++) {
                    // The bounds check means files beyond the end of a short types array are left
                    // unresolved.
                    if (i < trackTypes.length && isRemotePlaylist(trackTypes[i], this.files[i])) {
                        this.files[i] = readFirstEntry(this.files[i]);
                    }
                }
            } catch (IOException e) {
                // The first failed read ends the loop and sets failed, so build returns null
                // instead of a partly resolved playlist.
                e.printStackTrace();
                failed = true;
            } finally {
                // running drops to false on success, cancel and failure alike.
                running = false;
            }
            return this;
        }

        private static String readFirstEntry(String playlistUrl) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
            // Ten-second timeouts limit how long a single entry can block.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    Matcher pls = PLS_FILE.matcher(line);
                    if (pls.matches()) return pls.group(1).trim();
                    // For m3u, the stream is the first line that is not blank, a # comment, a
                    // [section] header or a key=value line; other pls keys contain '=' and are
                    // skipped.
                    if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) return line;
                }
            } finally {
                connection.disconnect();
            }
            // Reached only when no line qualified; the IOException marks the expansion as failed.
            throw new IOException("No stream in " + playlistUrl);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // started stays true after expand returns, so a finished expander is no longer
            // pending.
            return !started && !cancelled;
        }

        /** The playlist; null when a station playlist could not be read. */
        public Playlist build() {
            // A failed expansion yields no playlist rather than one with unresolved entries.
            if (failed) return null;
            Playlist playlist = new Playlist(key != null ? key : id, title);
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerName = ownerName;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            for (int i = 0; i < files.length; i++) {
                // Missing titles and descriptions default to "", and missing types to "asset", so
                // the files array alone sets the track count.
                playlist.items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.SourceType.fromTrackType(i < trackTypes.length ? trackTypes[i] : "asset")));
            }
            return playlist;
        }
    }
}
