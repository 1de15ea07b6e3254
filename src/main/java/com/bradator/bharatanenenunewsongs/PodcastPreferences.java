package com.bradator.bharatanenenunewsongs;

import android.content.Context;

/** The audio screens' playback preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Tracks are always played as streams: there is no other player type to choose. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
