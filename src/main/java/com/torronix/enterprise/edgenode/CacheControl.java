/*
 * The maximum entry sizes of the cache API: the configured one, which the API enforces and
 * advertises, and the effective one, the largest entry the store can hold at all (the maximum
 * cache size).
 */
package com.torronix.enterprise.edgenode;

import com.torronix.enterprise.java.storage.StorageSize;

import java.util.Optional;

public record CacheControl(Optional<StorageSize> configuredMaxEntrySize, Optional<StorageSize> maxEntrySize) {

    static CacheControl of(CacheControlConfig config, Optional<StorageSize> maxCacheSize) {
        return new CacheControl(config.maxEntrySize().map(StorageSize::parse), maxCacheSize);
    }
}
