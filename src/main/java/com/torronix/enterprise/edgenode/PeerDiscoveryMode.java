/*
 * How the node finds its peers: from the parent's answers, or by resolving a DNS name.
 */
package com.torronix.enterprise.edgenode;

public enum PeerDiscoveryMode {
    DEVELOCITY,
    DNS
}
