/*
 * Binds the services of replication: the gRPC client of the parent, the catalog replicator behind
 * its adapter, the upload of stored entries, and the project mappings with their persistence.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.torronix.edge.node.project.BuildCacheNodeProjectMappingService;

public class ReplicationServiceModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(GrpcClient.class);
        bind(EntryConverter.class);
        bind(PreemptiveCopyScheduler.class);
        bind(ProjectMappingCoordinator.class);
        bind(ProjectMappingDao.class);
        bind(BuildCacheNodeProjectMappingService.class);
        bind(ProjectMappingService.class).to(BuildCacheNodeProjectMappingService.class);
        bind(FileStoreManager.class).to(EntryStore.class);
        Multibinder.newSetBinder(binder(), StoreEntryListener.class).addBinding().to(ReplicationSink.class);
    }
}
