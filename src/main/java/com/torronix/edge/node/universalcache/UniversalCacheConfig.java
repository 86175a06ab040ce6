/*
 * Settings of the tokens that check-in issues, read from the "/universalCache" section: their
 * lifetime, subject and issuer.
 */
package com.torronix.edge.node.universalcache;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.Duration;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as = ImmutableUniversalCacheConfig.class)
public interface UniversalCacheConfig {

    @Value.Default
    default Duration tokenLifetime() {
        return Duration.ofHours(1);
    }

    @Value.Default
    default String jwtSubject() {
        return "edge-node";
    }

    @Value.Default
    default String jwtIssuer() {
        return "edge-node";
    }
}
