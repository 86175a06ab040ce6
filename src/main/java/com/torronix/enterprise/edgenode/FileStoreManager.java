/*
 * Management of the files of the local store.
 */
package com.torronix.enterprise.edgenode;

import ratpack.exec.Promise;
import ratpack.exec.Result;

public interface FileStoreManager {

    /**
     * Removes the entry of the key from the local store; the result tells whether the removal
     * succeeded, its value whether there was an entry.
     */
    Promise<Result<Boolean>> purge(StoreKey key);
}
