/*
 * Gives every screen the same start-up order: onCreate installs the layout through the abstract
 * setContentView() hook, and onPostCreate then calls the toolbar-color and delayed-ad hooks. Both
 * hooks are empty here, so subclasses override only what they need. The abstract getters let each
 * screen describe itself. ParentReachability reads getParentClassNamesArray() to decide whether up
 * navigation has a target inside this package.
 */
package com.bradator.rayvannynyimbompya;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content view through the setContentView() hook, so
 * subclasses can look up their views right after super.onCreate. Once the subclass's onCreate is
 * done, onPostCreate reports the toolbar colors (-1: none of its own, use the theme's) and then
 * asks for the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any code a subclass places after super.onCreate, so the subclass's
        // setContentView() cannot rely on fields that its own onCreate assigns later.
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onStart and state restoration, so both hooks see the finished
        // view hierarchy.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    /** Sets this screen's layout. */
    protected abstract void setContentView();

    /**
     * Does nothing when the screen has no support action bar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Completes the options menu the subclass has inflated.
     *
     * @return true, so the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean wantHeader) {
        return true;
    }

    /**
     * @param swatchColor background color of the toolbar, or -1 if none
     * @param textColor color of the toolbar's text and icons, or -1 for the theme's
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Loads the screen's ads once it is set up. */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Class names of the activities this one can navigate up to. */
    public abstract String[] getParentClassNamesArray();

    /** Tells whether an activity can navigate up to one of its parent activities. */
    public static class ParentReachability {

        /**
         * @param activity an AndromoActivity; its getParentClassNamesArray() names the parents
         * @param style the navigation style
         * @return true when one of the parents is an activity of this app
         */
        public boolean isReachable(Activity activity, String style) {
            // Other activities have no parent list to check, so they count as not reachable.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // Names are tried in array order and the first one that resolves wins; an empty array
            // gives false.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // setClassName with the activity as context puts the class in this app's package,
                // so only the app's own activities can match.
                Intent intent = new Intent().setClassName(activity, className);
                // resolveActivity returns null when the package manager finds no activity for that
                // component.
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }
}
