/*
 * The addresses of the node's peers, as the parent's latest answer lists them.
 */
package com.torronix.enterprise.edgenode;

import java.util.List;

import ratpack.exec.Operation;

public final class PeersDiscoveredEvent {

    public final List<String> peerAddresses;

    public PeersDiscoveredEvent(List<String> peerAddresses) {
        this.peerAddresses = List.copyOf(peerAddresses);
    }

    public interface Listener {
        Operation onPeersDiscovered(PeersDiscoveredEvent event);
    }
}
