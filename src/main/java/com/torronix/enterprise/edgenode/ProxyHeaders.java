/*
 * Headers that proxies in front of the node set.
 */
package com.torronix.enterprise.edgenode;

final class ProxyHeaders {

    /**
     * The client's address, first in the list that each proxy appends to.
     */
    static final String CLIENT_ADDRESS = "X-Forwarded-For";

    private ProxyHeaders() {
    }
}
