/*
 * A mutable record that AudioCacheMap creates, updates and stores per key. It is copied field by
 * field into parcels here and into the cache file by AudioCacheMap. A new item has an empty path,
 * cached false, progress 0 and status NONE.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio cache's record of one URI: where its file goes, whether the file is there, and what
 * is happening to it.
 */
public class CacheItem implements Parcelable {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String key;
    public String path = "";
    public boolean cached;
    public int progress;
    public Status status = Status.NONE;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        // Returns a new object on each call, so a caller may change it without affecting any other
        // item.
        return new CacheItem("");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(path);
        // The flag goes as an int, 1 or 0, and any non-zero value reads back as true. The status
        // goes by name, which valueOf turns back into the enum.
        dest.writeInt(cached ? 1 : 0);
        dest.writeInt(progress);
        dest.writeString(status.name());
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem(in.readString());
            item.path = in.readString();
            item.cached = in.readInt() != 0;
            item.progress = in.readInt();
            item.status = Status.valueOf(in.readString());
            return item;
        }

        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
