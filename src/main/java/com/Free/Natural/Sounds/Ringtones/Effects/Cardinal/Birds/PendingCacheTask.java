package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

// A cache download that waits for the cache service; the activity only clears it.
public class PendingCacheTask {
}
