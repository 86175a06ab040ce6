/*
 * Callbacks for store entries being stored or added; both default to doing nothing, so
 * implementers override only what they need.
 */
package com.torronix.enterprise.edgenode;

public interface StoreEntryListener {

    default void onEntryStored(StoredEntry storeEntry, @Nullable String entryType) {
    }

    default void onEntryAdded(StoredEntry storeEntry) {
    }
}
