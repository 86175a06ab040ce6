/*
 * Settings of the node's outgoing HTTP clients, read from the "/webClient" section: idle and
 * response timeouts, the Armeria Backoff spec of retries, the HTTP/2 ping interval, the log level
 * of failed responses and the connect timeout towards peers. ImmutableWebClientConfig implements
 * it.
 */
package com.torronix.edge.node.http.client;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.edgenode.BuildableConfig;
import com.torronix.enterprise.edgenode.ConfigBuilder;
import com.torronix.enterprise.edgenode.ImmutableWebClientConfig;

import java.time.Duration;

@JsonDeserialize(as = ImmutableWebClientConfig.class)
public interface WebClientConfig extends BuildableConfig<WebClientConfig, ImmutableWebClientConfig, ImmutableWebClientConfig.WebClientConfigBuilder> {

    default Duration idleTimeout() {
        return Duration.ofSeconds(60);
    }

    default Duration responseTimeout() {
        return Duration.ofSeconds(60);
    }

    default String backoffSpec() {
        return "exponential=200:10000,jitter=0.2,maxAttempts=3";
    }

    default Duration pingInterval() {
        return Duration.ofSeconds(30);
    }

    default String failureResponseLogLevel() {
        return "WARN";
    }

    default Duration peerClientConnectionTimeout() {
        return Duration.ofSeconds(3);
    }

    interface Builder extends ConfigBuilder<WebClientConfig, ImmutableWebClientConfig.WebClientConfigBuilder> {
    }
}
