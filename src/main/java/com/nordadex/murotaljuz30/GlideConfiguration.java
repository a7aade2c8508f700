package com.nordadex.murotaljuz30;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Asks Glide to decode into full 32-bit ARGB bitmaps.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
