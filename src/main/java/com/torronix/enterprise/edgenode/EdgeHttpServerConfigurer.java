/*
 * Registers the proxy service with an Armeria server. For each route of each route group, it adds a
 * decorator that tags the request with the group's endpoint, records payload sizes and applies that
 * endpoint's decorators.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.linecorp.armeria.server.DecoratingHttpServiceFunction;
import com.linecorp.armeria.server.ServerBuilder;

@Singleton
public class EdgeHttpServerConfigurer implements ServerConfigurer {

    private final EdgeProxyHttpService proxyService;
    private final ServicePayloadSizeMetricsDecorator payloadSizeDecorator;

    @Inject
    public EdgeHttpServerConfigurer(EdgeProxyHttpService edgeProxyHttpService, ServicePayloadSizeMetricsDecorator servicePayloadSizeMetricsDecorator) {
        proxyService = edgeProxyHttpService;
        payloadSizeDecorator = servicePayloadSizeMetricsDecorator;
    }

    @Override
    public void configure(ServerBuilder builder) {
        for (EdgeProxyHttpService.RouteGroup group : proxyService.routeGroups()) {
            DecoratingHttpServiceFunction endpointDecorator = EndpointDecorators.forEndpoint(group.endpoint());
            group.routes().forEach(route -> {
                // One decorator a route, so that the order is fixed: it tags each request with the
                // endpoint of its route group, then records the payload sizes of what the
                // endpoint's decorators and the service answer.
                builder.decorator(route, (service, ctx, request) -> {
                    ctx.setAttr(EdgeProxyHttpService.ENDPOINT_ATTR, group.endpoint());
                    return payloadSizeDecorator.serve((c, r) -> endpointDecorator.serve(service, c, r), ctx, request);
                });
            });
        }
        // Registered once, after the decorators of all its routes have been added. Entry sizes are
        // limited by the cache API itself, not by a request length.
        builder.service(proxyService).maxRequestLength(0);
    }
}
