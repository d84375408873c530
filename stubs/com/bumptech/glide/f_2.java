package com.bumptech.glide;

// Stand-in for Glide's builder as GlideConfiguration uses it (Glide is not served under these
// names): only the decode format a module sets.

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    /** Bitmap decode format. */
    public DecodeFormat g;
}
