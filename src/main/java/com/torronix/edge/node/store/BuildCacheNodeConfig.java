/*
 * Store settings read from the "/buildCacheNode" section: how often the temp dir size is measured
 * and how often pending project mappings are persisted.
 */
package com.torronix.edge.node.store;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.Duration;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as = ImmutableBuildCacheNodeConfig.class)
public interface BuildCacheNodeConfig {

    @Value.Default
    default Duration tempDirSizeThreshold() {
        return Duration.ofMinutes(1);
    }

    @Value.Default
    default Duration getProjectMappingPersistInterval() {
        return Duration.ofSeconds(10);
    }
}
