/*
 * A proxy for Armeria clients (see ProxySupport): scheme, host and port, hosts reached directly,
 * and optional credentials. ProxyConfigMapper builds it from the HTTP client settings.
 */
package com.torronix.develocity.app.http.client;

import com.torronix.enterprise.edgenode.BuildableConfig;
import com.torronix.enterprise.edgenode.ConfigBuilder;

import java.util.List;

import javax.annotation.Nullable;

import org.immutables.value.Value;

@Value.Immutable
public interface HttpClientProxyConfig extends BuildableConfig<HttpClientProxyConfig, ImmutableHttpClientProxyConfig, ImmutableHttpClientProxyConfig.Builder> {

    String scheme();

    String host();

    int port();

    List<String> nonProxyHosts();

    @Nullable
    String username();

    @Nullable
    String password();

    interface Builder extends ConfigBuilder<HttpClientProxyConfig, ImmutableHttpClientProxyConfig.Builder> {
    }
}
