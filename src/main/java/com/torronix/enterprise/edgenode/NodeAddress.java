/*
 * The host and port by which peers reach this node.
 */
package com.torronix.enterprise.edgenode;

import com.google.common.net.HostAndPort;

public record NodeAddress(String host, int port) {

    /**
     * "host:port", with an IPv6 host in brackets, such as "[::1]:5072".
     */
    public String asString() {
        return HostAndPort.fromParts(host, port).toString();
    }
}
