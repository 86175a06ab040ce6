/*
 * An entry that the node refused to store or serve: when, which key, for which client address,
 * and why.
 */
package com.torronix.buildcache.rpc.cacheeventdescriptor;

import java.time.Instant;

public record BlockEvent(Instant timestamp, String key, boolean trusted, String remoteAddress, Kind kind, String reason, String rule) {

    public enum Kind {
        STORE,
        SERVE
    }
}
