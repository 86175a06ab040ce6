/*
 * The node's command line: parses the startup settings into EdgeNodeAppContext, resolves and
 * validates the directories, starts the node and stops it when the process is asked to end.
 */
package com.torronix.edge.node.app;

import com.google.inject.CreationException;
import com.google.inject.ProvisionException;
import com.google.inject.spi.Message;
import com.torronix.enterprise.edgenode.CliContext;
import com.torronix.enterprise.edgenode.DataDirResolver;
import com.torronix.enterprise.edgenode.EdgeLayout;
import com.torronix.enterprise.edgenode.EdgeNodeAppContext;
import com.torronix.enterprise.edgenode.EndpointAddress;
import com.torronix.enterprise.edgenode.Environment;
import com.torronix.enterprise.edgenode.ImmutableEdgeNodeAppContext;
import com.torronix.enterprise.edgenode.NodeAddress;
import com.torronix.enterprise.edgenode.PeerDiscoveryMode;
import com.torronix.enterprise.edgenode.StartupFailure;
import com.torronix.enterprise.edgenode.StorageSizeConverter;
import com.torronix.enterprise.java.storage.StorageSize;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * mixinStandardHelpOptions adds --help and --version; picocli calls call() after filling the
 * fields below.
 */
@Command(name = "edge-node", mixinStandardHelpOptions = true, description = "Starts the edge node.")
public final class EdgeNodeMain implements Callable<Integer> {

    /**
     * Left null when absent; DataDirResolver then picks the default.
     */
    @Option(names = "--data-dir", description = "Directory of the entries, the database and the temp files (default: edge-node in the temp dir).")
    String dataDir;

    @Option(names = "--config-dir", description = "Directory of the configuration file config.json (default: <data-dir>/conf).")
    String configDir;

    @Option(names = "--container-mode", description = "Run in a container: the data dir defaults to /data.")
    boolean containerMode;

    @Option(names = "--node-id", defaultValue = "edge-node", description = "The node's id at the parent (default: ${DEFAULT-VALUE}).")
    String nodeId;

    @Option(names = "--node-name", description = "The node's display name (default: the node id).")
    String nodeName;

    @Option(names = "--bind-address", defaultValue = "0.0.0.0", description = "Address both servers listen on (default: ${DEFAULT-VALUE}).")
    String bindAddress;

    /**
     * Annotation values must be constant strings, so the int constant is joined to an empty
     * string; picocli converts it back to an int.
     */
    @Option(names = "--port", defaultValue = "" + EdgeNodeAppContext.DEFAULT_PORT, description = "API port (default: ${DEFAULT-VALUE}).")
    int port;

    @Option(names = "--metrics-port", defaultValue = "" + EdgeNodeAppContext.DEFAULT_METRICS_PORT, description = "Management port: UI, health, metrics (default: ${DEFAULT-VALUE}).")
    int metricsPort;

    @Option(names = "--advertised-address", description = "URI other nodes reach this node by (default: http://localhost:<port>).")
    String advertisedAddress;

    /**
     * When absent, config() forces offline mode and points the internal endpoint at the node's own
     * address.
     */
    @Option(names = "--parent-address", description = "URI of the parent server; without it the node runs offline.")
    String parentAddress;

    @Option(names = "--access-key", description = "The node's secret at the parent.")
    String accessKey;

    @Option(names = "--peering", description = "Ask peer nodes for entries missing here.")
    boolean peering;

    /**
     * picocli maps the text to the enum constant by name.
     */
    @Option(names = "--peer-discovery", defaultValue = "DEVELOCITY", description = "How peers are found: DEVELOCITY (from the parent) or DNS (the peering dnsHostname of config.json) (default: ${DEFAULT-VALUE}).")
    PeerDiscoveryMode peerDiscovery;

    @Option(names = "--offline", description = "Do not connect to the parent: local store only.")
    boolean offline;

    @Option(names = "--replication", description = "Replicate the parent's catalog and upload stored entries to it.")
    boolean replication;

