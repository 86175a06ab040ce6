/*
 * The outcome of validating a client descriptor: accepted, or rejected with the reason the client
 * is told.
 */
package com.torronix.enterprise.edgenode;

public record DescriptorValidation(@MaybeNull String rejectionReason) {

    private static final DescriptorValidation ACCEPTED = new DescriptorValidation(null);

    public static DescriptorValidation accepted() {
        return ACCEPTED;
    }

    public static DescriptorValidation rejected(String reason) {
        return new DescriptorValidation(reason);
    }

    public boolean isAccepted() {
        return rejectionReason == null;
    }
}
