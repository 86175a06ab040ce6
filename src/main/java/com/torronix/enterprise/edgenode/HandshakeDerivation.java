/*
 * Derives the channel part of the v2 handshake from the node's version config and the client
 * header. This node serves the cache API over HTTP alone and offers no websocket channel, to any
 * client, so the handshake names no websocket URL and no heartbeat timeout.
 */
package com.torronix.enterprise.edgenode;

final class HandshakeDerivation {

    record Derived(@MaybeNull String websocketUrl, @MaybeNull Integer heartbeatTimeoutSeconds) {
    }

    private HandshakeDerivation() {
    }

    static Derived derive(VersionConfig config, ClientHeader client) {
        return new Derived(null, null);
    }
}
