/*
 * Reads colors and resource ids from themes. getColor looks up a single attribute through
 * obtainStyledAttributes and returns the caller's fallback when the theme does not set it.
 */
package com.bradator.rayvannynyimbompya;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colors and styles read from the app theme and from the toolbar's theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute such as R.attr.toolbar_theme references, or 0 if unset. */
    static int resolveAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** A theme holding only what the given style sets. */
    static Resources.Theme resolveThemeStyle(Context context, int styleRes) {
        // newTheme starts empty rather than as a copy of the context's theme, so the fallbacks
        // apply to every attribute the style leaves unset.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's foreground color; white when it sets none. */
    static int getForegroundColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.colorForeground, Color.WHITE);
    }

    /** The theme's secondary (text) color, or fallback when it sets none. */
    static int getStyleColorOrDefault(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The color value of an attribute of the context's theme, 0 if unset. */
    static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
        // For a color state list such as textColorSecondary, getColor returns the list's default
        // color.
        int color = array.getColor(0, fallback);
        // recycle returns the array to a shared pool, so it must come after the color is read.
        array.recycle();
        return color;
    }
}
