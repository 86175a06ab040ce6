/*
 * The optional "ui" section of the configuration file: with credentials, the management port
 * shows the node's page to whoever gives them.
 */
package com.torronix.enterprise.edgenode;

import java.util.Optional;

public final class UiConfig {

    public record Credentials(String username, String password) {
    }

    public Optional<Credentials> credentials = Optional.empty();
}
