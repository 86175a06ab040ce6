/*
 * The node's version as the check-in handshake reports it; parse is empty for text that is no
 * version.
 */
package com.torronix.enterprise.edgenode;

import java.util.Optional;

record VersionConfig(SemanticVersion version) {

    static Optional<VersionConfig> parse(String text) {
        try {
            return Optional.of(new VersionConfig(SemanticVersion.parse(text)));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    String asString() {
        return version.toVersionString();
    }
}
