/*
 * Process-wide bitmap limits held in static fields. They are zero until assigned, and no instance
 * can be made.
 */
package com.cyrevik.chakhssyat_3ibar;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout last read it.
 */
public final class TextureLimits {

    private TextureLimits() {
    }

    public static int maxWidth;
    public static int maxHeight;
}
