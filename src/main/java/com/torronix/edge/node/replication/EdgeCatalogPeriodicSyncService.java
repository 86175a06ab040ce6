/*
 * Keeps the replication of the parent catalog going: while the node has a parent, each iteration
 * starts the replication, which syncs the catalog when it is not synced and (re)opens the event
 * stream when there is none or it has gone silent. Stopping the node stops the replication.
 */
package com.torronix.edge.node.replication;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.enterprise.edgenode.CatalogSyncAdapter;
import com.torronix.enterprise.edgenode.RegistrationConfigService;
import com.torronix.ratpack.exec.recurring.IntervalRecurringService;

import java.time.Duration;

import ratpack.exec.ExecController;
import ratpack.service.StopEvent;

@Singleton
public class EdgeCatalogPeriodicSyncService extends IntervalRecurringService {

    static final Duration INTERVAL = Duration.ofSeconds(5);

    private final CatalogSyncAdapter catalogSync;
    private final RegistrationConfigService registrationConfig;

    @Inject
    public EdgeCatalogPeriodicSyncService(ExecController execController, CatalogSyncAdapter catalogSync, RegistrationConfigService registrationConfig) {
        super("catalog-replication", execController, INTERVAL, Scheduling.INLINE);
        this.catalogSync = catalogSync;
        this.registrationConfig = registrationConfig;
    }

    @Override
    public void runIteration() {
        registrationConfig.connectionSettings().then(settings -> {
            if (settings.isPresent()) {
                catalogSync.startReplication();
            }
        });
    }

    @Override
    public void onStop(StopEvent event) {
        super.onStop(event);
        catalogSync.stop();
    }
}
