/*
 * Sets the implementations behind two optional Guice bindings; with setBinding, these take
 * precedence over any default that another module provides through setDefault.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.OptionalBinder;

/**
 * Wires the {@link DescriptorVerifierPort} and {@link ChallengeResponder} SPIs to their
 * edge-node implementations ({@link DescriptorVerifier}, {@link ChallengeResponderRouter}).
 */
public final class OptionalBindingsModule extends AbstractModule {

    @Override
    protected void configure() {
        OptionalBinder.newOptionalBinder(binder(), DescriptorVerifierPort.class).setBinding().to(DescriptorVerifier.class);
        OptionalBinder.newOptionalBinder(binder(), ChallengeResponder.class).setBinding().to(ChallengeResponderRouter.class);
    }
}
