/*
 * Makes showDialog and removeDialog on every Activity run the framework's own code, through
 * Reflector calls marked @Direct, instead of ShadowActivity's versions. The @Direct calls skip the
 * shadow, so they do not recurse back into this class.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

// Android's own managed dialogs (prepared on every show, saved and restored with the activity)
// in place of Robolectric's, which prepares a dialog only when creating it.
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {
    /**
     * Robolectric injects the activity this shadow belongs to.
     */
    @RealObject
    Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return Reflector.reflector(Real.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        Reflector.reflector(Real.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
