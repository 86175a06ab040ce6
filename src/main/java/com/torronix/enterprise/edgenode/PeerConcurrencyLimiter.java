/*
 * Caps the peer lookups in flight. A permit that was assigned the completion of its lookup's
 * response is released when that completion ends, not when it is closed; a permit without one is
 * released when it is closed.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Singleton;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class PeerConcurrencyLimiter {

    static final int MAX_CONCURRENT_LOOKUPS = 64;

    private final ConcurrencyLimiter limiter;

    public PeerConcurrencyLimiter() {
        this(MAX_CONCURRENT_LOOKUPS);
    }

    PeerConcurrencyLimiter(int limit) {
        this.limiter = new ConcurrencyLimiter(limit);
    }

    /** Returns a permit, or null when the limit is reached. */
    @MaybeNull
    public Permit tryAcquire() {
        var permit = limiter.tryAcquire();
        return permit == null ? null : new Permit(permit);
    }

    public static final class Permit implements AutoCloseable {
        private final ConcurrencyLimiter.Permit permit;
        private final AtomicBoolean completionAssigned = new AtomicBoolean();

        private Permit(ConcurrencyLimiter.Permit permit) {
            this.permit = permit;
        }

        public void assignCompletion(CompletableFuture<?> completion) {
            if (completionAssigned.compareAndSet(false, true)) {
                completion.whenComplete((ignored, error) -> permit.close());
            }
        }

        @Override
        public void close() {
            if (!completionAssigned.get()) {
                permit.close();
            }
        }
    }
}
