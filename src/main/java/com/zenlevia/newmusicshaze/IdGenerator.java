package com.zenlevia.newmusicshaze;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes, so PendingIntents made for different requests don't replace each
 * other.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
