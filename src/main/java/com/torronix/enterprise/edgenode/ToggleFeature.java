/*
 * A node feature that is on or off; FeatureBinder binds each feature interface.
 */
package com.torronix.enterprise.edgenode;

public interface ToggleFeature {

    boolean isEnabled();

    default boolean isDisabled() {
        return !isEnabled();
    }
}
