/*
 * Creates the JFR recording's switch when the injector is built, so the recording follows
 * JfrRecordingFeature from the start.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.AbstractModule;

public class EagerModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(JfrRecordings.Switch.class).asEagerSingleton();
    }
}
