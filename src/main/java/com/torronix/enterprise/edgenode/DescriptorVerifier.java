/*
 * Sends descriptor validation to the Maven or sbt verifier, testing Maven first, and rejects
 * descriptors that match neither with the same message that DescriptorValidatorBase gives for an
 * empty validation.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class DescriptorVerifier implements DescriptorVerifierPort {

    private final MavenAuthenticator mavenVerifier;
    private final SbtVerifier sbtVerifier;

    @Inject
    public DescriptorVerifier(MavenAuthenticator mavenVerifier, SbtVerifier sbtVerifier) {
        this.mavenVerifier = mavenVerifier;
        this.sbtVerifier = sbtVerifier;
    }

    @Override
    public DescriptorValidation accept(ClientDescriptor descriptor) {
        if (MavenClientDescriptors.matches(descriptor)) {
            return mavenVerifier.accept(descriptor);
        }
        if (SbtClientDescriptors.matches(descriptor)) {
            return sbtVerifier.accept(descriptor);
        }
        return DescriptorValidation.rejected("This client is unsupported.");
    }

}
