/*
 * Keeps one process-wide atomic counter, so concurrent callers each get a distinct int.
 */
package qq.abc4apps.tupac;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. The counter starts from the clock, so a new process does
 * not reuse the codes of PendingIntents that an earlier one left with the system.
 */
final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    static int nextId() {
        // Returns the current value and then advances it; past Integer.MAX_VALUE it wraps around
        // to negative values.
        return NEXT.getAndIncrement();
    }
}
