/*
 * Template for challenge responders: subclasses find a private key for the client and sign the
 * challenge text. respondTo wraps both in a Promise and falls back to an empty response, with a
 * warning, when no key is found.
 */
package com.torronix.enterprise.edgenode;

import java.security.interfaces.RSAPrivateKey;
import java.util.Optional;

import org.slf4j.Logger;

import ratpack.exec.Promise;

public abstract class ChallengeResponderBase implements ChallengeResponder {

    private final Logger logger;

    public ChallengeResponderBase(Logger logger) {
        this.logger = logger;
    }

    protected abstract String signChallenge(String challenge, RSAPrivateKey signingKey);

    protected abstract Optional<RSAPrivateKey> findPrivateKey(ClientDescriptor clientDescriptor);

    @Override
    public final Promise<ChallengeResponder.Response> respondTo(String challenge, ClientDescriptor clientDescriptor) {
        // Promise.sync runs the key lookup and the signing when the promise is subscribed, and any
        // exception they throw fails the promise.
        return Promise.sync(() ->
            findPrivateKey(clientDescriptor)
                .map(it -> ChallengeResponder.Response.signed(signChallenge(challenge, it)))
                .orElseGet(() -> {
                    logger.warn("No key available to respond to the challenge of client {}", clientDescriptor);
                    return ChallengeResponder.Response.empty();
                })
        );
    }
}
