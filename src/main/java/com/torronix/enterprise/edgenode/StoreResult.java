/*
 * The outcome of storing a submission: stored, rejected (its content did not match its declared
 * length, or it is larger than the whole store) or blocked by a rule.
 */
package com.torronix.enterprise.edgenode;

public sealed interface StoreResult {

    record Stored(StoredEntry entry) implements StoreResult {
    }

    record Rejected(String reason) implements StoreResult {
    }

    record Blocked(CacheRefusal refusal) implements StoreResult {
    }
}
