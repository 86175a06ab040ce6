/*
 * Logs the node's outgoing requests: each completed request at DEBUG, a failed one (no answer, or
 * a server error) at the configured level.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.client.HttpClient;
import com.linecorp.armeria.client.logging.LoggingClient;
import com.linecorp.armeria.common.stream.AbortedStreamException;
import com.linecorp.armeria.common.logging.LogLevel;
import com.linecorp.armeria.common.logging.LogWriter;
import com.linecorp.armeria.common.logging.LogFormatter;

import java.util.function.Function;

import org.slf4j.LoggerFactory;

final class ClientLoggingDecorator {

    private ClientLoggingDecorator() {
    }

    static Function<? super HttpClient, LoggingClient> of(LogLevel failureLevel) {
        return LoggingClient.builder()
            .logWriter(LogWriter.builder()
                .logger(LoggerFactory.getLogger(ClientLoggingDecorator.class))
                .requestLogLevel(LogLevel.DEBUG)
                // Asked first: a server error is a failure even without a cause; a body that the
                // node aborts itself (a peer's 404, an answer that lost the race) is none.
                .responseLogLevelMapper(log -> log.responseHeaders().status().isServerError() ? failureLevel
                    : log.responseCause() instanceof AbortedStreamException ? LogLevel.DEBUG : null)
                .successfulResponseLogLevel(LogLevel.DEBUG)
                .failureResponseLogLevel(failureLevel)
                .logFormatter(LogFormatter.ofText())
                .build())
            .newDecorator();
    }
}
