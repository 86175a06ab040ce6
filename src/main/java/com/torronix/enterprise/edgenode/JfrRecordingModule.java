/*
 * Guice module that wires JFR recording support. It installs the event filter and eager modules
 * and registers JfrRecordingFeature as off by default but switchable at runtime. It also binds
 * JfrRecordingDownloadHandler as the DownloadHandler and adds JfrRecordingService to the set of
 * web endpoints.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.multibindings.Multibinder;
import com.torronix.edge.node.jfr.JfrRecordingDownloadHandler;
import com.torronix.edge.node.jfr.JfrRecordingFeature;

public class JfrRecordingModule extends com.google.inject.AbstractModule {

    @Override
    protected void configure() {
        install(new JfrEventFilterModule());

        install(new EagerModule());

        FeatureBinder.of(JfrRecordingFeature.class, binder(), builder -> builder
                .disabledByDefault()
                .toggleableAtRuntime()
        );

        HandlerBinders.bind(binder(), DownloadHandler.class, JfrRecordingDownloadHandler.class);

        Multibinder.newSetBinder(binder(), WebEndpoint.class)
                .addBinding()
                .to(JfrRecordingService.class);
    }
}
