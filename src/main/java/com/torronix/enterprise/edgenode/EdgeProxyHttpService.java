/*
 * The one Armeria service of the API port. It fronts the annotated CacheHttpServices and
 * WebEndpoints: their routes are grouped by path pattern (the group's endpoint), and each request
 * is served by the annotated method of its route inside a Ratpack execution forked on the
 * request's event loop, with the ServiceRequestContext in the execution's registry.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.linecorp.armeria.common.DependencyInjector;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.internal.server.annotation.AnnotatedServiceElement;
import com.linecorp.armeria.internal.server.annotation.AnnotatedServiceFactory;
import com.linecorp.armeria.server.HttpService;
import com.linecorp.armeria.server.HttpServiceWithRoutes;
import com.linecorp.armeria.server.Route;
import com.linecorp.armeria.server.ServiceConfig;
import com.linecorp.armeria.server.ServiceRequestContext;

import io.netty.util.AttributeKey;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ratpack.exec.ExecController;

@Singleton
public final class EdgeProxyHttpService implements HttpServiceWithRoutes {

    /**
     * The endpoint of the route group that a request came in by.
     */
    public static final AttributeKey<String> ENDPOINT_ATTR = AttributeKey.valueOf(EdgeProxyHttpService.class, "ENDPOINT");

    public record RouteGroup(String endpoint, List<Route> routes) {
    }

    private final ExecController execController;
    private final Map<Route, HttpService> services = new LinkedHashMap<>();
    private final List<RouteGroup> routeGroups;

    @Inject
    EdgeProxyHttpService(Set<CacheHttpService> cacheServices, Set<WebEndpoint> webEndpoints, ExecController execController) {
        this.execController = execController;
        Stream.concat(cacheServices.stream(), webEndpoints.stream())
            .flatMap(service -> AnnotatedServiceFactory.find("/", service, false, List.of(), List.of(), List.of(),
                DependencyInjector.ofReflective(), ",").stream())
            .forEach((AnnotatedServiceElement element) -> services.put(element.route(), element.buildSafeDecoratedService(Function.identity())));
        this.routeGroups = services.keySet().stream()
            .collect(Collectors.groupingBy(Route::patternString, LinkedHashMap::new, Collectors.toList()))
            .entrySet().stream()
            .map(e -> new RouteGroup(e.getKey(), e.getValue()))
            .toList();
    }

    public List<RouteGroup> routeGroups() {
        return routeGroups;
    }

    @Override
    public Set<Route> routes() {
        return services.keySet();
    }

    @Override
    public void serviceAdded(ServiceConfig cfg) throws Exception {
        for (HttpService service : services.values()) {
            service.serviceAdded(cfg);
        }
    }

    @Override
    public HttpResponse serve(ServiceRequestContext ctx, HttpRequest req) {
        // A route that consumes a body converts the whole body before its method runs; the body is
        // aggregated first, so that the method still runs inside the execution.
        if (!ctx.config().route().consumes().isEmpty()) {
            return HttpResponse.of(req.aggregate().thenApply(aggregated -> serveInExecution(ctx, aggregated.toHttpRequest())));
        }
        return serveInExecution(ctx, req);
    }

    private HttpResponse serveInExecution(ServiceRequestContext ctx, HttpRequest req) {
        HttpService service = services.get(ctx.config().route());
        CompletableFuture<HttpResponse> response = new CompletableFuture<>();
        execController.fork()
            .eventLoop(ctx.eventLoop().withoutContext())
            .register(registry -> registry.add(ServiceRequestContext.class, ctx))
            .onError(response::completeExceptionally)
            .start(execution -> {
                try (var ignored = ctx.push()) {
                    response.complete(service.serve(ctx, req));
                }
            });
        return HttpResponse.of(response);
    }
}
