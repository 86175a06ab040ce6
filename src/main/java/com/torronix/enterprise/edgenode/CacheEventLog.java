/*
 * The node's cache event listener: one log line per event.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CacheEventLog implements CacheEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(CacheEventLog.class);

    @Override
    public void onHit(StoreKey key, long size, String remoteAddress, CacheType cacheType, @Nullable String entryType) {
        // cacheType is left out of the line, and a null entryType prints as "null".
        LOG.debug("Hit {} ({} bytes, type {}) for {}", key, size, entryType, remoteAddress);
    }

    @Override
    public void onMiss(StoreKey key, String remoteAddress, CacheType cacheType, String entryTypeLabel) {
        LOG.debug("Miss {} (type {}) for {}", key, entryTypeLabel, remoteAddress);
    }

    @Override
    public void onServeRefused(StoreKey key, String remoteAddress) {
        // Refusals and rejections log at INFO, above the DEBUG of hits, misses and stores, so they
        // stay visible when routine traffic is hidden.
        LOG.info("Refused to serve {} to {}", key, remoteAddress);
    }

    @Override
    public void onStored(StoreKey key, long size, String remoteAddress, boolean replicated) {
        // The replicated flag is not logged, so a replicated store reads the same as one sent by a
        // client.
        LOG.debug("Stored {} ({} bytes) from {}", key, size, remoteAddress);
    }

    @Override
    public void onStoreRejected(StoreKey key, String remoteAddress) {
        LOG.info("Rejected the store of {} from {}", key, remoteAddress);
    }

    @Override
    public void onEntryTooLarge(StoreKey key, String remoteAddress, long size, boolean withinEffectiveMaximum) {
        // The suffix is empty while the store could still hold the entry, so the line ends at
        // "maximum entry size". Otherwise it adds " and more than the store can hold".
        LOG.info("Refused {} from {}: {} bytes is over the maximum entry size{}", key, remoteAddress, size,
            withinEffectiveMaximum ? "" : " and more than the store can hold");
    }
}
