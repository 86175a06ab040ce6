/*
 * The node's own gauges: the size of its temp dir as last measured by the temp-dir size task.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.edge.node.metrics.tempdir.EdgeNodeMonitorTempDirSizeTask;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

@Singleton
public class EdgeNodeMetrics {

    @Inject
    EdgeNodeMetrics(MeterRegistry registry, EdgeNodeMonitorTempDirSizeTask tempDirSizeTask) {
        Gauge.builder("edge.tempdir.size", tempDirSizeTask, task -> task.getTempDirSize().getBytes())
            .baseUnit("bytes")
            .register(registry);
    }
}
