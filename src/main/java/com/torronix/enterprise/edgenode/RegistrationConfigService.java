/*
 * The settings of the node's connection to its parent: the parent's address, the node's id and its
 * secret. Empty when the node runs offline.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.Optional;

import ratpack.exec.Promise;

@Singleton
public class RegistrationConfigService {

    private final EdgeNodeAppContext config;

    @Inject
    public RegistrationConfigService(EdgeNodeAppContext config) {
        this.config = config;
    }

    public Promise<Optional<ConnectionSettings>> connectionSettings() {
        return Promise.value(config.offline()
            ? Optional.empty()
            : Optional.of(new ConnectionSettings(config.internalEndpoint().uri(), config.identifier(), config.accessKey().orElse(""))));
    }

    public record ConnectionSettings(URI parentAddress, String nodeId, String secret) {
    }
}
