/*
 * Settings shared by the node's HTTP clients, read from the "/httpClient" section: whether TLS
 * certificates go unchecked, the largest response accepted (0: no limit) and the proxy, if any.
 */
package com.torronix.ratpack.http.client;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import javax.annotation.Nullable;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as = ImmutableHttpClientConfig.class)
public interface HttpClientConfig {

    @Value.Default
    default boolean tlsNoVerify() {
        return false;
    }

    @Value.Default
    default long maxResponseLength() {
        return 0;
    }

    @Nullable
    HttpClientProxyConfig proxy();
}
