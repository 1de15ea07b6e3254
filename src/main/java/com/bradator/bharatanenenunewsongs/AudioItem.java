package com.bradator.bharatanenenunewsongs;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. The uri is relative to the playlist folder for bundled files. */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** An item with no uri, which matches no other item. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are items of the same track; false when either is null. */
    static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.matches(second);
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    /** Only a track on a server has a link worth sharing. */
    boolean shouldShareUri() {
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE;
    }

    /** Same track: the same non-empty uri. */
    boolean matches(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
