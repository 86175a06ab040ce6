/*
 * Where the store loads entries it does not hold: the peers, then the parent.
 */
package com.torronix.enterprise.edgenode;

public interface ReplicationSource extends StoreLookup {
}
