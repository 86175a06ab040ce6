/*
 * The rules of store key text. A key is up to 1024 characters (the width of the index's key
 * column) of segments joined by "/"; a segment is one or more letters, digits or any of
 * "-._~:@+=%", and is neither "." nor "..". A key that ends with "/" is a prefix: it names the
 * keys that start with it, and key matching resolves it to the most recent of them.
 */
package com.torronix.enterprise.edgenode;

import java.util.regex.Pattern;

public final class StoreKeys {

    static final int MAX_LENGTH = 1024;
    private static final String SEGMENT = "(?!\\.{1,2}(?:/|$))[A-Za-z0-9._~:@+=%-]+";
    private static final Pattern KEY_OR_PREFIX = Pattern.compile(SEGMENT + "(?:/" + SEGMENT + ")*/?");

    private StoreKeys() {
    }

    public static boolean isPrefix(StoreKey key) {
        return key.asString().endsWith("/");
    }

    static boolean isValid(String text) {
        return text.length() <= MAX_LENGTH && KEY_OR_PREFIX.matcher(text).matches();
    }
}
