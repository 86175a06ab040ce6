/*
 * Gauges of the node's start: when the JVM started (edge.startup.time, epoch seconds) and how long
 * it took until the node's bindings were created (edge.startup.duration).
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

@Singleton
public class StartupMetrics {

    @Inject
    StartupMetrics(MeterRegistry registry) {
        long startMillis = ManagementFactory.getRuntimeMXBean().getStartTime();
        double durationSeconds = (System.currentTimeMillis() - startMillis) / 1000.0;
        Gauge.builder("edge.startup.time", () -> TimeUnit.MILLISECONDS.toSeconds(startMillis)).baseUnit("seconds").register(registry);
        Gauge.builder("edge.startup.duration", () -> durationSeconds).baseUnit("seconds").register(registry);
    }
}
