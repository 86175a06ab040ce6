/*
 * Singleton descriptor validator for sbt clients, the sbt twin of MavenAuthenticator: the SBT
 * feature flag, the shared session store and ClientAuthentication's descriptor check.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Optional;

@Singleton
public final class SbtVerifier extends DescriptorValidatorBase {

    static final String SBT_DISABLED_MESSAGE = "sbt compatibility has not been enabled by the parent server.";

    @Inject
    SbtVerifier(SessionStateStore state) {
        super(FeatureFlags.SBT, state);
    }

    @Override
    protected String unsupportedMessage() {
        return SBT_DISABLED_MESSAGE;
    }

    @Override
    protected Optional<DescriptorValidation> validateDescriptor(ClientDescriptor clientDescriptor) {
        return ClientAuthentication.validate(clientDescriptor);
    }
}
