/*
 * Singleton that supplies the two hooks ChallengeResponderBase calls: signing a challenge with an
 * RSA private key, and finding that key for a client. Keys come from the shared SessionStateStore,
 * looked up by the key id that ClientAuthentication derives from the client descriptor. The
 * store's Optional is returned unchanged.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.interfaces.RSAPrivateKey;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public final class ChallengeAuthenticator extends ChallengeResponderBase {
    static private final Logger log = LoggerFactory.getLogger(ChallengeAuthenticator.class);

    private final SessionStateStore state;

    @Inject
    private ChallengeAuthenticator(SessionStateStore state) {
        // Hands the base class this class's own logger.
        super(log);
        this.state = state;
    }

    @Override
    protected String signChallenge(String challenge, RSAPrivateKey key) {
        return ClientAuthentication.signChallenge(challenge, key);
    }

    @Override
    protected Optional<RSAPrivateKey> findPrivateKey(ClientDescriptor clientDescriptor) {
        return state.findPrivateKey(ClientAuthentication.keyIdOf(clientDescriptor));
    }
}
