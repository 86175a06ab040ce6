/*
 * A stream from the parent that broke off because the parent could not be reached or the
 * transport failed, rather than because the parent ended it with a status of its own.
 */
package com.torronix.enterprise.edgenode;

public class EdgeStreamException extends RuntimeException {

    public EdgeStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
