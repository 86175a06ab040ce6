/*
 * Applies the block rules of the configuration file (BlockRulesConfig, read again on each
 * decision) to an entry's type, key and identity, and counts the blocks it records.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BlockRuleEnforcer {

    private static final Logger LOG = LoggerFactory.getLogger(BlockRuleEnforcer.class);

    private final ConfigurationService configurationService;
    private final MeterRegistry meterRegistry;

    @Inject
    public BlockRuleEnforcer(ConfigurationService configurationService, MeterRegistry meterRegistry) {
        this.configurationService = configurationService;
        this.meterRegistry = meterRegistry;
    }

    public boolean exemptsUntypedEntries() {
        return config().exemptUntypedEntries();
    }

    public BlockDecision evaluate(@Nullable String entryType, StoreKey key, @Nullable ContentIdentity identity) {
        BlockRulesConfig config = config();
        if (config.requireIdentity() && identity == null && KnownEntryTypes.lookup(entryType).isPresent()) {
            return BlockDecision.blocked(new CacheRefusal(CacheRefusal.Reason.MISSING_IDENTITY, Optional.empty()));
        }
        return config.rules().stream()
            .filter(rule -> rule.matches(entryType, key, identity))
            .findFirst()
            .map(rule -> BlockDecision.blocked(new CacheRefusal(CacheRefusal.Reason.BLOCKED_BY_RULE, Optional.ofNullable(rule.name()))))
            .orElse(BlockDecision.ALLOWED);
    }

    /**
     * The decision of an entry as the store path takes it: untyped entries are allowed when the
     * rules exempt them.
     */
    BlockDecision evaluateEntry(EntryMetadata metadata, StoreKey key) {
        return metadata.entryType == null && exemptsUntypedEntries() ? BlockDecision.ALLOWED : evaluate(metadata.entryType, key, metadata.identity);
    }

    public void recordDecision(BlockDecision decision, String operation, StoreKey key) {
        decision.refusal().ifPresent(refusal -> {
            LOG.debug("Refused the {} of {}: {}", operation, key, refusal);
            meterRegistry.counter("edge.cache.blocked", "operation", operation, "reason", refusal.reason().name()).increment();
        });
    }

    private BlockRulesConfig config() {
        return configurationService.get(BlockRulesConfig.class);
    }
}
