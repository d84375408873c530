/*
 * Answers whether an active network is connected, asking ConnectivityManager through an
 * application Context kept in a static field.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network. Its callers pass no Context, so the application
 * context is recorded once by init (AudioCacheService.onCreate) before isAvailable is asked.
 */
public final class NetworkUtils {

    private static Context context;

    private NetworkUtils() {
    }

    static void init(Context c) {
        // The application context lives as long as the process, so holding it statically keeps no
        // Activity or Service alive.
        context = c.getApplicationContext();
    }

    public static boolean isAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one still connecting, counts as unavailable.
        return info != null && info.isConnected();
    }
}
