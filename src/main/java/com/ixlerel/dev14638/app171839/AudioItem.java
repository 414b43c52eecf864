/*
 * Holds one playlist track's address, text fields and source type, and carries it between
 * components as JSON or as a Parcel. Both formats store the source as the enum constant's name and
 * restore it with valueOf, so data written with a renamed constant makes valueOf throw. isSameAs
 * compares only address, title and source, ignoring description and tag fields.
 */
package com.ixlerel.dev14638.app171839;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. Its source comes from the playlist's track type: an asset under the
 * playlist folder, a file on the device, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the content; a `_track_types` entry is the lower-case name.
     */
    public enum SourceType {
        ASSET, FILE, REMOTE, STREAM;

        public static SourceType fromTrackType(String trackType) {
            // The name is trimmed and upper-cased in the US locale, so " Remote" gives REMOTE. An
            // unknown name makes valueOf throw IllegalArgumentException, and a null name throws
            // NullPointerException.
            return valueOf(trackType.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * The one shared instance returned by empty(). Its fields are public and mutable, so a change
     * made through one caller is seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public SourceType source;

    public AudioItem(String uri, String title, String description, SourceType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    /**
     * A remote file can be downloaded into the cache; a live stream cannot.
     */
    public boolean isCacheable() {
        return source == SourceType.REMOTE;
    }

    /**
     * Remote tracks are shared with their address.
     */
    public boolean isStream() {
        return source == SourceType.REMOTE || source == SourceType.STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are not compared, so an item whose tags were filled
        // in later still counts as the same track.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && source == other.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, while a null and a non-null never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("source", source.name()).put("artist", artist).put("album", album).put("year", year);
    }

    static AudioItem fromJson(JSONObject json) {
        // A missing uri, title or description becomes an empty string. A missing source makes
        // valueOf throw, because it then receives an empty name.
        AudioItem item = new AudioItem(json.optString("uri"), json.optString("title"),
                json.optString("description"), SourceType.valueOf(json.optString("source")));
        // Tag fields fall back to null instead of an empty string, which matches an item whose
        // tags were never set.
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR must read these fields back in exactly this order, one for one.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    SourceType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
