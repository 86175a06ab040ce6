/*
 * Looks a store key up somewhere other than the local store, such as the peers or the parent.
 */
package com.torronix.enterprise.edgenode;

import ratpack.exec.Promise;

public interface StoreLookup {

    Promise<LookupResult> lookup(StoreKey storeKey);
}
