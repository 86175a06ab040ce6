/*
 * Asks all candidate peers at once and streams the first successful answer; the other answers are
 * aborted. Without a successful answer the lookup answers 404.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.client.ClientRequestContext;
import com.linecorp.armeria.client.Endpoint;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;

import io.opentelemetry.api.trace.Tracer;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

final class FastestPeerLookup {

    private final PeerMulticallRequestFactory requestFactory;
    private final PeerAddressResolver peerAddressResolver;
    private final Tracer tracer;
    private final PeerHealthTracker healthTracker;

    FastestPeerLookup(PeerMulticallRequestFactory requestFactory, PeerAddressResolver peerAddressResolver, Tracer tracer, PeerHealthTracker healthTracker) {
        this.requestFactory = requestFactory;
        this.peerAddressResolver = peerAddressResolver;
        this.tracer = tracer;
        this.healthTracker = healthTracker;
    }

    HttpResponse lookup(List<Endpoint> candidates, ClientRequestContext ctx, HttpRequest req) {
        // The request body is aggregated first, so the same full request can be sent to each
        // candidate.
        return HttpResponse.of(req.aggregate().thenCompose(request -> {
            var result = new CompletableFuture<HttpResponse>();
            // Counts down once per peer as its headers or error arrive; the last peer to finish
            // completes the result with 404.
            var remaining = new AtomicInteger(candidates.size());
            var winner = new AtomicReference<HttpResponse>();
            var responses = candidates.stream().map(endpoint -> {
                var peer = peerAddressResolver.resolve(endpoint);
                var response = requestFactory.request(peer, request);
                Tracing.trace(tracer, "FastestPeerLookup.request", response.whenComplete(), span -> span.setAttribute("peer.address", peer.toString()));
                // Splitting the response separates the headers from the body, so the body can be
                // streamed to the caller or aborted after the headers are judged.
                var split = response.split();
                split.headers().handle((headers, error) -> {
                    PeerMulticallRequestFactory.recordHealth(healthTracker, peer, headers, error);
                    // compareAndSet lets only the first successful peer become the winner; later
                    // successes and all failures have their bodies aborted.
                    if (error == null && headers.status().isSuccess() && winner.compareAndSet(null, response)) {
                        result.complete(HttpResponse.of(headers, split.body()));
                    } else {
                        split.body().abort();
                    }
                    if (remaining.decrementAndGet() == 0) {
                        // If a winner already completed the result, this second completion has no
                        // effect; the 404 stands only when no peer succeeded.
                        result.complete(HttpResponse.of(HttpStatus.NOT_FOUND));
                    }
                    return null;
                });
                return response;
            }).toList();
            // Once an answer won, the slower ones are no longer needed.
            result.thenRun(() -> responses.stream().filter(response -> response != winner.get()).forEach(HttpResponse::abort));
            return result;
        }));
    }
}
