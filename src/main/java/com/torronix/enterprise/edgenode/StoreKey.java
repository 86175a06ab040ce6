/*
 * The key of a store entry, or a key prefix (see StoreKeys for the text rules), with the trust it
 * is stored under: a trusted and an untrusted key of the same text are different keys. parse
 * keeps any text and isValid tells whether it follows the rules; tryParse gives only valid keys.
 * Parsed keys are untrusted.
 */
package com.torronix.enterprise.edgenode;

import java.util.Optional;

public final class StoreKey {

    private final String text;
    private final boolean trusted;

    private StoreKey(String text, boolean trusted) {
        this.text = text;
        this.trusted = trusted;
    }

    public static StoreKey parse(String text) {
        return new StoreKey(text, false);
    }

    public static Optional<StoreKey> tryParse(String text) {
        StoreKey key = parse(text);
        return key.isValid() ? Optional.of(key) : Optional.empty();
    }

    public boolean isValid() {
        return StoreKeys.isValid(text);
    }

    public boolean isTrusted() {
        return trusted;
    }

    public StoreKey withTrusted(boolean trusted) {
        return trusted == this.trusted ? this : new StoreKey(text, trusted);
    }

    public StoreKey asTrusted() {
        return withTrusted(true);
    }

    /**
     * The key text, without the trust.
     */
    public String asString() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StoreKey other && trusted == other.trusted && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return 31 * text.hashCode() + Boolean.hashCode(trusted);
    }

    @Override
    public String toString() {
        return trusted ? text + " (trusted)" : text;
    }
}
