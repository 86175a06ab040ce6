/*
 * How a lookup among the peers ended when no peer was asked; recorded on the Ratpack execution.
 */
package com.torronix.enterprise.edgenode;

public enum PeerLookupOutcome {
    NO_PEERS,
    ALL_PEERS_UNHEALTHY,
    THROTTLED
}
