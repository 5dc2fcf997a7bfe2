/*
 * Models one playlist track as a uri plus display text and a Source. The Source says whether the
 * uri is an asset file name, a downloadable URL or a live stream. Source.of picks the source from
 * a playlist's track-type string and falls back to the shape of the file name. Identity is by uri
 * alone, so isSameItem and areSame ignore titles and metadata. The Parcel constructor reads the
 * seven strings in exactly the order writeToParcel writes them, with the source written as its
 * enum name.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in Bundles and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from; named by the track-type strings of a playlist's arrays. */
    public enum Source {
        /** "asset": a file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** "remote": a file at a URL that can be downloaded into the cache. */
        REMOTE,
        /** "stream": a live stream at a URL; it has no end and is never downloaded. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The source a track type names; an empty or unknown type is taken from the file. */
        static Source of(String trackType, String file) {
            if ("asset".equalsIgnoreCase(trackType)) return ASSET;
            if ("remote".equalsIgnoreCase(trackType)) return REMOTE;
            if ("stream".equalsIgnoreCase(trackType)) return LIVE;
            return file != null && file.contains("://") ? REMOTE : ASSET;
        }
    }

    /** The file name (relative to the playlist's folder) of an asset, else the URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    /**
     * Artist, album and year stay null here; callers set those public fields afterwards when they
     * know them.
     */
    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item that matches no list item, not even one with a null uri. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Source.ASSET);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True for a remote file that may be downloaded into the cache. */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /** True when the uri is a URL worth sharing (not a bundled file name). */
    public boolean hasUrl() {
        // A LIVE or REMOTE item with a uri qualifies; an asset never does, even when it has a uri.
        return source != Source.ASSET && uri != null;
    }

    /** Same track: equal, non-null uris. */
    public boolean isSameItem(AudioItem other) {
        // Two items with null uris are never the same, which is what lets empty() match nothing.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** Same object, or the same track; false when only one of them is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, null) is true through a == b, while areSame(x, null) is false
        // because isSameItem rejects a null other.
        return a == b || (a != null && a.isSameItem(b));
    }

    /**
     * The read order must mirror writeToParcel field for field, so a new field has to be added at
     * the same spot in both.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // valueOf reads back the name writeToParcel stored, so the Source constant names are part
        // of the parcelled form.
        source = Source.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
