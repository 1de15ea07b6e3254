/*
 * A Glide module that makes image decoding prefer ARGB_8888, at four bytes per pixel with full
 * alpha, and adds no components of its own.
 */
package com.bradator.bharatanenenunewsongs;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its standard components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
