package com.mivorio.dev137436.app255810;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // Prefers ARGB_8888, four bytes per pixel with alpha, over lower-precision bitmap formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
