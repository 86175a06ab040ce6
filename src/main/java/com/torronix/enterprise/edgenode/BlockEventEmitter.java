/*
 * Records each block of a store or serve as a BlockEvent in the log.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.rpc.cacheeventdescriptor.BlockEvent;

import java.time.Clock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stamps the event with the clock's current instant and records the key's text and trust. A
 * refusal without a rule records an empty rule name, never null.
 */
@Singleton
public class BlockEventEmitter {

    private static final Logger LOG = LoggerFactory.getLogger(BlockEventEmitter.class);

    private final Clock clock;

    @Inject
    public BlockEventEmitter(Clock clock) {
        this.clock = clock;
    }

    public void emit(StoreKey key, String remoteAddress, BlockEvent.Kind kind, CacheRefusal refusal) {
        BlockEvent event = new BlockEvent(clock.instant(), key.asString(), key.isTrusted(), remoteAddress, kind,
            refusal.reason().name(), refusal.rule().orElse(""));
        // Logged at INFO through the event's string form, so a logger set above INFO drops it.
        LOG.info("{}", event);
    }
}
