package com.cyrevik.chakhssyat_3ibar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * A base class used to help with Interstitials.
 */
public abstract class InterstitialHelperBase {

    static Context appContext;

    static boolean audioActive;

    // Audio item captured from the next "Paused" state broadcast while pendingItemUpdate is set.
    static AudioItem currentItem;
    /**
     * Cleared after one capture, so only the first Paused broadcast after it is set updates
     * currentItem.
     */
    static boolean pendingItemUpdate;

    private static AudioServiceReceiver stateReceiver;

    private Runnable pendingAction;

    /**
     * Listens for audio state changes and stores the current item when playback is paused.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.cyrevik.chakhssyat_3ibar.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            String stateName = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.STATE");
            if (stateName == null) {
                return;
            }
            AudioService.PlaybackState state;
            try {
                // State names with no matching constant are ignored instead of throwing from the
                // receiver.
                state = AudioService.PlaybackState.valueOf(stateName);
            } catch (IllegalArgumentException iae) {
                return;
            }
            switch (state) {
                case Paused:
                    if (pendingItemUpdate) {
                        // Update the current item to this one.
                        currentItem = intent.getParcelableExtra("com.cyrevik.chakhssyat_3ibar.extra.CURRENT_ITEM");
                        pendingItemUpdate = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up a static broadcast receiver for audio changes.
     */
    static void registerStateReceiver(Context context) {
        // Repeat calls keep the first receiver, so it is registered only once until it is
        // unregistered.
        if (stateReceiver != null) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter("com.cyrevik.chakhssyat_3ibar.broadcast.STATE_CHANGED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        stateReceiver = new AudioServiceReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 an export flag is required; not exported means broadcasts from other
            // apps are not delivered.
            context.registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    /**
     * Removes the audio state broadcast receiver.
     */
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                // Unregistering a receiver that isn't registered throws an IllegalArgumentException.
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later registerStateReceiver can register
            // again.
            stateReceiver = null;
        }
    }

    /**
     * If there is a queued action, run it and then clear it.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so each stored action runs at most once; a later call finds
            // nothing to run.
            pendingAction = null;
        }
    }

    /**
     * Enables/disables this helper.
     */
    boolean enabled = true;

    /**
     * Returns whether the current ad is ready to be shown to the user.
     */
    protected abstract boolean isReady(Activity activity);

    /**
     * Stores the given action and runs it before or after trying to show the ad, depending on
     * {@link #getState()}. The action also runs if the ad could not be shown.
     *
     * @param activity The current activity to use for displaying the ad.
     * @return whether the ad was shown.
     */
    public final boolean show(Activity activity, Runnable action) {
        // Replaces any earlier action that has not run yet; that earlier action is dropped.
        pendingAction = action;

        // Run the pending action before showing the ad.
        if (getState() == AdState.BEFORE_SHOW) {
            // Runs before canShow, so the later check finds no action and never runs it twice.
            runPendingAction();

            InterstitialManager.onAdCycleEnd();
        }

        boolean canShow = canShow(activity);

        // Run the pending action if the ad was not shown or it should run right after showing.
        if (!canShow || getState() == AdState.AFTER_SHOW) {
            // When the ad could not be shown the action runs whatever the state, so it never waits
            // for a dismissal that will not come.
            runPendingAction();

            InterstitialManager.onAdCycleEnd();
        }

        return canShow;
    }

    /**
     * Tries to show the ad and returns whether it was shown.
     */
    protected abstract boolean canShow(Activity activity);

    /**
     * Provide an implementation to return whether an ad load will be attempted.
     */
    protected abstract boolean canLoad();

    /**
     * Loads the ad.
     */
    protected abstract void load();

    /**
     * Called when the ad load has failed. Runs the pending action if it waits for a failure or a
     * dismissal.
     */
    protected final void handleLoadFailure() {
        if (getState() == AdState.ON_FAILURE || getState() == AdState.ON_DISMISS) {
            runPendingAction();
        }

        // The cycle ends on every load failure, whether or not an action was waiting.
        InterstitialManager.onAdCycleEnd();
    }

    /**
     * Called when the ad has been dismissed. Runs the pending action if it waits for the dismissal.
     */
    protected final void handleDismissed() {
        if (getState() == AdState.ON_DISMISS) {
            runPendingAction();
        }

        InterstitialManager.onAdCycleEnd();
    }

    /**
     * Returns when the pending action runs, one of the {@link AdState} constants.
     */
    protected abstract int getState();

    /**
     * Called when the helper is closed. Does nothing by default.
     */
    protected void onClosed() {
    }
}
