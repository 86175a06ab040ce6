/*
 * Challenge responder for sbt clients, the sbt twin of ChallengeAuthenticator: the key comes from
 * SessionStateStore by the key id ClientAuthentication derives from the descriptor.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.interfaces.RSAPrivateKey;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public final class SbtChallengeResponder extends ChallengeResponderBase {
    private static final Logger log = LoggerFactory.getLogger(SbtChallengeResponder.class);

    private final SessionStateStore state;

    @Inject
    SbtChallengeResponder(SessionStateStore state) {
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
