/*
 * Binds the holder of the settings the parent sends with each answer.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.AbstractModule;

public class EdgeConfigModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(EdgeConfigHolder.class);
    }
}
