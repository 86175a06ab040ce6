/*
 * Where entries stored at the edge are replicated to: the parent.
 */
package com.torronix.enterprise.edgenode;

public interface ReplicationSink extends StoreEntryListener {
}
