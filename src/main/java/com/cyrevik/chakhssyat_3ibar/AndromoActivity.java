/*
 * Gives every screen the same start. onCreate first asks the subclass to set its content view. It
 * then shows the up button when the toolbar is enabled and a parent is reachable, or hides the
 * action bar entirely. Subclasses supply titles, parent class names and flags through the abstract
 * methods. ParentChecker lets a subclass answer isParentReachable by testing whether any listed
 * parent class can be loaded.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the action bar's title and its up button.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker {

        /**
         * True when the screen's parent class names list a screen of this app other than the
         * screen itself.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // The parent names are relative to the package, so the dot is added here: a name X
            // becomes the package name, a dot, then X.
            String pkgName = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                // A screen that lists itself as a parent is skipped, so it never counts as its own
                // way up.
                if (!activity.getClass().getName().equals(pkgName + name)) {
                    try {
                        // Only loading is tested and nothing is instantiated; the first name that
                        // loads ends the search.
                        Class.forName(pkgName + name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not a screen of this app
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this screen rather than starting the parent, so the user lands on
        // whatever screen is below it in the task.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int titleColor, int bodyTextColor);
}
