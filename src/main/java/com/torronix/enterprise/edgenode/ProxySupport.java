/*
 * Sends a client factory's connections through the configured HTTP CONNECT proxy, except to the
 * non-proxy hosts ("*" matches any run of characters, as in "*.example.com"). No proxy config
 * leaves the factory's connections direct.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.client.ClientFactoryBuilder;
import com.linecorp.armeria.client.Endpoint;
import com.linecorp.armeria.client.proxy.ProxyConfig;
import com.linecorp.armeria.client.proxy.ProxyConfigSelector;
import com.linecorp.armeria.common.SessionProtocol;
import com.torronix.develocity.app.http.client.HttpClientProxyConfig;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.regex.Pattern;

final class ProxySupport {

    private ProxySupport() {
    }

    static void configure(ClientFactoryBuilder builder, @Nullable HttpClientProxyConfig proxy) {
        // Without a proxy the builder is left untouched, and its connections stay direct.
        if (proxy == null) {
            return;
        }
        var address = new InetSocketAddress(proxy.host(), proxy.port());
        // TLS to the proxy is used only for scheme "https" in any case; any other value, or null,
        // means plain.
        var useTls = "https".equalsIgnoreCase(proxy.scheme());
        // Credentials are sent only when a username is set; a missing password is sent as "".
        var proxyConfig = proxy.username() == null
            ? ProxyConfig.connect(address, useTls)
            : ProxyConfig.connect(address, proxy.username(), proxy.password() == null ? "" : proxy.password(), useTls);
        List<Pattern> nonProxyHosts = proxy.nonProxyHosts().stream()
            .map(host -> Pattern.compile(Pattern.quote(host).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE))
            .toList();
        builder.proxyConfig(new ProxyConfigSelector() {
            @Override
            public ProxyConfig select(SessionProtocol protocol, Endpoint endpoint) {
                // Chosen per connection from the endpoint's host; a non-proxy host goes direct.
                return nonProxyHosts.stream().anyMatch(host -> host.matcher(endpoint.host()).matches()) ? ProxyConfig.direct() : proxyConfig;
            }

            // Failed proxy connections are not acted on here.
            @Override
            public void connectFailed(SessionProtocol protocol, Endpoint endpoint, SocketAddress sa, Throwable throwable) {
            }
        });
    }
}
