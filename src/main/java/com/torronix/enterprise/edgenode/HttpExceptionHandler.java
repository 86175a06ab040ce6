/*
 * Error responses of the check-in service: a bad request argument answers 400 with its message,
 * any other failure is logged and answers 500; HTTP status exceptions keep Armeria's handling.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.server.HttpResponseException;
import com.linecorp.armeria.server.HttpStatusException;
import com.linecorp.armeria.server.ServiceRequestContext;
import com.linecorp.armeria.server.annotation.ExceptionHandlerFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Armeria hands this handler each exception a check-in service throws, and the handler turns it
 * into the response the client gets.
 */
public final class HttpExceptionHandler implements ExceptionHandlerFunction {
    private static final Logger log = LoggerFactory.getLogger(HttpExceptionHandler.class);

    @Override
    public HttpResponse handleException(ServiceRequestContext ctx, HttpRequest req, Throwable cause) {
        // Exceptions that already carry an HTTP status or a ready response go on to the next
        // handler, so their status reaches the client unchanged instead of becoming a 500.
        if (cause instanceof HttpStatusException || cause instanceof HttpResponseException) {
            return ExceptionHandlerFunction.fallthrough();
        }
        if (cause instanceof IllegalArgumentException) {
            // String.valueOf turns a missing message into the text "null", so the 400 still has a
            // body.
            return HttpResponse.of(HttpStatus.BAD_REQUEST, MediaType.PLAIN_TEXT_UTF_8, String.valueOf(cause.getMessage()));
        }
        // The cause comes after both placeholders, so SLF4J logs it with its stack trace. The
        // client gets only a generic text.
        log.error("Request {} {} failed", req.method(), ctx.path(), cause);
        return HttpResponse.of(HttpStatus.INTERNAL_SERVER_ERROR, MediaType.PLAIN_TEXT_UTF_8, "Internal server error");
    }
}
