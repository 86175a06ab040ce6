/*
 * Guice module that binds ConnectivityStatusNoticeConfig through ConfigBinder and declares the
 * NodeStatusProvider set, which other modules may add to and which may be empty.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.multibindings.Multibinder;
import com.torronix.edge.node.health.notice.ConnectivityStatusNoticeConfig;

public class ConnectivityStatusNoticeModule extends com.google.inject.AbstractModule
{
    @Override
    protected void configure()
    {
        ConfigBinder.bindConfig(binder(), ConnectivityStatusNoticeConfig.class);
        Multibinder.newSetBinder(binder(), NodeStatusProvider.class);
    }
}
