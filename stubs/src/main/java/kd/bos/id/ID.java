/*
 * Stand-in for the platform's ID generator: unique long and string ids for one run.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(1_000_000_000_000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static String genStringId() {
        return Long.toString(NEXT.incrementAndGet(), 36).toUpperCase();
    }
}
