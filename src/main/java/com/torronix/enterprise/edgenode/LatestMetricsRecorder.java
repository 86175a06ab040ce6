/*
 * Meter binder that hands the node's registry to LatestMetrics, which the public metrics read.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

@Singleton
public class LatestMetricsRecorder implements MeterBinder {

    private final LatestMetrics latestMetrics;

    @Inject
    LatestMetricsRecorder(LatestMetrics latestMetrics) {
        this.latestMetrics = latestMetrics;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        latestMetrics.record(registry);
    }
}
