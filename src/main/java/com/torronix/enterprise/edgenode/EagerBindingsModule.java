/*
 * Binds StartupMetrics and NettyMetricsBinder as eager singletons, so Guice builds them when the
 * injector is created rather than on first injection. NettyMetricsBinder does all its registration
 * in its constructor.
 */
package com.torronix.enterprise.edgenode;

/**
 * Module that needs any bindings created early in application's life-cycle.
 */
public class EagerBindingsModule extends com.google.inject.AbstractModule {
    @Override
    protected void configure() {
        bind(StartupMetrics.class)
                .asEagerSingleton();
        bind(NettyMetricsBinder.class)
                .asEagerSingleton();
    }
}
