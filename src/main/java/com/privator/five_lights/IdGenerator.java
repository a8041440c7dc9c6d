/*
 * Hands out ids from one static atomic counter, so concurrent callers never receive the same
 * value. The first call returns 1.
 */
package com.privator.five_lights;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide source of unique ids, used as PendingIntent request codes so that PendingIntents
 * with flags 0 keep their own extras.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * @return a new id on every call.
     */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
