/*
 * Maps an activity's index to the text of its title string resource, and gives an empty string for
 * any index outside the one-entry table.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.content.Context;

// Titles of the activities listed in R.array.activity_000_classes, by index.
public class ActivityTitles {
    private static final int[] TITLES = {R.string.Audioplayer_1600124377_766916a3c2_activity_title};

    public static String getTitle(Context context, int index) {
        return (index >= 0 && index < TITLES.length) ? context.getString(TITLES[index]) : "";
    }
}
