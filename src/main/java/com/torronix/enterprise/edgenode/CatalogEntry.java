/*
 * An entry of the parent's catalog: its store key text, the public id of its project (empty for
 * the default project) and whether it is trusted. Its key is the store key with its trust.
 */
package com.torronix.enterprise.edgenode;

public record CatalogEntry(String storeKey, String publicProjectId, boolean trusted) {

    public static CatalogEntry of(String storeKey, String publicProjectId, boolean trusted) {
        return new CatalogEntry(storeKey, publicProjectId, trusted);
    }

    public StoreKey key() {
        return StoreKey.parse(storeKey).withTrusted(trusted);
    }
}
