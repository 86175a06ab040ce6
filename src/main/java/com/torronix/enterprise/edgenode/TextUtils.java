/*
 * Small text helpers.
 */
package com.torronix.enterprise.edgenode;

public final class TextUtils {

    private TextUtils() {
    }

    /**
     * The first maxLength characters of text, or text itself when it is no longer.
     */
    public static String truncate(String text, int maxLength) {
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }
}
