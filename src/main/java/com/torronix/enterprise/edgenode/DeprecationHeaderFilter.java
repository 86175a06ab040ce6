/*
 * Decorates an HTTP service so that successful responses announce deprecation. After the delegate
 * responds, a 200 response gets Deprecation and Sunset headers holding fixed dates in HTTP-date
 * form. Every other status passes through unchanged.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Singleton;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.server.DecoratingHttpServiceFunction;
import com.linecorp.armeria.server.HttpService;
import com.linecorp.armeria.server.ServiceRequestContext;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

@Singleton
public class DeprecationHeaderFilter implements DecoratingHttpServiceFunction {

    static final LocalDate deprecationDate = LocalDate.of(2026, 9, 22);
    /**
     * Sunset is always twelve months after deprecationDate, derived here rather than set
     * separately.
     */
    static final LocalDate sunsetDate = deprecationDate.plusMonths(12);

    static final String DEPRECATION_HEADER = "Deprecation";
    static final String SUNSET_HEADER = "Sunset";

    // HTTP-date format, expressed in GMT.
    private static final DateTimeFormatter HTTP_DATE_FORMAT = DateTimeFormatter.RFC_1123_DATE_TIME;

    @Override
    public HttpResponse serve(HttpService delegate, ServiceRequestContext ctx, HttpRequest req) throws Exception {

        return delegate.serve(ctx, req).mapHeaders(responseHeaders -> {
            // Any status other than 200 leaves the headers untouched, including other 2xx codes
            // such as 204.
            if (responseHeaders.status() != HttpStatus.OK) {
                return responseHeaders;
            }

            // only successful responses (HTTP 200) carry the deprecation headers
            return responseHeaders
                .toBuilder()
                .add(DEPRECATION_HEADER, formatHttpDate(deprecationDate))
                .add(SUNSET_HEADER, formatHttpDate(sunsetDate))
                .build();
        });
    }

    private static String formatHttpDate(LocalDate date) {
        // Uses midnight UTC of the date, so the header always shows 00:00:00 GMT.
        return date.atStartOfDay(ZoneOffset.UTC).format(HTTP_DATE_FORMAT);
    }
}
