/*
 * The version of this node: the Implementation-Version of the jar it runs from, "unknown" when it
 * runs from classes without a manifest.
 */
package com.torronix.enterprise.edgenode;

final class NodeVersions {

    static final SemanticVersion CURRENT = SemanticVersion.parse(
        java.util.Objects.requireNonNullElse(NodeVersions.class.getPackage().getImplementationVersion(), "unknown"));

    private NodeVersions() {
    }
}
