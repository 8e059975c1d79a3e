/*
 * Static helpers reading configuration and display metrics from a Context's resources, to tell
 * phones from larger screens and to measure width in pixels.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.content.Context;

public class DisplayUtils {
    // A phone is a screen whose smallest width is under 600dp.
    public static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    // The width in pixels of the current display.
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
