/*
 * Records each block of a store or serve as a BlockEvent_1 in the log.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.rpc.cacheeventdescriptor.BlockEvent_1;

import java.time.Clock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BlockEventEmitter {

    private static final Logger LOG = LoggerFactory.getLogger(BlockEventEmitter.class);

    private final Clock clock;

    @Inject
    public BlockEventEmitter(Clock clock) {
        this.clock = clock;
    }

    public void emit(StoreKey key, String remoteAddress, BlockEvent_1.Kind kind, CacheRefusal refusal) {
        BlockEvent_1 event = new BlockEvent_1(clock.instant(), key.asString(), key.isTrusted(), remoteAddress, kind,
            refusal.reason().name(), refusal.rule().orElse(""));
        LOG.info("{}", event);
    }
}
