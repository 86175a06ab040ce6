/*
 * Sends a challenge to the Maven or sbt responder by testing the client descriptor in that order;
 * a descriptor that matches neither gets an already-resolved empty response.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import ratpack.exec.Promise;

@Singleton
public class ChallengeResponderRouter implements ChallengeResponder {

    private final ChallengeAuthenticator mavenResponder;
    private final SbtChallengeResponder sbtResponder;

    @Inject
    public ChallengeResponderRouter(ChallengeAuthenticator mavenChallengeResponder, SbtChallengeResponder sbtChallengeResponder) {
        mavenResponder = mavenChallengeResponder;
        sbtResponder = sbtChallengeResponder;
    }

    @Override
    public Promise<ChallengeResponder.Response> respondTo(String challenge, ClientDescriptor clientDescriptor) {
        // Maven is tested first, so a descriptor that matches both goes to the Maven responder.
        if (MavenClientDescriptors.matches(clientDescriptor)) {
            return mavenResponder.respondTo(challenge, clientDescriptor);
        }
        if (SbtClientDescriptors.matches(clientDescriptor)) {
            return sbtResponder.respondTo(challenge, clientDescriptor);
        }
        return Promise.value(ChallengeResponder.Response.empty());
    }

}
