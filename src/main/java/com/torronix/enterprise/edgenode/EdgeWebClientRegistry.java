/*
 * Builds every fixed WebClient once, when the registry is constructed, and returns those same
 * instances on each call. Internal and external clients come in a replayable and a streaming
 * variant, picked by TransferMode. Clients for other URIs are created lazily and cached per URI
 * and metrics prefix. The labels become metrics name suffixes, for example "armeria.client.int".
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.client.retry.Backoff;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class EdgeWebClientRegistry {

    private static final String INTERNAL_LABEL = "int";
    private static final String EXTERNAL_LABEL = "ext";
    private static final String PEER_LABEL = "peer";

    /**
     * computeIfAbsent keeps one client per distinct URI and prefix pair, even with concurrent
     * callers; entries are never removed here.
     */
    private final Map<WebClientKey, WebClient> clientsByKey = new ConcurrentHashMap<>();
    private final WebClient internalReplayableClient;
    private final WebClient externalReplayableClient;
    private final WebClient internalStreamingClient;
    private final WebClient externalStreamingClient;
    private final WebClient peerClient;
    private final WebClient peerStreamingClient;
    private final EdgeNodeClientFactory clientFactory;

    @Inject
    public EdgeWebClientRegistry(
        EdgeNodeClientFactory clientFactory,
        EdgeNodeAppContext edgeNodeAppContext
    ) {
        this.clientFactory = clientFactory;
        // Internal clients are bound to the internal endpoint URI, while external clients have no
        // base URI and need absolute URLs.
        this.internalReplayableClient =
            clientFactory.newWebClient(edgeNodeAppContext.internalEndpoint().uri(), INTERNAL_LABEL, TransferMode.REPLAYABLE);
        this.externalReplayableClient = clientFactory.newPlainWebClient(EXTERNAL_LABEL, TransferMode.REPLAYABLE);
        this.internalStreamingClient =
            clientFactory.newWebClient(edgeNodeAppContext.internalEndpoint().uri(), INTERNAL_LABEL, TransferMode.STREAMING);
        this.externalStreamingClient = clientFactory.newPlainWebClient(EXTERNAL_LABEL, TransferMode.STREAMING);
        // peerStreamingClient is a separate instance from the streaming client inside peerClient's
        // decorator, though both use the peer factory.
        this.peerClient = clientFactory.newPeerWebClient(PEER_LABEL);
        this.peerStreamingClient = clientFactory.newStreamingWebClient(PEER_LABEL);
    }

    public WebClient internalClient() {
        return internalClientForMode(TransferMode.REPLAYABLE);
    }

    public WebClient internalClientForMode(TransferMode transferMode) {
        return switch (transferMode) {
            case REPLAYABLE -> internalReplayableClient;
            case STREAMING -> internalStreamingClient;
        };
    }

    /**
     * Always replayable. A second call with an equal URI and prefix returns the cached client.
     */
    public WebClient clientFor(URI uri, String metricsPrefix) {
        return clientsByKey.computeIfAbsent(
            WebClientKey.of(uri, metricsPrefix),
            key -> clientFactory.newWebClient(key.uri, key.metricsPrefix, TransferMode.REPLAYABLE)
        );
    }

    public WebClient externalClient() {
        return externalClientForMode(TransferMode.REPLAYABLE);
    }

    public WebClient externalClientForMode(TransferMode transferMode) {
        return switch (transferMode) {
            case REPLAYABLE -> externalReplayableClient;
            case STREAMING -> externalStreamingClient;
        };
    }

    public Backoff retryBackoff() {
        return clientFactory.retryBackoff();
    }

    public WebClient peerReplayableClient() {
        return peerClient;
    }

    public WebClient peerStreamingClient() {
        return peerStreamingClient;
    }

    /**
     * Record equality on uri and metricsPrefix makes this a usable map key.
     */
    record WebClientKey(URI uri, String metricsPrefix) {

        static WebClientKey of(URI uri, String metricsPrefix) {
            return new WebClientKey(uri, metricsPrefix);
        }
    }
}
