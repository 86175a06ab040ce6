/*
 * Logs the node's outgoing requests: each completed request at DEBUG, a failed one (no answer, or
 * a server error) at the configured level.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.client.HttpClient;
import com.linecorp.armeria.client.logging.LoggingClient;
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
                .successfulResponseLogLevel(LogLevel.DEBUG)
                .failureResponseLogLevel(failureLevel)
                .responseLogLevelMapper(log -> log.responseHeaders().status().isServerError() ? failureLevel : null)
                .logFormatter(LogFormatter.ofText())
                .build())
            .newDecorator();
    }
}
