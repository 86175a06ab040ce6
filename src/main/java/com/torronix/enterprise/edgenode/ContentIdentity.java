/*
 * The identity a client declares for an entry's content (the entry identity header's value),
 * which block rules evaluate and the index stores next to the entry.
 */
package com.torronix.enterprise.edgenode;

public record ContentIdentity(String value) {
}
