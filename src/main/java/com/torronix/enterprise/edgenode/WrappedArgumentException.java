/*
 * IllegalArgumentException subtype built either around a cause or from a message alone.
 */
package com.torronix.enterprise.edgenode;

final class WrappedArgumentException extends IllegalArgumentException {
    WrappedArgumentException(Throwable cause) {
        super(cause);
    }

    WrappedArgumentException(String message) {
        super(message);
    }
}
