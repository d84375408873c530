package com.cyrevik.chakhssyat_3ibar;

// Stand-in for the interstitial ad service (not rebuilt): no ad cycle to end.

public class InterstitialManager {

    public static void onAdCycleEnd() {
    }
}
