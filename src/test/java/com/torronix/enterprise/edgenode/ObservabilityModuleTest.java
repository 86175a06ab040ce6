package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.multibindings.Multibinder;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObservabilityModuleTest {
    @Test
    void throwingProcessorDoesNotBreakTheSpan() {
        List<String> seen = new ArrayList<>();
        Tracer tracer = Guice.createInjector(new ObservabilityModule(), new AbstractModule() {
            @Override
            protected void configure() {
                Multibinder<SpanProcessor> processors = Multibinder.newSetBinder(binder(), SpanProcessor.class);
                processors.addBinding().toInstance(new Recording(null));
                processors.addBinding().toInstance(new Recording(seen));
            }
        }).getInstance(Tracer.class);

        Span span = tracer.spanBuilder("get").startSpan();
        span.end();

        assertEquals(List.of("start get", "end get"), seen);
    }

    /** Records its callbacks, or throws on each when it has no list. */
    private record Recording(List<String> seen) implements SpanProcessor {
        @Override
        public void onStart(Context parentContext, ReadWriteSpan span) {
            record("start " + span.getName());
        }

        @Override
        public boolean isStartRequired() {
            return true;
        }

        @Override
        public void onEnd(ReadableSpan span) {
            record("end " + span.getName());
        }

        @Override
        public boolean isEndRequired() {
            return true;
        }

        private void record(String event) {
            if (seen == null) {
                throw new IllegalStateException("processor failed: " + event);
            }
            seen.add(event);
        }
    }
}
