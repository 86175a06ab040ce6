/*
 * Node settings read from the "/edgeNode" section: the peering settings and the most catalog
 * entries waiting for a preemptive copy (zero or less: no bound).
 */
package com.torronix.edge.node.app;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as = ImmutableEdgeNodeConfig.class)
public interface EdgeNodeConfig {

    @Value.Default
    default EdgeNodePeeringConfig peering() {
        return ImmutableEdgeNodePeeringConfig.builder().build();
    }

    @Value.Default
    default int maxPreemptiveCopyBacklog() {
        return 10_000;
    }
}
