/*
 * The proxy of the node's HTTP clients, the "proxy" object of the "/httpClient" section: scheme,
 * host and port, hosts reached directly, and optional credentials.
 */
package com.torronix.ratpack.http.client;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import javax.annotation.Nullable;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as = ImmutableHttpClientProxyConfig.class)
public interface HttpClientProxyConfig {

    @Value.Default
    default String getScheme() {
        return "http";
    }

    String getHost();

    int getPort();

    List<String> getNonProxyHosts();

    @Nullable
    String getUsername();

    @Nullable
    String getPassword();
}
