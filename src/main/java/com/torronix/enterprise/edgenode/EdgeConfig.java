/*
 * Holds the edge node's version configuration, parsed once from the current node version at class
 * initialisation.
 */
package com.torronix.enterprise.edgenode;

/**
 * Static config for the Edge node, read once at class-init time.
 */
final class EdgeConfig {

    static final VersionConfig config =
            VersionConfig.parse(NodeVersions.CURRENT.toVersionString())
                    .get();

    private EdgeConfig() {}
}
