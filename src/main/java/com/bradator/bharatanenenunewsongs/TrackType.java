package com.bradator.bharatanenenunewsongs;

import java.util.Locale;

/**
 * The kind of a track, as the track-types resource arrays name it ("asset", "remote", "live" or
 * "playlist").
 */
public enum TrackType {
    /** A file bundled in assets/, under the playlist's folder. */
    ASSET,
    /** A file on a server, by its URL; it can be downloaded. */
    REMOTE,
    /** A live stream, by its URL. */
    LIVE,
    /** An M3U playlist, bundled or by URL, whose entries become tracks when it is built. */
    PLAYLIST;

    boolean isLive() {
        return this == LIVE;
    }

    /** The type an array entry names; an unknown name throws IllegalArgumentException. */
    static TrackType fromName(String name) {
        return valueOf(name.trim().toUpperCase(Locale.US));
    }
}
