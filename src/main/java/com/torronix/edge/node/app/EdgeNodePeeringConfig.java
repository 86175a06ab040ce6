/*
 * Peering settings, the "peering" object of the "/edgeNode" section: the host name that DNS
 * peer discovery resolves and whether peer connections go through the configured proxy.
 */
package com.torronix.edge.node.app;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as = ImmutableEdgeNodePeeringConfig.class)
public interface EdgeNodePeeringConfig {

    @Value.Default
    default String dnsHostname() {
        return "";
    }

    @Value.Default
    default boolean useProxy() {
        return false;
    }
}
