package com.cyritix.besthdcarsounds;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh int on every call, for PendingIntent request codes. */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        // Starts at 1. It wraps to negative values after Integer.MAX_VALUE calls.
        return lastId.incrementAndGet();
    }
}
