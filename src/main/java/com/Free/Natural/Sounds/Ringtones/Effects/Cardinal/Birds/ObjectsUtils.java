/*
 * One static helper comparing two references, where two nulls count as equal.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

// Null-safe equality, for API levels without java.util.Objects.
public class ObjectsUtils {
    public static boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
