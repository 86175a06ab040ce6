/*
 * Package-private IllegalArgumentException subtype that carries only a message.
 */
package com.torronix.enterprise.edgenode;

final class InvalidArgumentException extends IllegalArgumentException {
    public InvalidArgumentException(String s) {
        super(s);
    }
}
