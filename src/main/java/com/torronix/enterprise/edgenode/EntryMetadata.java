/*
 * What the store records about an entry besides its key and content: when it was created, the
 * entry type the client gave, if any, and the content identity, if the type is a known one.
 */
package com.torronix.enterprise.edgenode;

import java.time.Instant;

public final class EntryMetadata {

    public final Instant createdAt;
    public final @Nullable String entryType;
    public final @Nullable ContentIdentity identity;

    public EntryMetadata(Instant createdAt, @Nullable String entryType, @Nullable ContentIdentity identity) {
        this.createdAt = createdAt;
        this.entryType = entryType;
        this.identity = identity;
    }
}
