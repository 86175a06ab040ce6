/*
 * Builder side of BuildableConfig: copies values from an existing config and builds a new one.
 */
package com.torronix.enterprise.edgenode;

public interface ConfigBuilder<C, B extends ConfigBuilder<C, B>> {

    B from(C instance);

    C build();

    @SuppressWarnings("rawtypes")
    default BuildableConfig buildConfig() {
        return (BuildableConfig) build();
    }
}
