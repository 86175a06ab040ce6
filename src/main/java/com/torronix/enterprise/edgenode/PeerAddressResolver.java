/*
 * Maps a peer endpoint to the base URI the node asks it at: its IP address when DNS resolved one
 * (so the request reaches that peer, not whichever one the name resolves to next), else its host,
 * with the peering port when the endpoint has none.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.linecorp.armeria.client.Endpoint;

import java.net.URI;

@Singleton
public class PeerAddressResolver {

    private final String scheme;
    private final int peeringPort;

    @Inject
    public PeerAddressResolver(EdgeNodeAppContext config) {
        this(config.scheme(), config.peeringPort());
    }

    PeerAddressResolver(String scheme, int peeringPort) {
        this.scheme = scheme;
        this.peeringPort = peeringPort;
    }

    public URI resolve(Endpoint endpoint) {
        var withPort = endpoint.withDefaultPort(peeringPort);
        var host = withPort.ipAddr() != null ? Endpoint.of(withPort.ipAddr(), withPort.port()) : withPort;
        return URI.create(scheme + "://" + host.authority());
    }
}
