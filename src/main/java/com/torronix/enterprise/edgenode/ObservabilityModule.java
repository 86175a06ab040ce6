/*
 * Guice module for the node's tracing. It provides the node's Tracer from an SDK tracer provider
 * built with every SpanProcessor of the Guice set (empty unless another module adds one), each
 * wrapped so that a failing processor is logged and does not break the span.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.sdk.trace.IsolatedSpanProcessor;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.SdkTracerProviderBuilder;
import io.opentelemetry.sdk.trace.SpanProcessor;

import java.util.Set;

public class ObservabilityModule extends AbstractModule {
    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), SpanProcessor.class);
    }

    @Provides
    @Singleton
    Tracer tracer(Set<SpanProcessor> processors) {
        SdkTracerProviderBuilder builder = SdkTracerProvider.builder();
        processors.forEach(processor -> builder.addSpanProcessor(new IsolatedSpanProcessor(processor)));
        return builder.build().get("edge-node");
    }
}
