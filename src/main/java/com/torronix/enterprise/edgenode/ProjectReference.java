/*
 * A project as the parent names it: its public id and its internal id at the parent. A reference
 * without an internal id is partial; one with it is complete.
 */
package com.torronix.enterprise.edgenode;

public record ProjectReference(String publicId, @Nullable Integer internalId) {

    public static ProjectReference of(String publicId, @Nullable Integer internalId) {
        return new ProjectReference(publicId, internalId);
    }

    public boolean isPartial() {
        return internalId == null;
    }

    public boolean isComplete() {
        return !isPartial();
    }
}
