package com.bumptech.glide.load;

// Stand-in for Glide's DecodeFormat (Glide is not served under these names): the bitmap
// formats a module may ask for.

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
