/*
 * Top-level Guice module that combines metric collection, eager startup bindings and public
 * metrics. It registers PublicMetricsFeature as enabled by default, but only when the descriptor's
 * environment is PROD. It adds LatestMetricsRecorder to the MeterBinder set alongside the other
 * binders, and sets DefaultPublicMetricsEngine as the value of an optional PublicMetricsEngine
 * binding.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;
import com.torronix.edge.node.metrics.PublicMetricsFeature;

import io.micrometer.core.instrument.binder.MeterBinder;

public class EdgeNodeMetricsModule extends AbstractModule {

    @Override
    protected void configure() {
        // Set of all edge node metric binders.
        install(new EdgeNodeMonitorModule());
        // Bindings instantiated at start.
        install(new EagerBindingsModule());
        // Makes the latest metrics available via the public metrics feature.
        FeatureBinder.of(PublicMetricsFeature.class, binder(),
                builder -> builder
                        .enabledByDefault()
                        // Only expose the metrics if we are running in production.
                        .enabledIf(descriptor -> descriptor.config().environment == Environment.PROD)
        );

        // Store latest metrics.
        Multibinder.newSetBinder(binder(), MeterBinder.class).addBinding().to(LatestMetricsRecorder.class);
        bind(LatestMetrics.class);

        // Set the PublicMetricsEngine implementation.
        OptionalBinder.newOptionalBinder(binder(), PublicMetricsEngine.class).setBinding().to(DefaultPublicMetricsEngine.class);
    }
}
