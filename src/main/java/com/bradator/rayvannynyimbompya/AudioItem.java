/*
 * Holds one playlist track and its tag fields, and uses the track type to decide where the player
 * gets it: from the assets, from the download cache or straight from the network. For playback,
 * two items are the same track when url and title match, whatever the objects. Items are passed as
 * Parcelables, which write all seven strings in a fixed order.
 */
package com.bradator.rayvannynyimbompya;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The track type comes from the R.array.*_track_types resources:
 * "local" is an asset file in the playlist folder, "remote" a file that can be downloaded over
 * http and "stream" a live stream.
 */
public class AudioItem implements Parcelable {

    static final String TYPE_LOCAL = "local";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_STREAM = "stream";

    /**
     * What kind of source the track is, taken from its track type.
     */
    static class StreamInfo {
        final String trackType;

        StreamInfo(String trackType) {
            this.trackType = trackType;
        }

        /**
         * Any other type, an empty one included, is not a live stream.
         */
        boolean isLiveStream() {
            return TYPE_STREAM.equals(trackType);
        }
    }

    String url;
    String title;
    String description;
    String artist;
    String album;
    String year;
    final StreamInfo streamInfo;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamInfo = new StreamInfo(trackType);
    }

    /**
     * An item that stands for no track.
     */
    static AudioItem empty() {
        return new AudioItem("", "", "", "");
    }

    static boolean isSameTrack(AudioItem first, AudioItem second) {
        // Two nulls count as the same track; a null against an item does not.
        return first == second || (first != null && first.isSameTrackAs(second));
    }

    boolean isSameTrackAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items with null url and title match each
        // other.
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    /**
     * An asset bundled in the package, opened with openFd(folder + "/" + url).
     */
    boolean isLocal() {
        return TYPE_LOCAL.equals(streamInfo.trackType);
    }

    /**
     * A remote file that can be downloaded to the cache.
     */
    boolean isCacheable() {
        return TYPE_REMOTE.equals(streamInfo.trackType);
    }

    /**
     * Shared text names the url of every track that is not bundled in the package.
     */
    boolean isUrlIncluded() {
        // Remote and stream tracks qualify, and so does a track of an unknown or empty type.
        return !isLocal();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The track type is written last; createFromParcel must read in exactly this order.
        dest.writeString(streamInfo.trackType);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            String url = source.readString();
            String title = source.readString();
            String description = source.readString();
            String artist = source.readString();
            String album = source.readString();
            String year = source.readString();
            // The type comes last in the parcel and goes to the constructor because streamInfo is
            // final; the tags have no constructor parameter, so they are set afterwards.
            AudioItem item = new AudioItem(url, title, description, source.readString());
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
