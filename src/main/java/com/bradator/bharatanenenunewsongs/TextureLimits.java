package com.bradator.bharatanenenunewsongs;

/** The largest bitmap size the hardware canvas reported, as MaxTextureSizeLinearLayout read it. */
final class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;

    private TextureLimits() {
    }
}
