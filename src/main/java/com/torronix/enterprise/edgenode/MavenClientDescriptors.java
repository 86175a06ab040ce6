/*
 * Tells whether a client descriptor names a Maven client.
 */
package com.torronix.enterprise.edgenode;

final class MavenClientDescriptors {

    private MavenClientDescriptors() {
    }

    static boolean matches(ClientDescriptor descriptor) {
        return descriptor.names("maven");
    }
}
