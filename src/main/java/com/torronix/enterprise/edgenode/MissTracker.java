/*
 * Tells misses on entries that the store evicted recently apart from other misses. A request's
 * Sink wraps the store's loader: the keys that it is asked for are the request's local misses.
 */
package com.torronix.enterprise.edgenode;

import java.util.List;

public interface MissTracker {

    /**
     * Whether one of the keys or prefixes was evicted recently.
     */
    boolean wasRecentlyEvicted(List<StoreKey> keys);

    /**
     * Counts one miss of a request on the first of the keys that was evicted recently.
     */
    void recordEvictedMiss(List<StoreKey> keys);

    /**
     * The keys were found: they are no longer counted as evicted.
     */
    void recordEvictedHit(List<StoreKey> keys);

    Sink openSink(StoreLookup source);

    /**
     * The loader of one request.
     */
    interface Sink extends StoreLookup {

        /**
         * The request was served the entry of the key.
         */
        void record(StoreKey key);

        /**
         * The request ended in a miss.
         */
        void finish();
    }
}
