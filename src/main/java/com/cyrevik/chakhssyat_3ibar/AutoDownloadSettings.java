/*
 * A single volatile static flag, so a value set on one thread is seen by the thread CacheSyncTask
 * runs on. It is package-private, so only this package can set it.
 */
package com.cyrevik.chakhssyat_3ibar;

/**
 * Whether queued downloads start on their own (CacheSyncTask). The app has no screen that turns
 * it on, so it stays off unless set.
 */
public final class AutoDownloadSettings {

    static volatile boolean enabled;

    private AutoDownloadSettings() {
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
