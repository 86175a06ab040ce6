/*
 * The content identity a client declares (X-Universal-Cache-Entry-Identity), an algorithm and a
 * digest such as "sha256:9f86d0…": absent, valid, or invalid.
 */
package com.torronix.enterprise.edgenode;

import java.util.Optional;
import java.util.regex.Pattern;

public final class EntryIdentityHeader {

    private static final Pattern VALID = Pattern.compile("[a-z0-9]{1,32}:[A-Za-z0-9+/=._-]{1,512}");

    private EntryIdentityHeader() {
    }

    public record Parsed(boolean isInvalid, Optional<ContentIdentity> identity) {
    }

    public static Parsed parse(@Nullable String header) {
        if (header == null || header.isEmpty()) {
            return new Parsed(false, Optional.empty());
        }
        return VALID.matcher(header).matches()
            ? new Parsed(false, Optional.of(new ContentIdentity(header)))
            : new Parsed(true, Optional.empty());
    }
}
