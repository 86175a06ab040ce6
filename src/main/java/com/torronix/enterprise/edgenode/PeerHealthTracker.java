/*
 * Cools down peers that fail: a peer that failed to answer, or answered with a server error, is
 * left out of lookups until its cooldown has passed; an answer ends its cooldown.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Singleton;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class PeerHealthTracker {

    static final Duration COOLDOWN = Duration.ofSeconds(30);

    private final Map<URI, Instant> unhealthyUntil = new ConcurrentHashMap<>();
    private final Clock clock;

    public PeerHealthTracker() {
        this(Clock.systemUTC());
    }

    PeerHealthTracker(Clock clock) {
        this.clock = clock;
    }

    public boolean isUnhealthy(URI peer) {
        var until = unhealthyUntil.get(peer);
        if (until == null) {
            return false;
        }
        if (clock.instant().isBefore(until)) {
            return true;
        }
        unhealthyUntil.remove(peer, until);
        return false;
    }

    public void recordFailure(URI peer) {
        unhealthyUntil.put(peer, clock.instant().plus(COOLDOWN));
    }

    public void recordSuccess(URI peer) {
        unhealthyUntil.remove(peer);
    }
}
