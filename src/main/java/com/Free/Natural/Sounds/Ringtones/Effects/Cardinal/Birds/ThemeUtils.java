/*
 * Static helpers for reading the theme. A TypedArray from obtainStyles goes to exactly one of
 * getTextColor or getSecondaryTextColor, because each reads one index and then recycles the array.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

// Reads colours and styles from the current theme.
public class ThemeUtils {
    /**
     * The order sets the indices: 0 is the primary text colour and 1 the secondary.
     */
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    // The resource a theme attribute points at, or 0.
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references, so the id is that of the final resource; an
        // attribute that does not resolve gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    // The colour a theme attribute holds, or 0.
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // An attribute that does not resolve gives 0, which as a colour is fully transparent.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    // The primary and secondary text colours of a style.
    public static TypedArray obtainStyles(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, TEXT_COLORS);
    }

    public static int getTextColor(TypedArray styles) {
        int color = styles.getColor(0, Color.WHITE);
        // The array is recycled here, so the caller must not use styles again, not even for the
        // secondary colour.
        styles.recycle();
        return color;
    }

    public static int getSecondaryTextColor(TypedArray styles, int defaultColor) {
        int color = styles.getColor(1, defaultColor);
        styles.recycle();
        return color;
    }
}
