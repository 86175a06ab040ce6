/*
 * Builds the exception for a value that code does not expect at that point, such as an enum
 * constant with no branch: throw Unexpected.value(x).
 */
package com.torronix.enterprise.edgenode;

public final class Unexpected {

    private Unexpected() {
    }

    public static IllegalStateException value(@Nullable Object value) {
        return new IllegalStateException("Unexpected value: " + value);
    }
}
