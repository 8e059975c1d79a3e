/*
 * Minutes are not split into hours: 3723000 gives "62:03", and negative input gives "0:00".
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import java.util.Locale;

// Milliseconds as "m:ss", e.g. 61000 gives "1:01".
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
