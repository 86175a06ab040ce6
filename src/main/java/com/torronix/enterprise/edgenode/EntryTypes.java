/*
 * The entry type a client declares (X-Universal-Cache-Entry-Type): lower-case letters, digits,
 * ".", "_" and "-", at most 64 characters; no or a blank header means an untyped entry.
 */
package com.torronix.enterprise.edgenode;

import java.util.Locale;
import java.util.regex.Pattern;

public final class EntryTypes {

    private static final Pattern VALID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
    static final String UNTYPED_LABEL = "none";
    static final String OTHER_LABEL = "other";

    private EntryTypes() {
    }

    public static @Nullable String normalize(@Nullable String header) {
        return header == null || header.isBlank() ? null : header.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isValid(@Nullable String entryType) {
        return entryType == null || VALID.matcher(entryType).matches();
    }

    /**
     * The metrics label of a header: a known type's name, "none" without a type, "other" for
     * any other.
     */
    public static String label(@Nullable String header) {
        String entryType = normalize(header);
        return entryType == null ? UNTYPED_LABEL : KnownEntryTypes.lookup(entryType).map(KnownEntryTypes::typeName).orElse(OTHER_LABEL);
    }

    public static boolean isManifest(@Nullable String entryType) {
        return KnownEntryTypes.lookup(normalize(entryType)).filter(KnownEntryTypes.MANIFEST::equals).isPresent();
    }
}
