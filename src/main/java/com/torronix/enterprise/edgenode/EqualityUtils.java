/*
 * Equality helpers.
 */
package com.torronix.enterprise.edgenode;

import java.util.Objects;

public final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean nullSafeEquals(@Nullable Object a, @Nullable Object b) {
        return Objects.equals(a, b);
    }
}
