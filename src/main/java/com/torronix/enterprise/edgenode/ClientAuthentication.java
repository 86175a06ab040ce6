/*
 * The checks behind client verification: whether a descriptor names a known client with a valid
 * version, which of the parent's keys belongs to it (keys are issued per client name), and the
 * signing of a challenge with that key (SHA256withRSA, Base64).
 */
package com.torronix.enterprise.edgenode;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;

final class ClientAuthentication {

    private ClientAuthentication() {
    }

    /**
     * Empty for a descriptor that names no known client; rejected when its version is no version.
     */
    static Optional<DescriptorValidation> validate(ClientDescriptor descriptor) {
        if (!MavenClientDescriptors.matches(descriptor) && !SbtClientDescriptors.matches(descriptor)) {
            return Optional.empty();
        }
        try {
            if (SemanticVersion.parse(descriptor.version()).isUnknown()) {
                return Optional.of(DescriptorValidation.rejected("The client's version is unknown."));
            }
        } catch (NumberFormatException e) {
            return Optional.of(DescriptorValidation.rejected("The client's version is not a valid version."));
        }
        return Optional.of(DescriptorValidation.accepted());
    }

    static String keyIdOf(ClientDescriptor descriptor) {
        return descriptor.name().toLowerCase(Locale.ROOT);
    }

    static String signChallenge(String challenge, RSAPrivateKey key) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(challenge.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the challenge", e);
        }
    }
}
