package com.bradator.bharatanenenunewsongs;

/** How the audio screens play their tracks. */
public enum PlayerType {
    STREAM
}
