package com.bradator.bharatanenenunewsongs;

/** Receives, on the main thread, the tags that a track-info task read; null when it read none. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
