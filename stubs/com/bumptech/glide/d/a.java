package com.bumptech.glide.d;

// Stand-in for Glide's module interface as GlideConfiguration implements it (Glide is not
// served under these names): a module applies its options to Glide's builder.

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
