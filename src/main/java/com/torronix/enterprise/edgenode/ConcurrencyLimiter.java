/*
 * Pairs a non-blocking semaphore with a counter of live permits; each Permit returns its slot
 * exactly once.
 */
package com.torronix.enterprise.edgenode;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Caps the number of holders. At most {@code limit} holders can be between
 * {@link #tryAcquire()} and {@link Permit#close()} at any time; further attempts return null.
 * {@code limit <= 0} disables the cap.
 */
public class ConcurrencyLimiter {

    final Semaphore permits;
    final AtomicInteger inFlight = new AtomicInteger();

    public ConcurrencyLimiter(int limit) {
        // A limit of 0 or less becomes Integer.MAX_VALUE permits.
        this.permits = new Semaphore(limit > 0 ? limit : Integer.MAX_VALUE);
    }

    /** Returns a permit, or null if no permit is available. */
    @MaybeNull
    public Permit tryAcquire() {
        if (!permits.tryAcquire()) {
            return null;
        }
        // Incremented after the semaphore grants the permit, so activeCount can briefly lag the
        // semaphore.
        inFlight.incrementAndGet();
        return new Permit();
    }

    public int activeCount() {
        return inFlight.get();
    }

    public final class Permit implements AutoCloseable {
        private final AtomicBoolean released = new AtomicBoolean();

        Permit() {
        }

        @Override
        public void close() {
            // compareAndSet makes close idempotent: a second close, even from another thread,
            // neither decrements inFlight nor releases an extra permit.
            if (released.compareAndSet(false, true)) {
                inFlight.decrementAndGet();
                permits.release();
            }
        }
    }
}
