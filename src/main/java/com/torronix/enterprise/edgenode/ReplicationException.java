/*
 * A transfer from a replication source failed.
 */
package com.torronix.enterprise.edgenode;

public class ReplicationException extends RuntimeException {

    public ReplicationException(String message) {
        super(message);
    }

    public ReplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
