package android.support.v4.view;

// Stand-in for the support library's MenuItemCompat (served only as an AAR) as the soundboard
// screen calls it: setActionView hands on to the framework MenuItem, which shows the view in place
// of the item (the refresh action's progress while a playlist is expanding) until it is set to
// null again.

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
