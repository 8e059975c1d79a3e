package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the
// ad layout empty.
public class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
