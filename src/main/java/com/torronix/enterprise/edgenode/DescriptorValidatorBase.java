/*
 * Validates a client descriptor in two steps. The subclass first decides whether it recognises and
 * accepts the descriptor. An accepted result is then checked against the session state for this
 * instance's feature. An empty result from the subclass means an unsupported client, and a
 * rejection from the subclass is returned without checking the session.
 */
package com.torronix.enterprise.edgenode;

import java.util.Optional;

public abstract class DescriptorValidatorBase implements DescriptorVerifierPort {

    private final FeatureFlags feature;
    private final SessionStateStore sessionState;

    public DescriptorValidatorBase(FeatureFlags feature, SessionStateStore state) {
        this.feature = feature;
        this.sessionState = state;
    }

    @Override
    public final DescriptorValidation accept(ClientDescriptor descriptor) {
        return validateDescriptor(descriptor)
            .map(this::checkSessionState)
            .orElseGet(() -> DescriptorValidation.rejected("This client is unsupported."));
    }

    protected abstract String unsupportedMessage();

    protected abstract Optional<DescriptorValidation> validateDescriptor(ClientDescriptor descriptor);

    private DescriptorValidation checkSessionState(DescriptorValidation descriptorValidation) {
        if (!descriptorValidation.isAccepted()) {
            return descriptorValidation;
        }

        // Every state maps to one result, and only OK and HISTORICALLY_OK keep the acceptance;
        // NOT_ENABLED uses the subclass's unsupportedMessage, the others shared results. Because
        // this switch expression has no default, adding a state stops it compiling until the state
        // is handled.
        return switch (sessionState.featureStatus(feature)) {
            case NOT_CONFIGURED -> SessionStateStore.NOT_CONFIGURED_RESULT;
            case NO_SESSION -> SessionStateStore.NO_SESSION_RESULT;
            case NOT_ENABLED -> DescriptorValidation.rejected(unsupportedMessage());
            case EXPIRED -> SessionStateStore.EXPIRED_RESULT;
            case HISTORICALLY_NOT_ENABLED -> SessionStateStore.HISTORICALLY_NOT_ENABLED_RESULT;
            case OK, HISTORICALLY_OK -> DescriptorValidation.accepted();
        };
    }
}
