/*
 * The UI of the management port: the factory of the node page's handler, which UiHandlerRouter
 * uses for the current "ui" section of the configuration file.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.AbstractModule;

public class UiConfigModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(NodeUiHandlerFactory.class);
    }
}
