/*
 * The node's meter registry with a name prefix for meters registered through it.
 */
package com.torronix.enterprise.edgenode;

import io.micrometer.core.instrument.MeterRegistry;

public final class PrefixedMetrics {

    private final String prefix;
    private final MeterRegistry registry;

    public PrefixedMetrics(String prefix, MeterRegistry registry) {
        this.prefix = prefix;
        this.registry = registry;
    }
}
