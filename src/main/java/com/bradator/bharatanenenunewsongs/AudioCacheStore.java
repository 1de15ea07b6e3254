package com.bradator.bharatanenenunewsongs;

import com.bradator.bharatanenenunewsongs.CacheItem.CacheItemState;

/** The cached tracks, by uri: their files, status, download flag and saved position. */
public interface AudioCacheStore {
    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    /** The track's file was downloaded. */
    boolean isCached(String uri);

    CacheItemState getStatus(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    /** A new file path for the track, in the cache directory. */
    String createPath(String uri);

    /** The directory the downloads go to. */
    String getCachePath();

    void setListener(CacheListener listener);

    /** Stores the saved playback position. */
    void setProgress(String uri, int progress);

    void setItemProgress(String uri, int progress, CacheItemState status);

    void setStatus(String uri, CacheItemState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);
}
