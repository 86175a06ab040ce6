/*
 * Runs each span processor callback so that an exception from a processor is logged instead of
 * reaching the code that starts or ends the span; all three callbacks share one failure handler.
 */
package io.opentelemetry.sdk.trace;

import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.internal.ThrottlingLogger;
import io.opentelemetry.sdk.common.internal.ThrowableUtil;
import io.opentelemetry.sdk.trace.internal.ExtendedSpanProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Helper methods for invoking {@link SpanProcessor} methods and handling any thrown errors. */
final class SpanProcessorUtil {

  private static final Logger logger = Logger.getLogger(SpanProcessorUtil.class.getName());
  /**
   * Throttles the warnings so a processor that fails on every span does not flood the log; full
   * stack traces go only to FINE.
   */
  private static final ThrottlingLogger throttlingLogger = new ThrottlingLogger(logger);

  static void onStart(
      SpanProcessor processor, Context parentContext, ReadWriteSpan readWriteSpan) {
    try {
      processor.onStart(parentContext, readWriteSpan);
    } catch (Throwable t) {
      handleFailure("SpanProcessor.onStart failed", t);
    }
  }

  static void onEnding(ExtendedSpanProcessor processor, ReadWriteSpan readWriteSpan) {
    try {
      processor.onEnding(readWriteSpan);
    } catch (Throwable t) {
      handleFailure("SpanProcessor.onEnding failed", t);
    }
  }

  static void onEnd(SpanProcessor processor, ReadableSpan readableSpan) {
    try {
      processor.onEnd(readableSpan);
    } catch (Throwable t) {
      handleFailure("SpanProcessor.onEnd failed", t);
    }
  }

  private static void handleFailure(String message, Throwable t) {
    // Runs first so that a throwable ThrowableUtil treats as fatal is rethrown rather than logged
    // and swallowed.
    ThrowableUtil.propagateIfFatal(t);
    throttlingLogger.log(Level.WARNING, message + ". Enable FINE logging for details.");
    // Emits the stack trace that the throttled warning above points to.
    logger.log(Level.FINE, message, t);
  }

  private SpanProcessorUtil() {}
}
