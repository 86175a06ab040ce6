/*
 * An Armeria annotated service of the cache API; EdgeProxyHttpService fronts every bound one on
 * the API port.
 */
package com.torronix.enterprise.edgenode;

public interface CacheHttpService {
}
