/*
 * Counts up from 1 atomically, so concurrent callers never get the same value unless the int wraps
 * past Integer.MAX_VALUE.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out ids that differ within the process, e.g. for PendingIntent request codes.
public class UniqueIdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int next() {
        return nextId.getAndIncrement();
    }
}
