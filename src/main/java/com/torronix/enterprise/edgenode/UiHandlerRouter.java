/*
 * Routes UI requests to a handler chosen by the current UI configuration. A request whose path is
 * in the internal set computed at construction goes straight to the next handler. Any other
 * request fetches the configuration asynchronously and takes its handler from a small cache keyed
 * by that configuration, building one on a miss.
 */
package com.torronix.enterprise.edgenode;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ratpack.handling.Context;
import ratpack.handling.Handler;
import ratpack.handling.Handlers;
import ratpack.service.DependsOn;

@Singleton
@DependsOn(ConfigurationLoader.class)
final class UiHandlerRouter implements UiHandler, NodeService {
    private final ConfigurationService configService;
    /**
     * Keyed by the whole optional configuration, so a changed configuration builds a new handler
     * and the size bound evicts older ones.
     */
    private final LoadingCache<Optional<UiConfig>, Handler> handlerCache;

    // Paths that are passed on to the next handler instead of the configuration-dependent one
    private final Set<String> internalPaths;

    @Inject
    UiHandlerRouter(NodeUiHandlerFactory nodeUiFactory, ConfigurationService configService, EdgeNodeAppContext appContext) {
        this.configService = configService;

        // the cache won't grow beyond three
        this.handlerCache = CacheBuilder.newBuilder()
            .maximumSize(3)
            .initialCapacity(3)
            .build(new CacheLoader<Optional<UiConfig>, Handler>() {
                @Override
                public Handler load(Optional<UiConfig> inputConfig) {
                    // Configuration with credentials gets a node UI, configuration without
                    // credentials falls through to later handlers, and no configuration at all
                    // answers 404.
                    return inputConfig
                        .map(uiConfig -> uiConfig.credentials
                            .map(nodeCredentials -> nodeUiFactory.create("Gradle Build Cache Node", nodeCredentials, NodeUiHandlerFactory.Mode.DISABLED))
                            // without credentials, just allow requests to fall through
                            .orElseGet(Handlers::next))
                        // without any configuration, respond with 404
                        .orElseGet(Handlers::notFound);
                }
            });

        // Computed once here, so the app path must already be known when this router is
        // constructed.
        this.internalPaths = toAppPaths(appContext.appPath(), List.of("internal-health"));
    }

    @Override
    public void handle(Context context) throws Exception {
        // Exact string match; for example, with app path "cache" only "cache/internal-health"
        // counts as internal.
        boolean isInternal = internalPaths.contains(context.getRequest().getPath());

        if (isInternal) {
            // Let the next handler deal with this
            context.next();
        } else {
            configService.uiConfig()
                .map(handlerCache::get)
                .then(handler -> handler.handle(context));
        }
    }

    /**
     * Joins the context path and each UI path with a slash when a context path is present;
     * otherwise the paths are used unchanged.
     */
    private static Set<String> toAppPaths(Optional<String> nodeContextPath, List<String> uiPaths) {
        return uiPaths.stream()
            .map(pathWithoutPrefix -> nodeContextPath.map(prefix -> prefix + "/" + pathWithoutPrefix).orElse(pathWithoutPrefix))
            .collect(Collectors.toSet());
    }
}
