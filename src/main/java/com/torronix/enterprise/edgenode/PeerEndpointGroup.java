/*
 * The peer endpoint group without the node itself: the endpoints of the given group as they are
 * now, less the one at the node's own address. Without an own address, all endpoints are kept.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.client.ClientRequestContext;
import com.linecorp.armeria.client.Endpoint;
import com.linecorp.armeria.client.endpoint.EndpointGroup;
import com.linecorp.armeria.client.endpoint.EndpointSelectionStrategy;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;

final class PeerEndpointGroup implements EndpointGroup {

    private final EndpointGroup delegate;
    @Nullable
    private final String ownAddress;
    private final boolean ownAddressUnknown;

    /**
     * When ownAddressUnknown is true, every endpoint is kept and no comparison is made. With a
     * null ownAddress, isOwn never matches either.
     */
    PeerEndpointGroup(EndpointGroup delegate, @Nullable String ownAddress, boolean ownAddressUnknown) {
        this.delegate = delegate;
        this.ownAddress = ownAddress;
        this.ownAddressUnknown = ownAddressUnknown;
    }

    @Override
    public List<Endpoint> endpoints() {
        // The filter runs on every call, so changes in the delegate show at once.
        return delegate.endpoints().stream().filter(endpoint -> ownAddressUnknown || !isOwn(endpoint)).toList();
    }

    private boolean isOwn(Endpoint endpoint) {
        return endpoint.authority().equalsIgnoreCase(ownAddress)
            || (endpoint.ipAddr() != null && endpoint.hasPort() && Endpoint.of(endpoint.ipAddr(), endpoint.port()).authority().equalsIgnoreCase(ownAddress));
    }

    @Override
    public EndpointSelectionStrategy selectionStrategy() {
        return delegate.selectionStrategy();
    }

    @Nullable
    @Override
    public Endpoint selectNow(ClientRequestContext ctx) {
        var endpoints = endpoints();
        // Picks uniformly at random among the filtered endpoints, not through the delegate's
        // strategy; none left gives null.
        return endpoints.isEmpty() ? null : endpoints.get(ThreadLocalRandom.current().nextInt(endpoints.size()));
    }

    @Override
    public CompletableFuture<Endpoint> select(ClientRequestContext ctx, ScheduledExecutorService executor, long timeoutMillis) {
        // Completes at once with selectNow's result, possibly null, so the executor and timeout
        // play no part.
        return CompletableFuture.completedFuture(selectNow(ctx));
    }

    @Override
    public long selectionTimeoutMillis() {
        return 0;
    }

    @Override
    public CompletableFuture<List<Endpoint>> whenReady() {
        // Does not wait for the delegate's first resolution and may complete with an empty list.
        return CompletableFuture.completedFuture(endpoints());
    }

    @Override
    public CompletableFuture<?> closeAsync() {
        return delegate.closeAsync();
    }

    @Override
    public void close() {
        delegate.close();
    }
}
