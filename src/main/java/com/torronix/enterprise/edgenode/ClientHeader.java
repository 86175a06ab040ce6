/*
 * The client header of a v2 check-in, "name/version" (X-Develocity-Client); a missing header
 * parses to a client with neither. A header of another form is a bad request.
 */
package com.torronix.enterprise.edgenode;

record ClientHeader(@MaybeNull String name, @MaybeNull SemanticVersion version) {

    static ClientHeader parse(@MaybeNull String header) {
        if (header == null) {
            return new ClientHeader(null, null);
        }
        int slash = header.indexOf('/');
        if (slash <= 0) {
            throw new IllegalArgumentException("The client header must have the form name/version");
        }
        try {
            return new ClientHeader(header.substring(0, slash), SemanticVersion.parse(header.substring(slash + 1)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The client header names no valid version", e);
        }
    }
}
