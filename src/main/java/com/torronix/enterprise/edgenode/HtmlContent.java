/*
 * A fragment of HTML; unsafeOf takes it as given, so the caller escapes what it embeds.
 */
package com.torronix.enterprise.edgenode;

public record HtmlContent(String html) {

    public static HtmlContent unsafeOf(String html) {
        return new HtmlContent(html);
    }
}
