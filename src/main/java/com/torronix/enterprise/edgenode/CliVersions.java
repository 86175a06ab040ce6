/*
 * The Artifact Cache CLI versions that the node checks requests against: MINIMUM is the oldest
 * CLI it serves at all, DV_JWK_2026_3_MINIMUM the oldest that is issued check-in tokens signed
 * with the 2026.3 entitlement key generation.
 */
package com.torronix.enterprise.edgenode;

public final class CliVersions {

    public static final SemanticVersion MINIMUM = SemanticVersion.parse("1.0.0");
    public static final SemanticVersion DV_JWK_2026_3_MINIMUM = SemanticVersion.parse("2.0.0");

    private CliVersions() {
    }
}
