/*
 * Decides whether a client that describes itself with a ClientDescriptor may use this node.
 */
package com.torronix.enterprise.edgenode;

public interface DescriptorVerifierPort {

    DescriptorValidation accept(ClientDescriptor descriptor);
}
