/*
 * Enum of the service's playback modes; STREAM is its only constant.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

// How the audio service plays: the player streams or plays files itself.
public enum PlayerType {
    STREAM
}
