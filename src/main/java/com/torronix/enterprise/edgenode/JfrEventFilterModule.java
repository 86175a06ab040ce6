/*
 * Limits the node's JFR recording to the events of the sanitized profile (MarkEvent only).
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.AbstractModule;

public class JfrEventFilterModule extends AbstractModule {

    @Override
    protected void configure() {
        SanitizedProfileRegistrar.register();
    }
}
