package com.bradator.bharatanenenunewsongs;

/** Told of every status change in an audio cache. */
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheItemState status);
}
