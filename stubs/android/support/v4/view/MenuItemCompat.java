package android.support.v4.view;

// Stand-in for the support library's MenuItemCompat (served only as an AAR, not under these
// names) as the soundboard screen calls it: b() shows an indeterminate progress in place of a
// menu item (the refresh action while a playlist is expanding), a() removes it again.

import android.view.MenuItem;
import android.widget.ProgressBar;

public class MenuItemCompat {

    /** Replaces the item with a spinning progress bar. */
    public static void b(MenuItem item) {
        // A MenuItem has no Context of its own: a view inflated by the menu carries the menu's.
        item.setActionView(android.R.layout.simple_list_item_1);
        ProgressBar progress = new ProgressBar(item.getActionView().getContext());
        progress.setIndeterminate(true);
        item.setActionView(progress);
    }

    /** Shows the item itself again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
