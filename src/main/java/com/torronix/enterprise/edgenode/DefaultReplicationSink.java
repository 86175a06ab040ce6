/*
 * Uploads each entry stored at the edge to the parent, when the node replicates to a parent and
 * the entry filter admits the entry. Uploads run in the background with the artifact client's
 * resend policy; a failed upload is logged, throttled, and not retried. When the parent keeps entry
 * types, the entry's type goes with it.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.edge.node.app.TokenExceptionThrottlingLoggerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultReplicationSink implements ReplicationSink {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultReplicationSink.class);
    static final String ENTRY_TYPE_HEADER = "X-Universal-Cache-Entry-Type";

    private final ArtifactClient artifactClient;
    private final EntryFilter entryFilter;
    private final EdgeConfigHolder edgeConfigHolder;
    private final TokenExceptionThrottlingLoggerService throttledLogger;
    private final boolean enabled;

    @Inject
    public DefaultReplicationSink(ArtifactClient artifactClient, EntryFilter entryFilter, EdgeConfigHolder edgeConfigHolder,
                                  TokenExceptionThrottlingLoggerService throttledLogger, EdgeNodeAppContext config) {
        this.artifactClient = artifactClient;
        this.entryFilter = entryFilter;
        this.edgeConfigHolder = edgeConfigHolder;
        this.throttledLogger = throttledLogger;
        this.enabled = config.replicationEnabled() && !config.offline();
    }

    @Override
    public void onEntryAdded(StoredEntry storeEntry) {
        if (!enabled || !entryFilter.admits(storeEntry)) {
            return;
        }
        String entryType = edgeConfigHolder.replicatesEntryTypes() ? storeEntry.metadata().entryType : null;
        artifactClient.upload(storeEntry.key(), storeEntry, headers -> {
            if (entryType != null) {
                headers.set(ENTRY_TYPE_HEADER, entryType);
            }
        }).aggregate().handle((answer, failure) -> {
            if (failure != null || !answer.status().isSuccess()) {
                throttledLogger.logThrottled("upload-entry", () -> LOG.warn("Uploading {} to the parent failed: {}", storeEntry.key(),
                    failure != null ? failure.toString() : answer.status()));
            } else {
                LOG.debug("Uploaded {} to the parent", storeEntry.key());
            }
            return null;
        });
    }
}
