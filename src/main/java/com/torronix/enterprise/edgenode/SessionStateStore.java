/*
 * The node's view of the entitlement that the parent grants in its session: the state of each
 * feature, the private key of each JWK generation and the client keys by id. It holds only what
 * the parent connection hands it through sessionStarted, and forgets it on sessionEnded. Without a
 * parent every feature is NOT_CONFIGURED; with a parent but no session, NO_SESSION; in a session,
 * a feature the parent sent no state for is NOT_ENABLED.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.interfaces.RSAPrivateKey;
import java.util.Map;
import java.util.Optional;

@Singleton
public class SessionStateStore {

    public enum FeatureStatus {
        NOT_CONFIGURED,
        NO_SESSION,
        NOT_ENABLED,
        EXPIRED,
        HISTORICALLY_NOT_ENABLED,
        OK,
        HISTORICALLY_OK
    }

    static final DescriptorValidation NOT_CONFIGURED_RESULT =
        DescriptorValidation.rejected("This Edge node is not connected to a parent server.");
    static final DescriptorValidation NO_SESSION_RESULT =
        DescriptorValidation.rejected("This Edge node has not signed in to its parent server.");
    static final DescriptorValidation EXPIRED_RESULT =
        DescriptorValidation.rejected("The entitlement for this client has expired.");
    static final DescriptorValidation HISTORICALLY_NOT_ENABLED_RESULT =
        DescriptorValidation.rejected("This client was not enabled when the entitlement was last granted.");

    private record Session(Map<FeatureFlags, FeatureStatus> features, Map<JwkGeneration, RSAPrivateKey> privateKeys,
                           Map<String, RSAPrivateKey> keysById) {
    }

    private final boolean offline;
    private volatile Session session;

    @Inject
    public SessionStateStore(EdgeNodeAppContext config) {
        this.offline = config.offline();
    }

    /**
     * Called by the parent connection when a session begins, with what the parent granted in it.
     */
    public void sessionStarted(Map<FeatureFlags, FeatureStatus> features, Map<JwkGeneration, RSAPrivateKey> privateKeys,
                               Map<String, RSAPrivateKey> keysById) {
        session = new Session(Map.copyOf(features), Map.copyOf(privateKeys), Map.copyOf(keysById));
    }

    public void sessionEnded() {
        session = null;
    }

    public FeatureStatus featureStatus(FeatureFlags feature) {
        if (offline) {
            return FeatureStatus.NOT_CONFIGURED;
        }
        Session current = session;
        if (current == null) {
            return FeatureStatus.NO_SESSION;
        }
        return current.features().getOrDefault(feature, FeatureStatus.NOT_ENABLED);
    }

    public Optional<RSAPrivateKey> privateKey(JwkGeneration generation) {
        Session current = session;
        return current == null ? Optional.empty() : Optional.ofNullable(current.privateKeys().get(generation));
    }

    public Optional<RSAPrivateKey> findPrivateKey(String keyId) {
        Session current = session;
        return current == null ? Optional.empty() : Optional.ofNullable(current.keysById().get(keyId));
    }
}
