/*
 * The settings the parent sends the node with each answer of its connection: whether the cache is
 * partitioned, whether stored entries are replicated with their entry type, and the keepalive
 * interval of the catalog event stream and whether it is checked. Until the parent answers, none
 * of them is on.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Singleton;

import java.time.Duration;
import java.util.Optional;

@Singleton
public final class EdgeConfigHolder {

    private volatile boolean partitioned;
    private volatile boolean replicatesEntryTypes;
    private volatile Optional<Duration> keepAliveInterval = Optional.empty();
    private volatile boolean keepAliveCheckEnabled;

    /**
     * Takes the settings of the parent's latest answer.
     */
    public void update(boolean partitioned, boolean replicatesEntryTypes, Optional<Duration> keepAliveInterval, boolean keepAliveCheckEnabled) {
        this.partitioned = partitioned;
        this.replicatesEntryTypes = replicatesEntryTypes;
        this.keepAliveInterval = keepAliveInterval;
        this.keepAliveCheckEnabled = keepAliveCheckEnabled;
    }

    public boolean isPartitioned() {
        return partitioned;
    }

    public boolean replicatesEntryTypes() {
        return replicatesEntryTypes;
    }

    public Optional<Duration> keepAliveInterval() {
        return keepAliveInterval;
    }

    public boolean isKeepAliveCheckEnabled() {
        return keepAliveCheckEnabled;
    }
}
