/*
 * Micrometer meters for preemptive copying: one rejection counter tagged by cause, plus in-flight
 * and backlog gauges whose suppliers come from the scheduler.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.util.function.Supplier;

@Singleton
public class PreemptiveCopyMetrics {

    public enum RejectionCause {
        BACKLOG_FULL, MANIFEST_BACKLOG_FULL
    }

    private final PrometheusMeterRegistry meterRegistry;
    /**
     * A provider rather than a single counter, so each cause tag resolves to its own counter in
     * the registry.
     */
    private final Meter.MeterProvider<Counter> rejectedCounter;

    @Inject
    PreemptiveCopyMetrics(PrometheusMeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
        this.rejectedCounter = Counter.builder("edge.replication.preemptive.rejected")
                .baseUnit("storeEntries")
                .description("Number of rejected (not preemptively copied) entries")
                .withRegistry(meterRegistry);
    }

    void recordRejection(RejectionCause cause) {
        // The tag value is the enum constant name, one series per RejectionCause.
        rejectedCounter.withTags("cause", cause.name()).increment();
    }

    void registerInFlightGauge(Supplier<Number> inFlight) {
        // The gauge calls the supplier on each scrape, so it always reports the live value.
        Gauge.builder("edge.replication.preemptive.inflight", inFlight)
                .baseUnit("storeEntries")
                .description("Number of preemptive copies currently in progress")
                .register(meterRegistry);
    }

    void registerBacklogGauge(Supplier<Number> backlogSize) {
        Gauge.builder("edge.replication.preemptive.backlog", backlogSize)
                .baseUnit("storeEntries")
                .description("Number of entries waiting to be preemptively copied")
                .register(meterRegistry);
    }
}
