/*
 * The kind of parent server the node connects to.
 */
package com.torronix.enterprise.edgenode;

public enum ServerKind {
    DEVELOCITY
}
