/*
 * Runs each peer request inside a tracing span and exits early with 404 in three cases: no
 * candidates, all candidates unhealthy, or no concurrency permit. The first and third early exits,
 * and the unhealthy case, record an outcome on the current Ratpack execution when one exists.
 * Otherwise a lookup strategy is chosen by path and run over the healthy endpoints. The response
 * is instrumented so the status is recorded on the span, the span ends when the response
 * completes, and the completion future is handed to the permit.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.client.ClientRequestContext;
import com.linecorp.armeria.client.DecoratingHttpClientFunction;
import com.linecorp.armeria.client.Endpoint;
import com.linecorp.armeria.client.HttpClient;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;

import java.util.List;
import java.util.function.Consumer;

import ratpack.exec.Execution;

/**
 * Decorator that forwards requests to the healthy peers of the request's endpoint group,
 * choosing a lookup strategy by request path. Responds with 404 when no peer can be asked.
 */
public class PeerMulticallDecorator implements DecoratingHttpClientFunction {

    /**
     * These are span attribute keys for the status and for the lookup path taken.
     */
    private static final String statusCodeAttribute = "http.response.status_code";
    private static final String lookupStrategyAttribute = "peer.lookup.strategy";

    private final PeerAddressResolver peerAddressResolver;
    private final FastestPeerLookup fastestPeerStrategy;
    private final LatestManifestLookup latestManifestStrategy;
    private final Tracer tracer;
    private final PeerConcurrencyLimiter concurrencyLimiter;
    private final PeerHealthTracker healthTracker;

    public PeerMulticallDecorator(
            PeerAddressResolver peerAddressResolver,
        PeerMulticallRequestFactory peerMulticallRequestFactory,
            Tracer tracer,
            PeerConcurrencyLimiter peerConcurrencyLimiter, PeerHealthTracker peerHealthTracker) {
        this.peerAddressResolver = peerAddressResolver;
        // Both strategies share the same request factory, resolver, tracer and health tracker, and
        // are built once for each decorator.
        this.fastestPeerStrategy = new FastestPeerLookup(peerMulticallRequestFactory, peerAddressResolver, tracer, peerHealthTracker);
        this.latestManifestStrategy = new LatestManifestLookup(peerMulticallRequestFactory, peerAddressResolver, tracer, peerHealthTracker);
        this.tracer = tracer;
        this.concurrencyLimiter = peerConcurrencyLimiter;
        this.healthTracker = peerHealthTracker;
    }

    @Override
    public HttpResponse execute(HttpClient delegate, ClientRequestContext ctx, HttpRequest req) {
        // Every path ends the span through endSpan: early exits end it at once, and the lookup
        // path ends it when the response completes.
        return Tracing.trace(tracer, "EdgePeerMulticallDecorator.execute", (span, endSpan) -> {
            var candidateEndpoints = candidateEndpoints(ctx);
            if (candidateEndpoints.isEmpty()) {
                // Outside a Ratpack execution no outcome is recorded, but the 404 is still
                // returned.
                Execution.currentOpt().ifPresent(execution -> execution.add(PeerLookupOutcome.class, PeerLookupOutcome.NO_PEERS));
                return respondNotFound(span, endSpan);
            }

            // Health is checked on each endpoint's resolved address. For example, three candidates
            // with one unhealthy leave two.
            var candidateEndpointsNotOnCooldown = candidateEndpoints.stream()
                    .filter(endpoint -> !healthTracker.isUnhealthy(peerAddressResolver.resolve(endpoint))).toList();
            if (candidateEndpointsNotOnCooldown.isEmpty()) {
                span.setAttribute(lookupStrategyAttribute, "all-peers-unhealthy");
                Execution.currentOpt().ifPresent(execution -> execution.add(PeerLookupOutcome.class, PeerLookupOutcome.ALL_PEERS_UNHEALTHY));
                return respondNotFound(span, endSpan);
            }

            // A null permit means the limit is reached, so the peers are not contacted.
            var permitOrNull = concurrencyLimiter.tryAcquire();
            if (permitOrNull == null) {
                Execution.currentOpt().ifPresent(execution -> execution.add(PeerLookupOutcome.class, PeerLookupOutcome.THROTTLED));
                span.setAttribute(lookupStrategyAttribute, "throttled");
                return respondNotFound(span, endSpan);
            }

            //noinspection resource
            try (var permit = permitOrNull) {
                final HttpResponse response;
                // The request path alone decides between the fastest-peer strategy and the
                // latest-manifest strategy.
                if (PathClassifier.prefersFastestPeer(ctx.path())) {
                    span.setAttribute(lookupStrategyAttribute, "fastest-peer");
                    response = fastestPeerStrategy.lookup(candidateEndpointsNotOnCooldown, ctx, req);
                } else {
                    span.setAttribute(lookupStrategyAttribute, "latest-matching-manifest");
                    response = latestManifestStrategy.lookup(candidateEndpointsNotOnCooldown, ctx, req);
                }

                // Records the status code when headers arrive, without changing the response.
                var instrumentedResponse = response.peekHeaders(headers ->
                    span.setAttribute(statusCodeAttribute, headers.status().code()));

                var instrumentedFuture = instrumentedResponse.whenComplete();

                permit.assignCompletion(instrumentedFuture);

                // The span ends with the completion error, or with null on success; the returned
                // null is discarded.
                instrumentedFuture.handle((ignored, error) -> {
                    endSpan.accept(error);
                    return null;
                });

                return instrumentedResponse;
            }
        });
    }

    /**
     * Shared by all early exits: records 404 and ends the span without an error.
     */
    private static HttpResponse respondNotFound(Span span, Consumer<Throwable> endSpan) {
        span.setAttribute(statusCodeAttribute, HttpStatus.NOT_FOUND.code());
        endSpan.accept(null);
        return HttpResponse.of(HttpStatus.NOT_FOUND);
    }

    /**
     * Reads the endpoint group attached to this request context at call time.
     */
    private static List<Endpoint> candidateEndpoints(ClientRequestContext ctx) {
        return ctx.endpointGroup().endpoints();
    }
}
