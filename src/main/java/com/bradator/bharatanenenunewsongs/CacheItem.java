package com.bradator.bharatanenenunewsongs;

/** What the audio cache knows of one track: its file, whether it is stored, and its status. */
public class CacheItem {
    public enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    /** The cached file; "" until a download is set up. */
    String path = "";
    /** The saved playback position, in milliseconds. */
    int progress;
    CacheItemState state = CacheItemState.NONE;
    /** The file was downloaded completely. */
    boolean downloaded;

    /** An item for a uri the cache does not know. */
    static CacheItem empty() {
        return EMPTY;
    }
}
