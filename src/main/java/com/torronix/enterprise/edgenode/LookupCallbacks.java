/*
 * Adapts lookup callbacks for the store: a callback that throws fails the lookup's promise
 * instead of the thread that runs it.
 */
package com.torronix.enterprise.edgenode;

import ratpack.exec.Promise;

public final class LookupCallbacks {

    private LookupCallbacks() {
    }

    public static <T> LookupHandler<T> wrap(LookupHandler<T> handler) {
        return lookup -> Promise.flatten(() -> handler.handle(lookup));
    }
}
