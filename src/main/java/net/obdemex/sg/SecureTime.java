/*
 * Holds one process-wide mutable time value, initially -1.
 */
package net.obdemex.sg;

public final class SecureTime {
    public static long time = -1;
}
