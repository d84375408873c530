/*
 * Describes a track and answers the questions the player and the cache ask about it. isAsset is
 * true for a URI with no scheme; isDownloadable and isShareable need an http or https address.
 * getId and isSame compare tracks by address alone, ignoring case, query and fragment, while
 * equals also compares title, description and type. Items travel as Parcelables, which also carry
 * the artist, album and year tags the constructor does not take.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a sound file in the playlist's asset folder, or a web address.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the resource arrays: "live" names a live stream, anything else a sound file.
     */
    public enum Type {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public static Type fromString(String s) {
            // Case is ignored, and null gives AUDIO, since equalsIgnoreCase on the literal accepts
            // a null argument.
            return "live".equalsIgnoreCase(s) ? LIVE_STREAM : AUDIO;
        }
    }

    /**
     * Every empty() call returns this one object, so callers must not change its public fields.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    private boolean isWebAddress() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        // Any "://" marks a full address, so a URI with another scheme is neither an asset nor a
        // web address.
        return uri != null && !uri.contains("://");
    }

    public boolean isDownloadable() {
        // A live stream is never downloadable, even over http.
        return isWebAddress() && !type.isLiveStream();
    }

    public boolean isShareable() {
        return isWebAddress();
    }

    /**
     * The URI without its query and fragment, so two addresses of one file match.
     */
    public static String getId(String uri) {
        // For song.mp3?x=1#t the query is at 8 and the fragment at 12, so end becomes 8 and
        // song.mp3 is returned. For s.mp3#t?x the fragment at 5 comes before the query at 7, so
        // the cut is at 5.
        int end = uri.length();
        int query = uri.indexOf('?');
        int fragment = uri.indexOf('#');
        if (query != -1)
            end = query;
        if (fragment != -1 && fragment < end)
            end = fragment;
        return uri.substring(0, end);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same and one null as different; an item with a null uri never
        // matches.
        if (a == null || b == null)
            return a == b;
        return a.uri != null && b.uri != null && getId(a.uri).equalsIgnoreCase(getId(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return EqualsUtil.areEqual(uri, other.uri)
                && EqualsUtil.areEqual(title, other.title)
                && EqualsUtil.areEqual(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the uri only, which agrees with equals, since equal items have equal uris.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // The type goes by name. createFromParcel reads the same seven strings in this order.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Description and type are read inline as constructor arguments; parcel order holds
            // because Java evaluates arguments left to right.
            AudioItem item = new AudioItem(uri, title, in.readString(), Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
