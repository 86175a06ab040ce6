/*
 * Asks all candidate peers for the latest manifest of the requested prefixes and answers with the
 * newest match among their answers: the one matching the earliest prefix of the request (the
 * client lists its prefixes newest first), the first such answer on a tie. Without a successful
 * answer the lookup answers 404.
 */
package com.torronix.enterprise.edgenode;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.linecorp.armeria.client.ClientRequestContext;
import com.linecorp.armeria.client.Endpoint;
import com.linecorp.armeria.common.AggregatedHttpResponse;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;

import io.opentelemetry.api.trace.Tracer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

final class LatestManifestLookup {

    /**
     * Each peer names, in this header, the store key that its manifest matched. rank reads it to
     * order the answers.
     */
    static final String MATCHED_KEY_HEADER = "X-Matched-Image-Key";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PeerMulticallRequestFactory requestFactory;
    private final PeerAddressResolver peerAddressResolver;
    private final Tracer tracer;
    private final PeerHealthTracker healthTracker;

    LatestManifestLookup(PeerMulticallRequestFactory requestFactory, PeerAddressResolver peerAddressResolver, Tracer tracer, PeerHealthTracker healthTracker) {
        this.requestFactory = requestFactory;
        this.peerAddressResolver = peerAddressResolver;
        this.tracer = tracer;
        this.healthTracker = healthTracker;
    }

    HttpResponse lookup(List<Endpoint> candidates, ClientRequestContext ctx, HttpRequest req) {
        return HttpResponse.of(req.aggregate().thenCompose(request -> {
            // The body is read once for all peers. A body that does not parse gives no prefixes,
            // so every answer ranks last and the first successful answer in candidate order wins.
            var prefixes = prefixesOf(request.contentUtf8());
            var answers = candidates.stream().map(endpoint -> {
                var peer = peerAddressResolver.resolve(endpoint);
                var response = requestFactory.request(peer, request);
                Tracing.trace(tracer, "LatestManifestLookup.request", response.whenComplete(), span -> span.setAttribute("peer.address", peer.toString()));
                // A failure or a non-2xx status becomes null, so one bad peer never fails the
                // allOf below. Health is recorded for every peer; the headers are null when no
                // answer came.
                return response.aggregate().handle((answer, error) -> {
                    PeerMulticallRequestFactory.recordHealth(healthTracker, peer, answer == null ? null : answer.headers(), error);
                    return error == null && answer.status().isSuccess() ? answer : null;
                });
            }).toList();
            // The lookup waits for every peer, so the slowest peer sets its latency. With no
            // candidates, allOf completes at once and the answer is 404. join cannot block here,
            // because every future has already completed.
            return CompletableFuture.allOf(answers.toArray(CompletableFuture[]::new)).thenApply(ignored -> {
                var successful = new ArrayList<AggregatedHttpResponse>();
                answers.forEach(answer -> {
                    if (answer.join() != null) {
                        successful.add(answer.join());
                    }
                });
                // Example: the prefixes are ["img/v3/", "img/v2/"]. One peer matched "img/v2/a",
                // which ranks 1, and another matched "img/v3/b", which ranks 0, so the second
                // peer's answer is returned.
                return successful.stream()
                    .min(Comparator.comparingInt(answer -> rank(prefixes, answer.headers().get(MATCHED_KEY_HEADER))))
                    .map(AggregatedHttpResponse::toHttpResponse)
                    .orElseGet(() -> HttpResponse.of(HttpStatus.NOT_FOUND));
            });
        }));
    }

    /** The index of the first prefix the matched key starts with; unmatched keys rank last. */
    static int rank(List<String> prefixes, @Nullable String matchedKey) {
        // A null key skips the loop and ranks last, like a key that matches no prefix.
        for (int i = 0; matchedKey != null && i < prefixes.size(); i++) {
            if (matchedKey.startsWith(prefixes.get(i))) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    private static List<String> prefixesOf(String body) {
        try {
            var prefixes = new ArrayList<String>();
            // When "prefixes" is absent, path gives a missing node whose forEach adds nothing, so
            // the list stays empty. Elements that are not text are added as their asText form.
            MAPPER.readTree(body).path("prefixes").forEach((JsonNode prefix) -> prefixes.add(prefix.asText()));
            return prefixes;
        } catch (IOException e) {
            // Malformed JSON is treated as a request with no prefixes rather than failing the
            // lookup.
            return List.of();
        }
    }
}
