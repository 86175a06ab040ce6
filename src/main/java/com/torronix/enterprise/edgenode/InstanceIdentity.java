/*
 * An id of this running instance of the node, new at every start; it tells apart the meters of
 * successive runs of one node.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Singleton;

import java.util.UUID;

@Singleton
public class InstanceIdentity {

    private final String instanceId = UUID.randomUUID().toString();

    public String instanceId() {
        return instanceId;
    }
}
