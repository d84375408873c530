/*
 * Compares two objects with equals, where null equals only null.
 */
package com.cyrevik.chakhssyat_3ibar;

/**
 * Null-safe equality.
 */
public final class EqualsUtil {

    private EqualsUtil() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
