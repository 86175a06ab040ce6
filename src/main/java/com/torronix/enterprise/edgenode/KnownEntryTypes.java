/*
 * The entry types the node knows; only entries of these carry a content identity.
 */
package com.torronix.enterprise.edgenode;

import java.util.Arrays;
import java.util.Optional;

public enum KnownEntryTypes {
    MANIFEST("manifest");

    private final String typeName;

    KnownEntryTypes(String typeName) {
        this.typeName = typeName;
    }

    public String typeName() {
        return typeName;
    }

    public static Optional<KnownEntryTypes> lookup(@Nullable String entryType) {
        return Arrays.stream(values()).filter(type -> type.typeName.equals(entryType)).findFirst();
    }
}
