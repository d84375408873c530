package android.support.v4.content;

// Stand-in for the support library's ContextCompat (served only as an AAR): the permission check
// the soundboard screen makes, through the framework Context.

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
