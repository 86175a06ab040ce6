/*
 * Guice module for the node's metrics. It installs the meter-binder and JVM metric modules and
 * binds file-descriptor metrics along with the node's own metric classes. It also provides the
 * prefixed registry wrapper, the meter filters and the temp-directory size task. Both MeterFilter
 * providers add to a Guice set, so code injecting Set<MeterFilter> receives the common-tag filter
 * and the default filter together. The common-tag filter attaches the edge identifier and the
 * instance id to each meter in the registry it is applied to.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.ProvidesIntoSet;
import com.torronix.edge.node.metrics.tempdir.EdgeNodeMonitorTempDirSizeTask;
import com.torronix.edge.node.store.BuildCacheNodeConfig;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.micrometer.core.instrument.config.MeterFilter;

import java.util.List;

import ratpack.exec.ExecController;

public class EdgeNodeMonitorModule extends com.google.inject.AbstractModule {
    @Override
    protected void configure() {
        // Automatically collect metrics from meter binders.
        install(new MeterBinderModule());

        // JVM metrics
        install(new JvmMetricsModule());

        // File descriptor metrics
        MeterBinders.bind(binder(), FileDescriptorMetrics.class);

        // This has to be bound so that the meter binder gets injected with the instance.
        bind(EdgeNodeMetrics.class);

        bind(ServicePayloadSizeMetricsDecorator.class);
    }

    @Provides
    @Singleton
    PrefixedMetrics metricsRegistry(MeterRegistry meterRegistry) {
        // Wraps the injected registry with the "gradle" string, and one wrapper is shared as a
        // singleton.
        return new PrefixedMetrics("gradle", meterRegistry);
    }

    @ProvidesIntoSet
    @Singleton
    MeterFilter commonTagsFilter(EdgeNodeAppContext context, InstanceIdentity identity) {
        return MeterFilter.commonTags(List.of(
                Tag.of("edge.identifier", context.identifier()),
                Tag.of("edge.instance", identity.instanceId())
        ));
    }

    @ProvidesIntoSet
    @Singleton
    MeterFilter defaultMeterFilter() {
        return new DefaultMeterFilter();
    }

    @Provides
    @Singleton
    public EdgeNodeMonitorTempDirSizeTask tempDirSizeTask(
            EdgeLayout buildCacheNodeDirLayout,
            BuildCacheNodeConfig buildCacheNodeConfig,
            ExecController execController,
            ShutdownCancellationToken shutdownCancellationToken) {
        // Built from the layout's temp directory and the configured size threshold. The exec
        // controller and shutdown token are passed through unchanged.
        return new EdgeNodeMonitorTempDirSizeTask(
                buildCacheNodeDirLayout.tempDir(),
                buildCacheNodeConfig.tempDirSizeThreshold(),
                execController,
                shutdownCancellationToken
        );
    }
}
