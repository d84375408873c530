package com.cyrevik.chakhssyat_3ibar;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide options for the app.
 */
public class GlideConfiguration implements a {
    /**
     * Only the decode format is changed here; every other builder default stays.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode bitmaps in ARGB_8888 for full image quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
