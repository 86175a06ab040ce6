/*
 * What the node knows of the parent's catalog, for loading entries from the parent.
 */
package com.torronix.enterprise.edgenode;

public interface CatalogSource {

    /**
     * Whether the parent may hold the key: false only when the node holds a synced copy of the
     * parent's catalog and the key is not in it.
     */
    boolean mightContain(StoreKey key);
}
