/*
 * The index of the entries of the local store.
 */
package com.torronix.enterprise.edgenode;

import java.util.Set;

import ratpack.exec.Promise;

public interface Catalog<T extends StoreEntry> {

    /**
     * The project reference ids that entries of the catalog carry.
     */
    Promise<Set<Integer>> getProjectReferenceIds();
}
