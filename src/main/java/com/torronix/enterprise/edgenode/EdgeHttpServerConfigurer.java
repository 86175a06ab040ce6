/*
 * Registers the proxy service with an Armeria server. For each route of each route group, it adds
 * decorators that tag the request with the group's endpoint, apply that endpoint's decorators and
 * record payload sizes.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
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
            group.routes().forEach(route -> {
                // tags each request with the endpoint of its route group
                builder.decorator(route, (service, ctx, request) -> {
                    ctx.setAttr(EdgeProxyHttpService.ENDPOINT_ATTR, group.endpoint());
                    return service.serve(ctx, request);
                });
                builder.decorator(route, EndpointDecorators.forEndpoint(group.endpoint()));
                builder.decorator(route, payloadSizeDecorator);
            });
        }
        // Registered once, after the decorators of all its routes have been added. Entry sizes are
        // limited by the cache API itself, not by a request length.
        builder.service(proxyService).maxRequestLength(0);
    }
}
