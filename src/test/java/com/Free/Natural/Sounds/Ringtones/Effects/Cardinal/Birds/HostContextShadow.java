/*
 * Routes the app's bindService and unbindService calls to Host.current when a test has started
 * one, so that a bound service is created and connected the way Host does it. When no Host is
 * current, the calls go to ShadowContextImpl.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

// Hands the app's binds and unbinds to the running Host, which creates the bound service as
// Android does; without a Host, Robolectric's own handling stays.
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Host host = Host.current;
        // With no current Host, super keeps Robolectric's own bind handling.
        return (host != null) ? host.bind(intent, connection) : super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        Host host = Host.current;
        // An unbind falls back to super when there is no Host or when the Host never bound that
        // connection.
        if (host == null || !host.unbind(connection)) {
            super.unbindService(connection);
        }
    }
}
