/*
 * Guice module that installs the UI configuration, requires a NodeUiSupport binding from
 * elsewhere, and binds UiHandler to UiHandlerRouter.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.AbstractModule;

public final class NodeUiModule extends AbstractModule {
    @Override
    protected void configure() {
        install(new UiConfigModule());

        requireBinding(NodeUiSupport.class);

        bind(UiHandlerRouter.class);
        bind(UiHandler.class).to(UiHandlerRouter.class);
    }
}
