/*
 * The kind of cache an event concerns.
 */
package com.torronix.enterprise.edgenode;

public enum CacheType {
    UNIVERSAL_CACHE
}
