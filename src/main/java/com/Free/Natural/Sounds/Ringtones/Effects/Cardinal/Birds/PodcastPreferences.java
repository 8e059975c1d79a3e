/*
 * Always reports PlayerType.STREAM; the context does not change the answer.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.content.Context;

// Player settings; the app has one player type.
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
