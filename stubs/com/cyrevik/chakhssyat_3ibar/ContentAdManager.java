package com.cyrevik.chakhssyat_3ibar;

// Stand-in for the content ad service (not rebuilt): shows no ad and leaves the ad layout empty.

import android.app.Activity;
import android.widget.LinearLayout;

public class ContentAdManager {

    public static void show(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
