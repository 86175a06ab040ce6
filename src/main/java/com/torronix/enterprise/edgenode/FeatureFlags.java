/*
 * The features whose entitlement the parent grants in its session; SessionStateStore holds the
 * state of each.
 */
package com.torronix.enterprise.edgenode;

public enum FeatureFlags {
    SETUP_CACHE,
    ARTIFACT_CACHE,
    MAVEN,
    SBT
}
