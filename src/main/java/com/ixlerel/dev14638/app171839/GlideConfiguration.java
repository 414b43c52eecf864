package com.ixlerel.dev14638.app171839;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * ARGB_8888 keeps alpha and full colour at four bytes per pixel.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Decode bitmaps as ARGB_8888 by default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
