/*
 * The node's one meter registry (Prometheus), also bound as MeterRegistry. Every MeterFilter of
 * the set is applied to it before any meter registers, then every MeterBinder of the set is bound
 * to it.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.util.Set;

public class MeterBinderModule extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), MeterBinder.class);
        Multibinder.newSetBinder(binder(), MeterFilter.class);
        bind(MeterRegistry.class).to(PrometheusMeterRegistry.class);
    }

    @Provides
    @Singleton
    PrometheusMeterRegistry meterRegistry(Set<MeterFilter> filters, Set<MeterBinder> binders) {
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        filters.forEach(registry.config()::meterFilter);
        binders.forEach(binder -> binder.bindTo(registry));
        return registry;
    }
}
