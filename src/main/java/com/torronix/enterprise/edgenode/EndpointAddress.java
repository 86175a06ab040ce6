/*
 * An HTTP endpoint given by its base URI, such as the parent's address or the node's own server
 * address.
 */
package com.torronix.enterprise.edgenode;

import java.net.URI;

public record EndpointAddress(URI uri) {

    public static EndpointAddress of(String uri) {
        return new EndpointAddress(URI.create(uri));
    }
}
