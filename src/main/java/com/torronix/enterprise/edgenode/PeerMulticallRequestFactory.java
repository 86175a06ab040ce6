/*
 * Sends one lookup request to one peer: the aggregated request, addressed to the peer's base URI,
 * on the peer client given (which has no base URI of its own).
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.common.AggregatedHttpRequest;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.torronix.edge.node.app.EdgeNodePeeringConfig;

import java.net.URI;

final class PeerMulticallRequestFactory {

    private final WebClient webClient;

    // The peering settings shape the peer client (proxy) and the endpoint group (DNS name), not
    // the requests themselves.
    PeerMulticallRequestFactory(WebClient webClient, EdgeNodePeeringConfig peeringConfig) {
        this.webClient = webClient;
    }

    HttpResponse request(URI peer, AggregatedHttpRequest request) {
        var headers = request.headers().toBuilder().scheme(peer.getScheme()).authority(peer.getRawAuthority()).build();
        return webClient.execute(HttpRequest.of(headers, request.content()));
    }

    /** Marks a peer failed when it gave no answer or a server error, and healthy otherwise. */
    static void recordHealth(PeerHealthTracker healthTracker, URI peer, @Nullable com.linecorp.armeria.common.ResponseHeaders headers, @Nullable Throwable error) {
        if (error != null || headers.status().isServerError()) {
            healthTracker.recordFailure(peer);
        } else {
            healthTracker.recordSuccess(peer);
        }
    }
}
