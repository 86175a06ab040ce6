/*
 * Guice module wiring the replication side of the node: it installs the config, service and
 * observability modules, binds Node2NodeReplicationConfig from configuration, and binds catalog,
 * client, preemptive-copy and replication types. CatalogSource resolves to CatalogSyncAdapter,
 * ReplicationSink and EntryFilter to their default implementations.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.multibindings.OptionalBinder;
import com.torronix.buildcache.common.replication.Node2NodeReplicationConfig;
import com.torronix.edge.node.replication.EdgeCatalogPeriodicSyncService;

public class ReplicationModule extends com.google.inject.AbstractModule {
    @Override
    protected void configure() {
        install(new EdgeConfigModule());
        install(new ReplicationServiceModule());
        install(new ObservabilityModule());

        ConfigBinder.bindConfig(binder(), Node2NodeReplicationConfig.class);

        bind(CatalogSource.class).to(CatalogSyncAdapter.class);
        bind(CatalogSyncAdapter.class);
        bind(EdgeCatalogPeriodicSyncService.class);
        bind(ParentCatalog.class);
        bind(PreemptiveCopyMetrics.class);
        bind(ReadThroughMode.class);
        bind(ReplicationClient.class);
        bind(ReplicationSink.class).to(DefaultReplicationSink.class);
        bind(EntryFilter.class).to(DefaultEntryFilter.class);
        // An optional binding with a default, so another module can override the ReplicationSource
        // implementation.
        OptionalBinder.newOptionalBinder(binder(), ReplicationSource.class)
                .setBinding().to(DefaultReplicationSource.class);
    }
}
