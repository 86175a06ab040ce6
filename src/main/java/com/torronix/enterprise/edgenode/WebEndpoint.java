/*
 * An Armeria annotated service of the API port beside the cache API, such as the JFR recording
 * endpoint; EdgeProxyHttpService fronts every bound one.
 */
package com.torronix.enterprise.edgenode;

public interface WebEndpoint {
}
