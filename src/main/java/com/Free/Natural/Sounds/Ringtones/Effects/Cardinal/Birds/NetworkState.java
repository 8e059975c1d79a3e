/*
 * Decides whether a download may start, using NetworkUtils' connectivity check.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

public class NetworkState {
    // Whether downloads may start now: the device has a connected network.
    public static boolean canDownload() {
        return NetworkUtils.isAvailable();
    }
}
