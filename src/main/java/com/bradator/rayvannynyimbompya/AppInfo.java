/*
 * Static helpers that read the app's theme color and label from a Context; the private constructor
 * keeps the class from being instantiated.
 */
package com.bradator.rayvannynyimbompya;

import android.content.Context;

/** Facts about the app itself. */
final class AppInfo {

    private AppInfo() {
    }

    /** The app's default color: the theme's colorPrimary. */
    static int getDefaultColor(Context context) {
        // Resolved against the given context's theme, so an activity with its own theme can give a
        // different color.
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The application label.
     *
     * @param defaultColor the caller's theme color; a label has no color, so it is not used
     */
    static String getAppName(Context context, int defaultColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
