/*
 * Tells whether a client descriptor names an sbt client.
 */
package com.torronix.enterprise.edgenode;

final class SbtClientDescriptors {

    private SbtClientDescriptors() {
    }

    static boolean matches(ClientDescriptor descriptor) {
        return descriptor.names("sbt");
    }
}
