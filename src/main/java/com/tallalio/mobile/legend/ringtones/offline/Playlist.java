package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the play modes and a few header fields. A
 * screen and AudioService share one instance, so it is mutable and kept by reference.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a screen's expander was started. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked, the order wraps at its ends. AUTOMATIC: a track ended, no wrap. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** Stable key of the list, e.g. "Audio313881/playlist_..."; its part before '/' is the folder. */
    public String id;
    public String name;
    /** Assets folder of the tracks: an asset opens as folder + "/" + uri (uri alone if empty). */
    public String folder;
    /** Class name of the screen that built the list. */
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    // Header fields, carried unchanged through expanding, saving and loading.
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public String vendor;
    public String version;
    public String uri;
    public String errorMessage;
    public String format;
    public String metadata;
    public long created;
    public long updated;
    public int count;
    public int flags;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: indexes into items; the identity until shuffle() is called. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;
    private static final Random random = new Random();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        int slash = id != null ? id.indexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : "";
    }

    private void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /** A row in the list whose track has something to play. */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    /** First by the item itself, then by the same track; -1 if absent. */
    public int indexOf(AudioItem item) {
        int index = items.indexOf(item);
        for (int i = 0; index == -1 && i < items.size(); i++)
            if (items.get(i).isSameItem(item)) index = i;
        return index;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++)
            if (uri.equals(items.get(i).uri)) return i;
        return -1;
    }

    /** Same list: the same id (a list rebuilt or reloaded under the screen's key counts). */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** Same list with the same tracks in the same order and the same current index. */
    public boolean isEqualTo(Playlist other) {
        return other == this || (isSamePlaylist(other) && hasSameTracks(other)
                && currentIndex == other.currentIndex);
    }

    /** The same tracks (by uri) in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == this) return true;
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++)
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) return false;
        return true;
    }

    /** True on the main thread, where screens and AudioService share their playlists. */
    public static boolean verify() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** A new random play order, starting with the current track if there is one. */
    public void shuffle() {
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** Moves to the next track of the play order (sequential or shuffled); returns the index. */
    public int nextTrack(AdvanceType advance) {
        return step(1, advance);
    }

    public int previousTrack() {
        return step(-1, AdvanceType.MANUAL);
    }

    /** With no current track, next starts at the first of the order and previous at the last. */
    private int step(int delta, AdvanceType advance) {
        if (items.isEmpty()) return currentIndex = -1;
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        int position = currentIndex == -1 ? (delta > 0 ? -1 : items.size())
                : (shuffled ? order.indexOf(currentIndex) : currentIndex);
        position += delta;
        if (position < 0 || position >= items.size()) {
            if (advance == AdvanceType.AUTOMATIC) return -1;
            position = (position + items.size()) % items.size();
        }
        return currentIndex = shuffled ? order.get(position) : position;
    }

    /**
     * True when the list must be kept in a file by its manager and refreshed, i.e. some track
     * is not bundled (a remote file or a live stream); else it is built in memory from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++)
            if (AudioItem.Source.of(i < types.length ? types[i] : null, files[i]) != AudioItem.Source.ASSET)
                return true;
        return false;
    }

    /**
     * Builds a playlist from the four parallel string arrays (files, titles, descriptions, track
     * types) with the id, modes and header fields set on it. Adding tracks stops at cancel().
     */
    public static class PlaylistExpander {
        public String playlistId;
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        public String description;
        public String author;
        public String category;
        public String imageUrl;
        public String vendor;
        public String version;
        public String uri;
        public String errorMessage;
        public String format;
        public String metadata;
        public long created;
        public long updated;
        public int count;
        public int flags;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        /** A screen's expander; the id is set through playlistId. */
        public PlaylistExpander(Context context) {
        }

        /** A manager's expander for the list with this id and name. */
        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /** Adds the tracks of the four arrays named by these resource ids. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** Adds one track per file; a missing title, description or type is left empty. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (state == PlaylistFile.State.CANCELLED) return this;
            state = PlaylistFile.State.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (state == PlaylistFile.State.CANCELLED) return this;
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Source.of(at(trackTypes, i), files[i])));
            }
            if (state == PlaylistFile.State.RUNNING) state = PlaylistFile.State.DONE;
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, name);
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.vendor = vendor;
            playlist.version = version;
            playlist.uri = uri;
            playlist.errorMessage = errorMessage;
            playlist.format = format;
            playlist.metadata = metadata;
            playlist.created = created;
            playlist.updated = updated;
            playlist.count = count;
            playlist.flags = flags;
            for (AudioItem item : tracks) playlist.add(item);
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        /** Made, no tracks added yet. */
        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        /** Adding tracks. */
        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files. Loading has two phases: load() reads
     * the file and its time (lastModified), toPlaylist() builds the list. Setting state to
     * CANCELLED (from any thread) stops a load or a save.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** The file's modification time in ms, set by load(). */
        public long lastModified;
        private final Playlist playlist;
        private String json;

        /** For loading. */
        public PlaylistFile() {
            this(null);
        }

        /** For saving this playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Read to the end but empty: there is no playlist in the file. */
        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                char[] buffer = new char[4096];
                for (int n; (n = reader.read(buffer)) != -1; ) {
                    if (isCancelled()) return;
                    text.append(buffer, 0, n);
                }
            }
            json = text.toString();
            if (state == State.RUNNING) state = json.trim().isEmpty() ? State.FAILED : State.DONE;
        }

        /** The playlist read by load(), with its tracks, modes, header fields and current index. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONObject o = new JSONObject(json);
                Playlist p = new Playlist(o.optString("id", null), o.optString("name", null));
                p.folder = o.optString("folder", p.folder);
                p.ownerClassName = o.optString("ownerClassName", null);
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                p.description = o.optString("description", null);
                p.author = o.optString("author", null);
                p.category = o.optString("category", null);
                p.imageUrl = o.optString("imageUrl", null);
                p.vendor = o.optString("vendor", null);
                p.version = o.optString("version", null);
                p.uri = o.optString("uri", null);
                p.errorMessage = o.optString("errorMessage", null);
                p.format = o.optString("format", null);
                p.metadata = o.optString("metadata", null);
                p.created = o.optLong("created");
                p.updated = o.optLong("updated");
                p.count = o.optInt("count");
                p.flags = o.optInt("flags");
                JSONArray tracks = o.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.Source.valueOf(t.getString("source")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.add(item);
                }
                JSONArray order = o.optJSONArray("order");
                if (order != null && order.length() == p.size()) {
                    p.order.clear();
                    for (int i = 0; i < order.length(); i++) p.order.add(order.getInt(i));
                }
                p.setCurrentIndex(o.optInt("currentIndex", -1));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the playlist; the file is replaced only when the write was not cancelled. */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            String text;
            try {
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            File target = context.getFileStreamPath(filename);
            File temp = context.getFileStreamPath(filename + ".tmp");
            try (OutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            if (isCancelled()) {
                temp.delete();
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            if (!temp.renameTo(target)) throw new IOException("Cannot write " + target);
            state = State.DONE;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", p.id).put("name", p.name).put("folder", p.folder)
                    .put("ownerClassName", p.ownerClassName)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("description", p.description).put("author", p.author)
                    .put("category", p.category).put("imageUrl", p.imageUrl)
                    .put("vendor", p.vendor).put("version", p.version).put("uri", p.uri)
                    .put("errorMessage", p.errorMessage).put("format", p.format)
                    .put("metadata", p.metadata).put("created", p.created)
                    .put("updated", p.updated).put("count", p.count).put("flags", p.flags)
                    .put("currentIndex", p.currentIndex).put("order", new JSONArray(p.order));
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items)
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("source", item.source.name()));
            o.put("tracks", tracks);
            return o;
        }
    }
}
