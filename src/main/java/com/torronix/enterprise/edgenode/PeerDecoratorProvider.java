/*
 * Creates a fresh PeerMulticallDecorator for each web client it is given. The peering config is
 * read once at construction, while the resolver, tracer, concurrency limiter and health tracker
 * are shared by every decorator it builds.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.edge.node.app.EdgeNodeConfig;
import com.torronix.edge.node.app.EdgeNodePeeringConfig;
import com.linecorp.armeria.client.DecoratingHttpClientFunction;
import com.linecorp.armeria.client.WebClient;

import io.opentelemetry.api.trace.Tracer;

@Singleton
public class PeerDecoratorProvider {

    private final PeerAddressResolver peerAddressResolver;
    private final EdgeNodePeeringConfig peerConfig;
    private final Tracer tracer;
    private final PeerConcurrencyLimiter concurrencyLimiter;
    private final PeerHealthTracker healthTracker;

    @Inject
    public PeerDecoratorProvider(
            PeerAddressResolver peerAddressResolver,
            EdgeNodeConfig edgeNodeConfig,
            Tracer tracer,
            PeerConcurrencyLimiter peerConcurrencyLimiter,
            PeerHealthTracker peerHealthTracker
    ) {
        this.peerAddressResolver = peerAddressResolver;
        this.peerConfig = edgeNodeConfig.peering();
        this.tracer = tracer;
        this.concurrencyLimiter = peerConcurrencyLimiter;
        this.healthTracker = peerHealthTracker;
    }

    /**
     * Each call wraps the given client in a new PeerMulticallRequestFactory, so decorators share
     * no request factory.
     */
    public DecoratingHttpClientFunction createDecorator(WebClient webClient) {
        return new PeerMulticallDecorator(
                peerAddressResolver,
                new PeerMulticallRequestFactory(webClient, peerConfig),
                tracer,
                concurrencyLimiter,
                healthTracker
        );
    }
}
