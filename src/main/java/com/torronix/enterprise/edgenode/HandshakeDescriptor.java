/*
 * The handshake part of a v2 check-in: the node's version, a message for the client, and the
 * websocket channel with its heartbeat timeout when the node offers one.
 */
package com.torronix.enterprise.edgenode;

import com.torronix.obfuscation.KeepRecord;

@KeepRecord
public record HandshakeDescriptor(String nodeVersion, @MaybeNull String message, @MaybeNull String websocketUrl,
                                  @MaybeNull Integer heartbeatTimeoutSeconds) {
}
