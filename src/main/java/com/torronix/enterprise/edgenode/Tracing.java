/*
 * Wraps work in an OpenTelemetry span whose parent is the current context. The span ends when the
 * work is done: when a response future or a promise completes, or when the work calls the given
 * end callback. A failure is recorded on the span and gives it the error status. The span is not
 * made current here; withinSpan does that for the work that needs it.
 */
package com.torronix.enterprise.edgenode;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import ratpack.exec.Promise;
import ratpack.func.Factory;
import ratpack.func.Function;

public final class Tracing {

    private Tracing() {
    }

    /**
     * Runs the work with a new span that ends when the future completes. If the work throws, the
     * future completes with that failure.
     */
    public static void trace(Tracer tracer, String name, CompletableFuture<?> completion, Consumer<Span> work) {
        Span span = tracer.spanBuilder(name).startSpan();
        completion.whenComplete((result, failure) -> end(span, failure));
        try {
            work.accept(span);
        } catch (RuntimeException e) {
            completion.completeExceptionally(e);
        }
    }

    /**
     * Returns the promise of the work, with a span that ends when that promise completes.
     */
    public static <T> Promise<T> trace(Tracer tracer, String name, Function<? super Span, ? extends Promise<T>> work) throws Exception {
        Span span = tracer.spanBuilder(name).startSpan();
        Promise<T> promise;
        try {
            promise = work.apply(span);
        } catch (Exception e) {
            end(span, e);
            throw e;
        }
        return promise.wiretap(result -> end(span, result.isError() ? result.getThrowable() : null));
    }

    /**
     * Runs the work with a new span and a callback that ends it, taking the failure or null. The
     * span also ends if the work throws.
     */
    public static <T> T trace(Tracer tracer, String name, BiFunction<Span, Consumer<Throwable>, T> work) {
        Span span = tracer.spanBuilder(name).startSpan();
        try {
            return work.apply(span, failure -> end(span, failure));
        } catch (RuntimeException e) {
            end(span, e);
            throw e;
        }
    }

    /**
     * A factory that calls the given one with the span current.
     */
    public static <T> Factory<T> withinSpan(Span span, Factory<T> factory) {
        return () -> {
            try (Scope ignored = span.makeCurrent()) {
                return factory.create();
            }
        };
    }

    private static void end(Span span, Throwable failure) {
        if (failure != null) {
            span.recordException(failure);
            span.setStatus(StatusCode.ERROR);
        }
        span.end();
    }
}
