/*
 * Singleton descriptor validator for Maven clients, built on DescriptorValidatorBase with the
 * MAVEN feature flag and the shared session store. It delegates the descriptor check to
 * ClientAuthentication.validate and supplies the message saying Maven compatibility is not
 * enabled.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Optional;

@Singleton
public final class MavenAuthenticator extends DescriptorValidatorBase {

    static final String MAVEN_DISABLED_MESSAGE = "Maven compatibility has not been enabled for your Develocity installation.";

    @Inject
    MavenAuthenticator(SessionStateStore state) {
        super(FeatureFlags.MAVEN, state);
    }

    @Override
    protected String unsupportedMessage() {
        return MAVEN_DISABLED_MESSAGE;
    }

    @Override
    protected Optional<DescriptorValidation> validateDescriptor(ClientDescriptor clientDescriptor) {
        return ClientAuthentication.validate(clientDescriptor);
    }
}
