package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Costs four bytes per decoded pixel, twice what RGB_565 would use.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Decode bitmaps in full quality ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
