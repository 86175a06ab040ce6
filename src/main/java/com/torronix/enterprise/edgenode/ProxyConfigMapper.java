/*
 * Translates a ratpack HTTP client proxy config into the develocity HttpClientProxyConfig by
 * copying scheme, host, port, non-proxy hosts, username and password.
 */
package com.torronix.enterprise.edgenode;

import com.torronix.develocity.app.http.client.HttpClientProxyConfig;

public class ProxyConfigMapper {

    public static HttpClientProxyConfig convert(com.torronix.ratpack.http.client.HttpClientProxyConfig proxyConfig) {
        // A null input yields null, so an absent proxy stays absent.
        if (proxyConfig == null) {
            return null;
        }
        return BuildableConfig.create(HttpClientProxyConfig.class,
                builder ->
                        builder.scheme(proxyConfig.getScheme())
                                .host(proxyConfig.getHost())
                                .port(proxyConfig.getPort())
                                .nonProxyHosts(proxyConfig.getNonProxyHosts())
                                .username(proxyConfig.getUsername())
                                .password(proxyConfig.getPassword())
        );
    }

}
