/*
 * The environment the node runs in, a startup setting (PROD unless the start says otherwise).
 * Feature conditions test it, for example to expose public metrics only in production.
 */
package com.torronix.enterprise.edgenode;

public enum Environment {
    DEV,
    PROD
}
