/*
 * Sealed result of resolving a key, with three records: ExactMatch and PrefixMatch under Found,
 * and Missing outside it. This lets callers switch exhaustively, and every variant exposes its key
 * through storeKey().
 */
package com.torronix.enterprise.edgenode;

/**
 * The result of resolving a store key or key prefix.
 */
public sealed interface StoreKeyLookupResult {

    /**
     * The key this result refers to.
     */
    public StoreKey storeKey();

    public static StoreKeyLookupResult ofKey(StoreKey storeKey) {
        return new ExactMatch(storeKey);
    }

    public static StoreKeyLookupResult ofPrefix(String prefix, StoreKey storeKey) {
        return new PrefixMatch(prefix, storeKey);
    }

    public static StoreKeyLookupResult missing(StoreKey storeKey) {
        return new Missing(storeKey);
    }

    public sealed interface Found extends StoreKeyLookupResult {}

    public record ExactMatch(StoreKey key) implements Found {
        @Override
        public StoreKey storeKey() {
            return key;
        }
    }

    /**
     * Keeps the requested prefix string next to the resolved key, which storeKey() returns.
     */
    public record PrefixMatch(String prefix, StoreKey key) implements Found {
        @Override
        public StoreKey storeKey() {
            return key;
        }
    }

    /**
     * For an unmatched prefix, this holds the key that was looked up.
     */
    public record Missing(StoreKey key) implements StoreKeyLookupResult {
        @Override
        public StoreKey storeKey() {
            return key;
        }
    }
}
