/*
 * Answers an invalid argument of a cache API request (key, prefix, batch size) with 400.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.server.ServiceRequestContext;
import com.linecorp.armeria.server.annotation.ExceptionHandlerFunction;

public class CacheExceptionHandler implements ExceptionHandlerFunction {

    @Override
    public HttpResponse handleException(ServiceRequestContext ctx, HttpRequest req, Throwable cause) {
        // Subclasses of IllegalArgumentException, such as NumberFormatException, also become 400.
        // String.valueOf turns a null message into the body "null".
        if (cause instanceof IllegalArgumentException) {
            return HttpResponse.of(HttpStatus.BAD_REQUEST, MediaType.PLAIN_TEXT_UTF_8, String.valueOf(cause.getMessage()));
        }
        // Any other exception goes on to the next exception handler Armeria has, and finally to
        // its default handling.
        return ExceptionHandlerFunction.fallthrough();
    }
}
