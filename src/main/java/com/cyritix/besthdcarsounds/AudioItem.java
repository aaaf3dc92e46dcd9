package com.cyritix.besthdcarsounds;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: its texts, its url and its track type. For a bundled asset the url is
 * the file name relative to the playlist's folder in the app's assets.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track; the resource arrays name them by their lower-case names. */
    public enum TrackType {
        /**
         * Parcels and resource arrays name these constants by name, so renaming one breaks both,
         * while reordering does not.
         */
        ASSET, DOWNLOAD, STREAM, WEB_LINK;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type of a word from a `_track_types` array, for example "web_link". */
        static TrackType fromWord(String word) {
            // " Web_Link " becomes WEB_LINK. Locale.ROOT keeps the upper-casing the same in every
            // locale. An unknown word throws IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Every field is null, the url included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, null);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public TrackType trackType;

    public AudioItem(String title, String artist, String album, String year, String url,
                     String description, TrackType trackType) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.url = url;
        this.description = description;
        this.trackType = trackType;
    }

    /** The shared "no item" sentinel: it has no url, so it is never the same as any item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.DOWNLOAD;
    }

    public boolean isWebLink() {
        return trackType == TrackType.WEB_LINK;
    }

    /** The same track: same url (never null) and same title. */
    public boolean isSameAs(AudioItem other) {
        // A null url makes an item unequal even to itself. Titles compare null-safely, so two null
        // titles match.
        return other != null && url != null && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    /** Null-safe isSameAs: false when either item is null. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the reads in createFromParcel.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        // Written by name; null survives the round trip.
        dest.writeString(trackType != null ? trackType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String url = in.readString();
            String description = in.readString();
            String type = in.readString();
            return new AudioItem(title, artist, album, year, url, description,
                                 type != null ? TrackType.valueOf(type) : null);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
