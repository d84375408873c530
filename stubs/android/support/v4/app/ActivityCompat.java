package android.support.v4.app;

// Stand-in for the support library's ActivityCompat (served only as an AAR): the runtime-permission
// calls the soundboard screen makes, handed on to the framework Activity, which has them from API
// 23.

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return activity.shouldShowRequestPermissionRationale(permission);
        return false;
    }

    /**
     * Below API 23 this does nothing, while the library reports grants to the activity.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            activity.requestPermissions(permissions, requestCode);
    }
}
