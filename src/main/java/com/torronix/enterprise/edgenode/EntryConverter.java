/*
 * Converts between the parent's catalog entries and the node's store keys. An entry whose key
 * breaks the store key rules gives a failed promise.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Singleton;
import com.torronix.edge.edge2controller.v1.Entry;

import ratpack.exec.Promise;

@Singleton
public class EntryConverter {

    public Promise<StoreKey> toStoreKey(Entry entry) {
        return Promise.sync(() -> StoreKey.tryParse(entry.getStoreKey())
            .orElseThrow(() -> new IllegalArgumentException("Invalid store key in the parent catalog: " + entry.getStoreKey()))
            .withTrusted(entry.getTrusted()));
    }

    /**
     * The catalog entry of a key; a store key carries no project, so it is the default project's.
     */
    public CatalogEntry toCatalogEntry(StoreKey key) {
        return CatalogEntry.of(key.asString(), "", key.isTrusted());
    }
}