    /**
     * Left null when absent; config() turns that into an empty Optional.
     */
    @Option(names = "--max-cache-size", converter = StorageSizeConverter.class, description = "Largest size of the local store, such as 10GiB; least recently used entries are evicted.")
    StorageSize maxCacheSize;

    /**
     * Left null when absent; config() then leaves the builder's own default in place.
     */
    @Option(names = "--response-chunk-size", converter = StorageSizeConverter.class, description = "Chunk size of served files, 8KiB to 1MiB (default: 64KiB).")
    StorageSize responseChunkSize;

    @Option(names = "--environment", defaultValue = "PROD", description = "DEV or PROD; public metrics are served in PROD only (default: ${DEFAULT-VALUE}).")
    Environment environment;

    public static void main(String[] args) {
        // execute returns the exit code of call(), or a non-zero code when parsing fails or call()
        // throws.
        int exitCode = new CommandLine(new EdgeNodeMain()).execute(args);
        // Only a failure ends the process here; on success main returns and the process is left to
        // the running node.
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    @Override
    public Integer call() throws Exception {
        EdgeLayout layout;
        try {
            // A StartupFailure is turned into exit code 1 with nothing printed here.
            layout = DataDirResolver.resolveDirectories(CliContext.system(), containerMode, dataDir, configDir, Duration.ofSeconds(30), false);
        } catch (StartupFailure e) {
            return 1;
        }
        // Runs until the process is asked to end: the management server's shutdown hook stops both
        // servers.
        try {
            // The returned EdgeNode is not kept; stopping is left to the management server.
            EdgeNode.start(config(layout), environment);
        } catch (CreationException | ProvisionException e) {
            // A setting refused while the node's parts are made: the refusing check's own message
            // instead of the injector's report.
            System.out.println("ERROR: " + refusal(e).getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * Unwraps Guice errors recursively to the innermost cause: for a CreationException whose first
     * message with a cause holds a ProvisionException, whose message cause is an
     * IllegalArgumentException, the result is that IllegalArgumentException; any other type gives
     * an empty message list and is returned as is.
     */
    private static Throwable refusal(Throwable e) {
        Collection<Message> messages = e instanceof CreationException creation ? creation.getErrorMessages()
            : e instanceof ProvisionException provision ? provision.getErrorMessages() : List.of();
        // Only the first message that has a cause is followed; when none has one, e itself is
        // returned.
        return messages.stream().map(Message::getCause).filter(Objects::nonNull).findFirst().map(EdgeNodeMain::refusal).orElse(e);
    }

    EdgeNodeAppContext config(EdgeLayout layout) {
        EndpointAddress ownAddress = EndpointAddress.of(advertisedAddress != null ? advertisedAddress : "http://localhost:" + port);
        // With no parent address, offline is true even without --offline; nodeName falls back to
        // nodeId.
        ImmutableEdgeNodeAppContext.Builder builder = ImmutableEdgeNodeAppContext.builder()
            .dataDirs(layout)
            .containerMode(containerMode)
            .nodeId(nodeId)
            .nodeName(nodeName != null ? nodeName : nodeId)
            .bindAddress(bindAddress)
            .port(port)
            .metricsPort(metricsPort)
            .serverAddress(ownAddress)
            .advertisedServerAddress(ownAddress)
            .ownAddress(new NodeAddress(ownAddress.uri().getHost(), ownAddress.uri().getPort()))
            // Offline, the parent clients are built but never used.
            .internalEndpoint(parentAddress != null ? EndpointAddress.of(parentAddress) : ownAddress)
            .offline(offline || parentAddress == null)
            .replicationEnabled(replication)
            .isPeeringEnabled(peering)
            .peerDiscoveryMode(peerDiscovery)
            .accessKey(Optional.ofNullable(accessKey))
            .maxCacheSize(Optional.ofNullable(maxCacheSize));
        // Set only when given, so the builder's default chunk size applies otherwise.
        if (responseChunkSize != null) {
            builder.largeChunkSize(responseChunkSize);
        }
        return builder.build();
    }
}
