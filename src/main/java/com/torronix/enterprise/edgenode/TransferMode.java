/*
 * Modes passed when asking EdgeWebClientRegistry for a web client.
 */
package com.torronix.enterprise.edgenode;

public enum TransferMode {
    REPLAYABLE,
    STREAMING
}
