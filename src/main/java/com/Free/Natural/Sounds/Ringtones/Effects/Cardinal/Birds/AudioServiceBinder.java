/*
 * Hands a bound client only a weak reference to the service, so the binder's reference never keeps
 * the service from being collected.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder of a local service: the client takes the service itself from serviceRef.
public class AudioServiceBinder<T> extends Binder {
    /**
     * Clients must check get() for null, since the service may already be gone.
     */
    public final WeakReference<T> serviceRef;

    public AudioServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
