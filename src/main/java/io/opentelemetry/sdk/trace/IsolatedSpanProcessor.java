/*
 * Wraps one span processor so that each of its callbacks runs through SpanProcessorUtil: an
 * exception from the processor is logged (throttled) and the span goes on.
 */
package io.opentelemetry.sdk.trace;

import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.internal.ExtendedSpanProcessor;

/**
 * Only the start, ending and end callbacks go through SpanProcessorUtil. The required flags,
 * shutdown and forceFlush call the delegate directly, so this class does not catch their
 * exceptions.
 */
public final class IsolatedSpanProcessor implements ExtendedSpanProcessor {
    private final SpanProcessor delegate;

    public IsolatedSpanProcessor(SpanProcessor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onStart(Context parentContext, ReadWriteSpan span) {
        SpanProcessorUtil.onStart(delegate, parentContext, span);
    }

    @Override
    public boolean isStartRequired() {
        return delegate.isStartRequired();
    }

    @Override
    public void onEnding(ReadWriteSpan span) {
        // The delegate is cast unconditionally. For a delegate that is not an
        // ExtendedSpanProcessor, isOnEndingRequired below returns false.
        SpanProcessorUtil.onEnding((ExtendedSpanProcessor) delegate, span);
    }

    @Override
    public boolean isOnEndingRequired() {
        // True only when the delegate is an ExtendedSpanProcessor that itself requires onEnding.
        return delegate instanceof ExtendedSpanProcessor extended && extended.isOnEndingRequired();
    }

    @Override
    public void onEnd(ReadableSpan span) {
        SpanProcessorUtil.onEnd(delegate, span);
    }

    @Override
    public boolean isEndRequired() {
        return delegate.isEndRequired();
    }

    @Override
    public CompletableResultCode shutdown() {
        return delegate.shutdown();
    }

    @Override
    public CompletableResultCode forceFlush() {
        return delegate.forceFlush();
    }
}
