/*
 * Throttles repeated failure logs by a token naming the failing task: within a window, a token's
 * first failure is logged and the repeats are only counted, and the count is logged with the next
 * failure after the window.
 */
package com.torronix.edge.node.app;

import com.google.inject.Singleton;
import com.torronix.enterprise.edgenode.ThrottledLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TokenExceptionThrottlingLoggerService {

    private static final Logger LOG = LoggerFactory.getLogger(TokenExceptionThrottlingLoggerService.class);

    private final ThrottledLogger throttledLogger = ThrottledLogger.create();

    public void logThrottled(String token, Runnable log) {
        throttledLogger.log(token, log, suppressed -> LOG.warn("{} more failures of '{}' were not logged", suppressed, token));
    }
}
