/*
 * Holds a playlist as public fields plus a private current index, and moves that index through the
 * tracks in list order, following the repeat mode. A Playlist comes from the JSON that
 * PlaylistFile.read loaded, from a PlaylistExpander built from parallel resource arrays, or from
 * the package's no-argument constructor. PlaylistFile.write produces the JSON that the reading
 * constructor consumes, so a field added to one must be added to the other. The nested classes
 * keep their state in volatile fields, so another thread can cancel a read or an expansion in
 * progress.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An ordered list of tracks with a current index and the modes that decide which track comes next.
 */
public class Playlist {

    public enum Order { MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a user skip and END_OF_TRACK an automatic advance; only END_OF_TRACK is affected
     * by repeat ONE_TRACK and OFF.
     */
    public enum Trigger { MANUAL, END_OF_TRACK }

    public String id, name, title, url, path, basePath, imagePath, audioPath, textPath, audioFolder, ownerClassName;
    public int listType;
    public List<AudioItem> items = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int playbackPosition;

    /**
     * -1 means no track is chosen; setCurrentIndex stores any value unchecked, so readers go
     * through isValidIndex or getItem, which give false or null for an index out of range.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist read from the file by {@link PlaylistFile#read(Context, String)}.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.json is set only by a read that parsed, so the file passed here must come from a
        // successful read.
        JSONObject json = file.json;
        // write leaves out null fields, because put with a null value removes the key, so the null
        // fallback brings them back as null.
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        url = json.optString("url", null);
        path = json.optString("path", null);
        basePath = json.optString("basePath", null);
        imagePath = json.optString("imagePath", null);
        audioPath = json.optString("audioPath", null);
        textPath = json.optString("textPath", null);
        audioFolder = json.optString("audioFolder", null);
        ownerClassName = json.optString("ownerClassName", null);
        listType = json.optInt("listType");
        // valueOf throws IllegalArgumentException for a name that is not a constant; write always
        // stores name(), so the files it produces read back.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playbackPosition = json.optInt("playbackPosition");
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.Type.fromString(o.optString("type")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        // Taken as saved, without a check against the number of items, and -1 when absent.
        currentIndex = json.optInt("currentIndex", -1);
    }

    public int size() {
        // items is public and can be set to null; size then reports 0, so every index check is
        // false.
        return items == null ? 0 : items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    /**
     * False for every index while currentIndex is -1 or out of range.
     */
    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track that follows and returns its index, or returns -1 and leaves the index as
     * it is when playback ends (the end of the last track with repeat OFF).
     */
    public int next(Trigger trigger) {
        // With 3 tracks at index 2: END_OF_TRACK with repeat OFF returns -1, END_OF_TRACK with
        // ONE_TRACK stays at 2, and ALL_TRACKS or any MANUAL skip wraps to 0.
        int size = size();
        if (size == 0)
            return -1;
        // An unset or stale index starts from the first track, whatever the trigger or mode.
        if (!isValidIndex(currentIndex)) {
            currentIndex = 0;
        } else if (trigger == Trigger.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            // the same track again
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (trigger == Trigger.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
            return -1;
        } else {
            currentIndex = 0;
        }
        return currentIndex;
    }

    /**
     * Moves to the track before and returns its index; the first track wraps to the last.
     */
    public int previous() {
        int size = size();
        if (size == 0)
            return -1;
        // Index 0, -1 and any index past the end all go to the last track, and repeat mode is not
        // consulted; with 3 tracks, 0 goes to 2 and 2 goes to 1.
        currentIndex = (currentIndex > 0 && currentIndex < size) ? currentIndex - 1 : size - 1;
        return currentIndex;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Identity is the id alone, so two playlists with null ids count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * A playlist is expandable (built by the playlist manager) when one of its track files is a
     * web address.
     */
    public static boolean isExpandable(Context context) {
        // Only the resource array is inspected, not any playlist instance; one entry containing
        // "://" among asset names is enough.
        for (String file : context.getResources().getStringArray(R.array.Audio24943_track_files)) {
            if (isWebAddress(file))
                return true;
        }
        return false;
    }

    private static boolean isWebAddress(String file) {
        return file != null && file.contains("://");
    }

    /**
     * Builds a playlist from track arrays: synchronously (setTracks) or as an expansion that can be
     * cancelled from another thread between tracks (expand).
     */
    static class PlaylistExpander {

        /**
         * An expander starts as PENDING, and expand moves it to RUNNING and then to DONE unless
         * cancel sets CANCELLED, which nothing here replaces.
         */
        enum ExpanderState { LOCAL, PENDING, RUNNING, DONE, CANCELLED }

        public String path;
        public Order order = Order.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String basePath, imagePath, audioPath, textPath;

        private final String id, name;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * A playlist of the context's own resources; its id is its path.
         */
        PlaylistExpander(Context context) {
            // id stays null, so build uses path as the playlist id, and path must be set on the
            // field before build.
            id = null;
            name = null;
        }

        /**
         * Expands the playlist with this id: the manager hands over only the id and name, so the
         * path, owner and modes come from its current playlist when that is the one expanded.
         */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            // The manager's current playlist is read once, here; mode changes made on it
            // afterwards are not picked up.
            Playlist current = Audio24943_PlaylistManager.getCurrentPlaylist();
            if (current != null && id != null && id.equals(current.id)) {
                path = current.path;
                shuffleMode = current.shuffleMode;
                repeatMode = current.repeatMode;
                activityClassName = current.ownerClassName;
            }
        }

        /**
         * A web address is kept as the track's uri; an asset file name stays relative to the
         * playlist's audio folder.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clearing first means a second call replaces the list instead of adding to it;
            // titles, descriptions and types must each be at least as long as files.
            items.clear();
            for (int i = 0; i < files.length; i++)
                items.add(track(files, titles, descriptions, types, i));
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The check and the switch to RUNNING happen under one lock, so a cancel that came
            // first is never overwritten.
            synchronized (this) {
                if (isCancelled())
                    return this;
                state = ExpanderState.RUNNING;
            }
            items.clear();
            // The volatile state is polled once per track without the lock, so a cancel lands
            // between tracks and items then holds only part of the list.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                items.add(track(files, titles, descriptions, types, i));
            // Under the lock, so a cancel that races with the end of the loop wins over DONE.
            synchronized (this) {
                if (!isCancelled())
                    state = ExpanderState.DONE;
            }
            // Returns itself in every case; callers read state to learn the outcome.
            return this;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i]));
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            // A resource playlist has no id and takes its path instead, so an expander with path
            // "audio/x" builds a playlist with id "audio/x".
            playlist.id = (id != null) ? id : path;
            playlist.name = name;
            playlist.title = name;
            playlist.path = path;
            playlist.audioFolder = path;
            playlist.basePath = basePath;
            playlist.imagePath = imagePath;
            playlist.audioPath = audioPath;
            playlist.textPath = textPath;
            playlist.ownerClassName = activityClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A copy, so a later setTracks or expand on the expander leaves a built playlist
            // unchanged.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        /**
         * Synchronized so it cannot fall between expand's check-and-set steps.
         */
        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON text with the time it was written.
     */
    static class PlaylistFile {

        /**
         * read moves the state from READING to WRITTEN or FAILED, and write leaves it unchanged;
         * CANCELLED is set from outside.
         */
        enum FileState { READING, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set on another thread is seen by the read loop.
         */
        public volatile FileState state;
        public volatile long timestamp;

        private final Playlist playlist;
        /**
         * Set only by a read that parsed; the Playlist constructor reads it.
         */
        private JSONObject json;

        PlaylistFile() {
            playlist = null;
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a file that is not a playlist leaves the state FAILED, and a CANCELLED
         * state set meanwhile stops the read.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void read(Context context, String filename) throws IOException {
            // This overwrites any earlier state, CANCELLED included, so a cancel only takes effect
            // if it arrives after read has started.
            state = FileState.READING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Checked after each chunk; returning here closes the reader and leaves json,
                    // timestamp and the CANCELLED state untouched.
                    if (isCancelled())
                        return;
                    text.append(buffer, 0, count);
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // Called only to validate: a document with no items array or no numeric timestamp
                // throws JSONException and ends as FAILED.
                json.getJSONArray("items");
                timestamp = json.getLong("timestamp");
                this.json = json;
                // The state changes only if it is still READING, so a cancel set during parsing is
                // not turned into WRITTEN or FAILED.
                if (state == FileState.READING)
                    state = FileState.WRITTEN;
            } catch (JSONException e) {
                if (state == FileState.READING)
                    state = FileState.FAILED;
            }
        }

        void write(DataOutputStream out) throws IOException {
            // The timestamp is taken before serialising and kept on the object, so it matches the
            // one written into the file.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("url", playlist.url);
                json.put("path", playlist.path);
                json.put("basePath", playlist.basePath);
                json.put("imagePath", playlist.imagePath);
                json.put("audioPath", playlist.audioPath);
                json.put("textPath", playlist.textPath);
                json.put("audioFolder", playlist.audioFolder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("listType", playlist.listType);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // currentIndex is private to Playlist but this nested class can reach it.
                json.put("currentIndex", playlist.currentIndex);
                json.put("playbackPosition", playlist.playbackPosition);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("description", item.description);
                    // Any type that is not a live stream is saved as "audio".
                    o.put("type", item.type.isLiveStream() ? "live" : "audio");
                    array.put(o);
                }
                json.put("items", array);
                // The stream is written to but neither flushed nor closed; the caller owns it.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSONException is wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }
}
