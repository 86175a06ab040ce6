/*
 * Resolves the key of a request, a prefix to a stored key, before the lookup.
 */
package com.torronix.enterprise.edgenode;

import ratpack.exec.Promise;

public interface UniversalCacheKeyMatchingService {

    Promise<StoreKeyLookupResult> resolveKey(StoreKey storeKey);
}
