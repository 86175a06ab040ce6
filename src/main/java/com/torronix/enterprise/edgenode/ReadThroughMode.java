/*
 * Whether the node reads through to its parent instead of replicating its catalog: a node with a
 * parent but without replication loads missing entries from the parent on demand and follows
 * only the catalog's events, never syncing the whole catalog.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ReadThroughMode {

    private final boolean enabled;

    @Inject
    public ReadThroughMode(EdgeNodeAppContext config) {
        this.enabled = !config.replicationEnabled();
    }

    public boolean isEnabled() {
        return enabled;
    }
}
