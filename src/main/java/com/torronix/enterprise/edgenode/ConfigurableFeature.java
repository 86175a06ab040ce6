/*
 * A feature with settings of its own: config() is the current value of C in the configuration
 * file.
 */
package com.torronix.enterprise.edgenode;

public interface ConfigurableFeature<C> extends ToggleFeature {

    C config();
}
