/*
 * Told of each outcome of the cache API.
 */
package com.torronix.enterprise.edgenode;

public interface CacheEventListener {

    void onHit(StoreKey key, long size, String remoteAddress, CacheType cacheType, @Nullable String entryType);

    /**
     * Takes a non-null entry type label, where onHit takes a nullable entry type.
     */
    void onMiss(StoreKey key, String remoteAddress, CacheType cacheType, String entryTypeLabel);

    void onServeRefused(StoreKey key, String remoteAddress);

    void onStored(StoreKey key, long size, String remoteAddress, boolean replicated);

    void onStoreRejected(StoreKey key, String remoteAddress);

    /**
     * A false withinEffectiveMaximum means the size also exceeds what the store can hold at all,
     * as CacheEventLog reports.
     */
    void onEntryTooLarge(StoreKey key, String remoteAddress, long size, boolean withinEffectiveMaximum);
}
