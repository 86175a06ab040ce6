/*
 * Records the request and response payload sizes of each API request, tagged with the endpoint of
 * its route group.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.server.DecoratingHttpServiceFunction;
import com.linecorp.armeria.server.HttpService;
import com.linecorp.armeria.server.ServiceRequestContext;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;

@Singleton
public class ServicePayloadSizeMetricsDecorator implements DecoratingHttpServiceFunction {

    private final MeterRegistry meterRegistry;

    @Inject
    ServicePayloadSizeMetricsDecorator(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @Override
    public HttpResponse serve(HttpService delegate, ServiceRequestContext ctx, HttpRequest req) throws Exception {
        // String.valueOf turns a missing endpoint attribute into the text "null", so requests
        // without a route group endpoint are all tagged endpoint "null" instead of failing.
        String endpoint = String.valueOf(ctx.attr(EdgeProxyHttpService.ENDPOINT_ATTR));
        // Request and response lengths are final only once the request log completes, so recording
        // waits for that completion and runs after serve has returned.
        ctx.log().whenComplete().thenAccept(log -> {
            summary("edge.http.server.request.payload.size", endpoint).record(log.requestLength());
            summary("edge.http.server.response.payload.size", endpoint).record(log.responseLength());
        });
        return delegate.serve(ctx, req);
    }

    /**
     * Micrometer's register returns the summary already registered under the same name and tags,
     * so repeated calls for one endpoint record into a single meter.
     */
    private DistributionSummary summary(String name, String endpoint) {
        return DistributionSummary.builder(name).baseUnit("bytes").tag("endpoint", endpoint).register(meterRegistry);
    }
}
