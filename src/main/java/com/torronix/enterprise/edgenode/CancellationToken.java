/*
 * Tells long-running work whether it should give up.
 */
package com.torronix.enterprise.edgenode;

public interface CancellationToken {

    boolean isCancelled();
}
