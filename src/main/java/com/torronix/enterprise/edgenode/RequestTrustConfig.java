/*
 * Which requests are trusted, read from the "/requestTrust" section: requests from the listed
 * addresses or CIDR ranges; with trustedOnly, trusted requests read trusted entries only. With no
 * address listed, trust settings do not apply.
 */
package com.torronix.enterprise.edgenode;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as = ImmutableRequestTrustConfig.class)
public interface RequestTrustConfig {

    List<String> trustedAddresses();

    @Value.Default
    default boolean trustedOnly() {
        return false;
    }
}
