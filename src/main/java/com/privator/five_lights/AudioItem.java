/*
 * Holds one playlist track's address, display text and kind, and flattens it into a Parcel.
 * TrackType sorts tracks into kinds, and isAsset, isCacheable and showUrl are read from it. Track
 * identity compares only url, title and source; description and the podcast fields do not count.
 * writeToParcel and CREATOR must keep the same field order.
 */
package com.privator.five_lights;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in Bundles and intents (track info, ringtone), so it is
 * Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entries in a screen's track_types array, matched by name ignoring case.
     */
    public enum TrackType {
        /** A file in the playlist's assets folder. */
        ASSET,
        /** A remote audio file. */
        URL,
        /** A live stream: never cached nor used as a ringtone. */
        STREAM,
        /** A podcast (RSS) feed; expanding the playlist replaces it with its episodes. */
        PODCAST;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * A URL-type item with empty strings. empty() hands out this one shared instance, so a change
     * to its public fields would be seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    /** Asset file name relative to {@link Playlist#folder}, or an http(s) URL. */
    public String url;
    public String title;
    public String description;
    /** Album, artist and year are empty unless the item came from a podcast feed. */
    public String album = "";
    public String artist = "";
    public String year = "";
    /** Never null. */
    public TrackType source;

    AudioItem(String url, String title, String description, TrackType source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * @return the shared item that stands for "no item".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Same url, title and source.
     */
    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two nulls as equal. Two items with null url and title and the
        // same source therefore match.
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title)
                && source == other.source;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // a == b covers the case where both are null. When only one is null the result is false:
        // either a is null, or isSameTrack rejects a null other.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /**
     * True for a track fetched over the network. Live streams are included: callers exclude them.
     */
    public boolean isCacheable() {
        // Only ASSET is excluded, so URL, STREAM and PODCAST all return true.
        return source != TrackType.ASSET;
    }

    /**
     * True when the url is a web address worth showing, e.g. in share text.
     */
    public boolean showUrl() {
        return !isAsset() && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // source is written by name, not by ordinal, so reordering TrackType does not change what
        // a parcel means. source must be set when this runs.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order exactly: url, title, description, album,
            // artist, year, then source.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a TrackType constant.
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
