/*
 * Keeps one mutable CacheItem per key and implements AudioCacheStore over it. Getters answer an
 * unknown key with a neutral value: a fresh empty item, NONE, an empty path or false. Every setter
 * goes through record, which creates the entry on first use. Only setStatus and setProgressStatus
 * tell the listener; setProgress, setPath and setDownloaded do not. The records can be saved with
 * write and read back with read, or passed between components as a Parcelable.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's records in memory, one CacheItem per URI. A set on a URI without a record
 * creates the record. The map is read by CacheSyncTask off the UI thread while the service's
 * receivers write it, hence the concurrent map. The status listener is not parcelled or saved.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * A shared instance that starts with no records; any setter called on it adds records that
     * every user of EMPTY then sees.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the URI string exactly as given, and getKey returns keys unchanged, so two
     * spellings of one address make two records.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * Kept only in memory; a map built by read or CREATOR has no listener until one is set.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * Gets or creates the record, so a setter never fails on a new key. For example, setPath on an
     * unseen URI leaves a record with that path, cached false, progress 0 and status NONE.
     */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // An unknown key gets a new empty item on each call, and that item is not added to the
        // map, so changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's folder on external storage. It is worked out without a Context, so it is the
     * path the system gives the app's external cache folder.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyrevik.chakhssyat_3ibar/cache/audio").getPath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    @Override
    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        final CacheItem item = record(key);
        item.progress = progress;
        item.status = status;
        // The listener is told only after both fields are set, so it sees the new progress and
        // status together.
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        record(key).status = status;
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    @Override
    public void setPath(String key, String path) {
        record(key).path = path;
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        // The store's downloaded flag is the item's cached field, which isCached reads back.
        record(key).cached = downloaded;
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public String getPath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    @Override
    public String getKey(String key) {
        return key;
    }

    /**
     * A file in the cache folder named by the hash of the URI, with the extension of the URI's
     * last path segment, so the same URI always gets the same safe name.
     */
    @Override
    public String generatePath(String key) {
        final String segment = Uri.parse(key).getLastPathSegment();
        final int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // Characters other than letters, digits and dots are dropped from the extension. A last
        // segment with no dot, or no segment at all, gives no extension.
        final String extension = dot >= 0 ? segment.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        // The hash is printed as eight zero-padded hex digits, so hash 255 gives 000000ff and hash
        // -1 gives ffffffff, followed by the extension.
        return new File(getCacheDirectory(), String.format("%08x", key.hashCode()) + extension).getPath();
    }

    /**
     * The cache file: the number of records, then for each its key, path, cached flag, progress
     * and status name.
     */
    void write(DataOutputStream out) throws IOException {
        // A snapshot is taken first, so the count written always matches the records that follow,
        // even while other threads write the map.
        final ArrayList<CacheItem> list = new ArrayList<>(items.values());
        out.writeInt(list.size());
        for (CacheItem item : list) {
            out.writeUTF(item.key);
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
        }
    }

    /**
     * Reads the fields in exactly the order write puts them, so a change to one must be made to
     * the other. A status name that is not in the enum makes valueOf throw
     * IllegalArgumentException.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        final int size = in.readInt();
        for (int i = 0; i < size; i++) {
            final CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            map.items.put(item.key, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the records go in the parcel, as a typed list that CREATOR reads back with
        // CacheItem.CREATOR.
        dest.writeTypedList(new ArrayList<>(items.values()));
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (CacheItem item : in.createTypedArrayList(CacheItem.CREATOR)) {
                map.items.put(item.key, item);
            }
            return map;
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
