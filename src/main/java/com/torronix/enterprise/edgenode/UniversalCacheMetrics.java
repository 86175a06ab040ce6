/*
 * Counters of the cache API: lookups by outcome, served hits and misses.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

@Singleton
public class UniversalCacheMetrics {

    /**
     * The constant names become the outcome tag of the lookups counter, so renaming a constant
     * changes the exported series.
     */
    public enum Outcome {
        hit,
        miss
    }

    private final MeterRegistry registry;
    private final Counter hits;
    private final Counter misses;

    @Inject
    public UniversalCacheMetrics(MeterRegistry registry) {
        this.registry = registry;
        // The hit and miss counters are registered once here. recordLookup fetches its counter on
        // each call, and the registry returns the same counter for the same name and tag.
        this.hits = registry.counter("edge.cache.hits");
        this.misses = registry.counter("edge.cache.misses");
    }

    public void recordLookup(Outcome outcome) {
        registry.counter("edge.cache.lookups", "outcome", outcome.name()).increment();
    }

    public void recordHit() {
        hits.increment();
    }

    public void recordMiss() {
        misses.increment();
    }
}
