/*
 * The latest values of the node's meters, read from the registry that LatestMetricsRecorder was
 * bound to; empty until then.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Singleton;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;

@Singleton
public class LatestMetrics {

    private volatile @Nullable MeterRegistry registry;

    void record(MeterRegistry registry) {
        this.registry = registry;
    }

    public List<Meter> meters() {
        MeterRegistry current = registry;
        return current == null ? List.of() : current.getMeters();
    }
}
