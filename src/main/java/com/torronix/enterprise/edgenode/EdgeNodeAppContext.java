/*
 * Declares the node configuration as an Immutables value type. Abstract methods are attributes the
 * builder must set, or Optional ones it may leave empty, and default methods supply fallbacks. The
 * generated ImmutableEdgeNodeAppContext and its Builder implement it. Node id and name, data
 * directories, server address and bind address must be given; everything else falls back to the
 * defaults below.
 */
package com.torronix.enterprise.edgenode;

import com.torronix.enterprise.java.storage.StorageSize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.immutables.value.Value;

@ConfigStyle
@Value.Immutable
public interface EdgeNodeAppContext extends BuildableConfig<EdgeNodeAppContext, ImmutableEdgeNodeAppContext, ImmutableEdgeNodeAppContext.Builder> {

    /**
     * The values returned by port(), securePort() and metricsPort() when a builder sets none.
     */
    int DEFAULT_PORT = 5072;
    int DEFAULT_SECURE_PORT = 5071;
    int DEFAULT_METRICS_PORT = 6011;

    default List<String> bypassedHosts() {
        return Collections.emptyList();
    }

    default Map<String, String> headers() {
        return Collections.emptyMap();
    }

    default Map<String, String> metadata() {
        return Collections.emptyMap();
    }

    EdgeLayout dataDirs();

    default int port() {
        return DEFAULT_PORT;
    }

    default int securePort() {
        return DEFAULT_SECURE_PORT;
    }

    default int metricsPort() {
        return DEFAULT_METRICS_PORT;
    }

    Optional<String> apiKey();

    default boolean containerMode() {
        return false;
    }

    default boolean requireWritableConfigFile() {
        return false;
    }

    default boolean offline() {
        return false;
    }

    default boolean verbose() {
        return false;
    }

    default boolean readOnly() {
        return false;
    }

    default boolean strictValidation() {
        return false;
    }

    /**
     * The only boolean attribute that defaults to true.
     */
    default boolean cacheEnabled() {
        return true;
    }

    Optional<StorageSize> maxCacheSize();

    default StorageSize largeChunkSize() {
        // Uses the same chunk size constant as ResponseChunking unless a builder overrides it.
        return ResponseChunking.LARGE_CHUNK_SIZE;
    }

    String nodeId();

    String nodeName();

    EndpointAddress serverAddress();

    /**
     * Defaults to {@link #serverAddress()}.
     */
    default EndpointAddress advertisedServerAddress() {
        // Applies when no value is set, so by default the advertised address is the actual server
        // address.
        return serverAddress();
    }

    String bindAddress();

    Optional<String> accessKey();

    default boolean proxyRequired() {
        return false;
    }

    Optional<String> proxyUser();

    Optional<String> proxyPassword();

    default boolean mutualAuthEnabled() {
        return false;
    }

    default boolean replicationEnabled() {
        return false;
    }

    default ServerKind serverKind() {
        return ServerKind.DEVELOCITY;
    }

    default boolean tlsEnabled() {
        return false;
    }

    Optional<EndpointAddress> proxyAddress();

    /**
     * The parent's address.
     */
    EndpointAddress internalEndpoint();

    default String identifier() {
        return nodeId();
    }

    default boolean useHttp2WithoutAlpn() {
        return false;
    }

    default boolean isPeeringEnabled() {
        return false;
    }

    default PeerDiscoveryMode peerDiscoveryMode() {
        return PeerDiscoveryMode.DEVELOCITY;
    }

    default int peeringPort() {
        return port();
    }

    /**
     * The address peers know this node by, left out of its own peer group.
     */
    Optional<NodeAddress> ownAddress();

    default boolean isDirectEntryLoading() {
        return false;
    }

    /**
     * The path prefix of the management server's handlers, none by default.
     */
    Optional<String> appPath();

    /**
     * Derived attributes are computed from tlsEnabled() when the value is built and cannot be set
     * on the builder.
     */
    @Value.Derived
    default String scheme() {
        return tlsEnabled() ? "https" : "http";
    }

    interface Builder extends ConfigBuilder<EdgeNodeAppContext, ImmutableEdgeNodeAppContext.Builder> {
    }
}
