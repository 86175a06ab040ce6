/*
 * Handles what a store lookup found: a hit with its entry, a refusal of a blocked entry, or a
 * miss.
 */
package com.torronix.enterprise.edgenode;

import java.util.Optional;

import ratpack.exec.Promise;

@FunctionalInterface
public interface LookupHandler<T> {

    Promise<T> handle(Lookup lookup) throws Exception;

    record Lookup(@Nullable StoreEntry entry, Optional<CacheRefusal> refusal) {

        static Lookup hit(StoreEntry entry) {
            return new Lookup(entry, Optional.empty());
        }

        static Lookup refused(CacheRefusal refusal) {
            return new Lookup(null, Optional.of(refusal));
        }

        static Lookup miss() {
            return new Lookup(null, Optional.empty());
        }

        public boolean isHit() {
            return entry != null;
        }
    }
}
