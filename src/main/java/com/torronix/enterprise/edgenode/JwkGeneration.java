/*
 * The generations of the RSA key that check-in tokens are signed with; the parent sends one
 * private key per generation, and CheckInController picks the generation by CLI version.
 */
package com.torronix.enterprise.edgenode;

public enum JwkGeneration {
    GE_JWK,
    DV_JWK_2026_3
}
