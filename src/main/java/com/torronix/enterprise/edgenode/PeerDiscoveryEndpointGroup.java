/*
 * Holds the current peer endpoints as one immutable list in an atomic reference, and replaces it
 * wholesale on each PeersDiscoveredEvent. As an EndpointGroup it answers at once from that
 * snapshot, with no waiting and no readiness delay. Unparseable addresses are logged and dropped,
 * and changes between snapshots are logged as new and lost peers.
 */
package com.torronix.enterprise.edgenode;

import com.google.common.collect.ImmutableList;
import com.google.inject.Singleton;
import com.linecorp.armeria.client.ClientRequestContext;
import com.linecorp.armeria.client.Endpoint;
import com.linecorp.armeria.client.endpoint.EndpointGroup;
import com.linecorp.armeria.client.endpoint.EndpointSelectionStrategy;
import com.linecorp.armeria.common.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Operation;

/**
 * Updates and holds the list of peer endpoints that the Edge Node should use to communicate with.
 */
@Singleton
public class PeerDiscoveryEndpointGroup implements PeersDiscoveredEvent.Listener, EndpointGroup {

    private static final Logger logger = LoggerFactory.getLogger(PeerDiscoveryEndpointGroup.class);

    /**
     * Starts empty until the first discovery event; readers always get a whole list, never a
     * partly built one.
     */
    private final AtomicReference<List<Endpoint>> endpointsRef = new AtomicReference<>(ImmutableList.of());
    private final AtomicInteger nextIndex = new AtomicInteger();

    @Override
    public List<Endpoint> endpoints() {
        return endpointsRef.get();
    }

    @Override
    public EndpointSelectionStrategy selectionStrategy() {
        return EndpointSelectionStrategy.roundRobin();
    }

    @Nullable
    @Override
    public Endpoint selectNow(ClientRequestContext ctx) {
        // Reads the snapshot once, so the size check and the index use the same list even if an
        // update lands in between.
        var endpoints = endpoints();
        if (endpoints.isEmpty()) {
            return null;
        }

        // Round robin: each selection takes the next index, wrapped into [0, size).
        return endpoints.get(Math.floorMod(nextIndex.getAndIncrement(), endpoints.size()));
    }

    @Override
    public long selectionTimeoutMillis() {
        // Zero: selection never waits for endpoints to appear.
        return 0;
    }

    @Override
    public CompletableFuture<List<Endpoint>> whenReady() {
        // Completes at once, with an empty list if no peers have been discovered yet.
        return CompletableFuture.completedFuture(endpoints());
    }

    @Override
    public CompletableFuture<Endpoint> select(ClientRequestContext ctx, ScheduledExecutorService executor, long timeoutMillis) {
        // Completes with null when there are no endpoints.
        return CompletableFuture.completedFuture(selectNow(ctx));
    }

    @Override
    public CompletableFuture<?> closeAsync() {
        // The group owns no resources, so closing does nothing.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close() {
        // no-op
    }

    @Override
    public Operation onPeersDiscovered(PeersDiscoveredEvent event) {
        return Operation.of(() -> {
            // Parses each address, drops failures, and removes duplicates while keeping first-seen
            // order.
            var discoveredEndpoints = event.peerAddresses
                .stream()
                .map(PeerDiscoveryEndpointGroup::parseEndpoint)
                .flatMap(Optional::stream)
                .distinct()
                .toList();

            // Swaps in the new list atomically and keeps the old one for the diff below.
            var previousEndpoints = endpointsRef.getAndUpdate(current -> discoveredEndpoints);
            var newPeers = difference(discoveredEndpoints, previousEndpoints);
            var lostPeers = difference(previousEndpoints, discoveredEndpoints);

            // Logs only on change. For example, previous [a, b] and discovered [b, c] log new [c]
            // and lost [a].
            if (!newPeers.isEmpty() || !lostPeers.isEmpty()) {
                logger.info("Newly discovered peers [{}] and no longer available peers [{}].", newPeers, lostPeers);
            }
        });
    }

    private static Optional<Endpoint> parseEndpoint(String peerAddress) {
        try {
            return Optional.of(toEndpoint(new URI(peerAddress)));
        } catch (URISyntaxException e) {
            logger.warn("Failed to convert peer address {} to endpoint", peerAddress, e);
            return Optional.empty();
        }
    }

    private static Endpoint toEndpoint(URI peerAddress) {
        // URI returns -1 when the address has no port; in that case the endpoint is created
        // without one.
        if (peerAddress.getPort() != -1) {
            return Endpoint.of(peerAddress.getHost(), peerAddress.getPort());
        }

        return Endpoint.of(peerAddress.getHost());
    }

    /**
     * Returns the items of first that are missing from second, in first's order, using a linear
     * contains check per item.
     */
    private static List<Endpoint> difference(List<Endpoint> first, List<Endpoint> second) {
        return first.stream()
            .filter(endpoint -> !second.contains(endpoint))
            .toList();
    }
}
