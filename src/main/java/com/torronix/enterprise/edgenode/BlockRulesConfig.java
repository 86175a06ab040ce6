/*
 * The block rules, read from the "/blockRules" section. An entry matches a rule when it matches
 * each criterion the rule gives (entry type, key prefix, identity); requireIdentity refuses
 * entries of known types that carry no identity; exemptUntypedEntries leaves entries without an
 * entry type out of the rules.
 */
package com.torronix.enterprise.edgenode;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as = ImmutableBlockRulesConfig.class)
public interface BlockRulesConfig {

    @Value.Default
    default boolean requireIdentity() {
        return false;
    }

    @Value.Default
    default boolean exemptUntypedEntries() {
        return false;
    }

    List<Rule> rules();

    record Rule(@Nullable String name, @Nullable String entryType, @Nullable String keyPrefix, @Nullable String identity) {

        boolean matches(@Nullable String entryType, StoreKey key, @Nullable ContentIdentity identity) {
            return (this.entryType == null || this.entryType.equals(entryType))
                && (keyPrefix == null || key.asString().startsWith(keyPrefix))
                && (this.identity == null || identity != null && this.identity.equals(identity.value()));
        }
    }
}
