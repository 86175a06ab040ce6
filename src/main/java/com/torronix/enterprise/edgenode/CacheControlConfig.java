/*
 * The cache API's limits, read from the "/cacheControl" section: the largest entry it accepts,
 * such as "100MiB" (parsed by StorageSize.parse), none when absent.
 */
package com.torronix.enterprise.edgenode;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Optional;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as = ImmutableCacheControlConfig.class)
public interface CacheControlConfig {

    Optional<String> maxEntrySize();
}
