/*
 * The node's replication of the parent catalog as the rest of the node sees it: it starts and
 * stops the CatalogReplicator, and answers from the replicated ParentCatalog whether the parent
 * may hold a key.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class CatalogSyncAdapter implements CatalogSource {

    private final CatalogReplicator replicator;
    private final ParentCatalog parentCatalog;

    @Inject
    public CatalogSyncAdapter(CatalogReplicator replicator, ParentCatalog parentCatalog) {
        this.replicator = replicator;
        this.parentCatalog = parentCatalog;
    }

    public void startReplication() {
        replicator.startReplication();
    }

    public void stop() {
        replicator.stop();
    }

    @Override
    public boolean mightContain(StoreKey key) {
        return !replicator.catalogSynced || parentCatalog.containsStoreKey(key);
    }
}
