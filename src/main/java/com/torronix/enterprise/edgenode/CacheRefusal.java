/*
 * Why the node refuses to store or serve an entry, and the rule that refused it, if any.
 */
package com.torronix.enterprise.edgenode;

import java.util.Optional;

public record CacheRefusal(Reason reason, Optional<String> rule) {

    public enum Reason {
        BLOCKED_BY_RULE,
        MISSING_IDENTITY
    }
}
