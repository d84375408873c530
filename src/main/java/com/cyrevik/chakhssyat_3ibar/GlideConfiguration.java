package com.cyrevik.chakhssyat_3ibar;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide options for the app.
 */
public class GlideConfiguration implements GlideModule {
    /**
     * Only the decode format is changed here; every other builder default stays.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode bitmaps in ARGB_8888 for full image quality.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
