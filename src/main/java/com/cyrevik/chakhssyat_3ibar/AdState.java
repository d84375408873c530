/*
 * Holds plain int constants, not an enum, for the four points at which a pending action can run.
 */
package com.cyrevik.chakhssyat_3ibar;

/**
 * When an interstitial helper runs its pending action.
 */
public final class AdState {

    private AdState() {
    }

    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_DISMISS = 2;
    public static final int ON_FAILURE = 3;
}
