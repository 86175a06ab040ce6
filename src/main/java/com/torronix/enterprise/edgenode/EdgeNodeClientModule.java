/*
 * Guice module that binds the client factory, the web client registry, the artifact client and the
 * web client config. It also binds the peer discovery parts and registers
 * PeerDiscoveryEndpointGroup as a listener for PeersDiscoveredEvent. It provides the single
 * EndpointGroup that the peer client targets, chosen from the peering settings.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.torronix.edge.node.app.EdgeNodeConfig;
import com.torronix.edge.node.http.client.WebClientConfig;
import com.linecorp.armeria.client.endpoint.EndpointGroup;
import com.linecorp.armeria.client.endpoint.dns.DnsAddressEndpointGroup;
import com.linecorp.armeria.internal.client.endpoint.StaticEndpointGroup;

public class EdgeNodeClientModule extends com.google.inject.AbstractModule {

    @Override
    protected void configure() {
        bind(EdgeNodeClientFactory.class);
        bind(EdgeWebClientRegistry.class);
        bind(ArtifactClient.class).to(ControllerArtifactClient.class);
        ConfigBinder.bindConfig(binder(), WebClientConfig.class);

        // Peering
        bind(PeerDiscoveryEndpointGroup.class);
        bind(PeerAddressResolver.class);
        EventListenerBinder.bind(binder(), PeersDiscoveredEvent.class, PeerDiscoveryEndpointGroup.class);
    }

    @Provides
    @Singleton
    private static EndpointGroup provideEndpointGroup(
        EdgeNodeAppContext edgeNodeAppContext,
        EdgeNodeConfig edgeNodeConfig,
        PeerDiscoveryEndpointGroup develocityPeerDiscoveryEndpointGroup
    ) {
        // With peering off, the group is empty, so the peer decorator finds no candidates and
        // answers 404 with NO_PEERS.
        if (!edgeNodeAppContext.isPeeringEnabled()) {
            return StaticEndpointGroup.EMPTY;
        }

        // DEVELOCITY uses the group filled by discovery events. DNS resolves the configured
        // hostname, uses the peering port and logs each DNS query.
        var endpointGroup = switch (edgeNodeAppContext.peerDiscoveryMode()) {
            case DEVELOCITY -> develocityPeerDiscoveryEndpointGroup;
            case DNS -> DnsAddressEndpointGroup
                .builder(
                    edgeNodeConfig
                        .peering()
                        .dnsHostname()
                )
                .port(edgeNodeAppContext.peeringPort())
                .addDnsQueryListeners(new DnsQueryLogger()).build();
        };
        // The chosen group is wrapped with this node's own address as a string, or null when
        // unknown, plus a flag that is true exactly when that address is absent.
        return new PeerEndpointGroup(
            endpointGroup,
            edgeNodeAppContext.ownAddress().map(NodeAddress::asString).orElse(null),
            edgeNodeAppContext.ownAddress().isEmpty()
        );
    }
}
