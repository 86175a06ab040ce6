/*
 * The JVM's meters: memory, garbage collection, threads, class loading, processor and uptime.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.AbstractModule;

import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;

public class JvmMetricsModule extends AbstractModule {

    @Override
    protected void configure() {
        // Each call adds one type to the multibound MeterBinder set, and MeterBinderModule binds
        // every member of that set to the Prometheus registry when it creates it. Guice builds
        // each type through its no-argument constructor, so these six binders take no settings
        // here.
        MeterBinders.bind(binder(), JvmMemoryMetrics.class);
        MeterBinders.bind(binder(), JvmGcMetrics.class);
        MeterBinders.bind(binder(), JvmThreadMetrics.class);
        MeterBinders.bind(binder(), ClassLoaderMetrics.class);
        MeterBinders.bind(binder(), ProcessorMetrics.class);
        MeterBinders.bind(binder(), UptimeMetrics.class);
    }
}
