/*
 * The block rules' decision on an entry: allowed, or refused for a reason.
 */
package com.torronix.enterprise.edgenode;

import java.util.Optional;

public record BlockDecision(Optional<CacheRefusal> refusal) {

    public static final BlockDecision ALLOWED = new BlockDecision(Optional.empty());

    static BlockDecision blocked(CacheRefusal refusal) {
        return new BlockDecision(Optional.of(refusal));
    }

    public boolean isBlocked() {
        return refusal.isPresent();
    }
}
