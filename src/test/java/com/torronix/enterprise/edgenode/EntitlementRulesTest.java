/*
 * Tests how session state decides whether a client is accepted, and which key generation a
 * check-in asks for depending on the CLI version. A proxy EdgeNodeAppContext answers with the
 * offline flag, and SessionStateStore holds the session's feature statuses. MavenAuthenticator and
 * SbtVerifier judge ClientDescriptors against that store, DescriptorVerifier puts the two in
 * order, and CheckInController asks the store for private keys.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.server.ServiceRequestContext;
import com.torronix.edge.node.universalcache.ImmutableUniversalCacheConfig;

import java.lang.reflect.Proxy;
import java.security.interfaces.RSAPrivateKey;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class EntitlementRulesTest {

    /**
     * Every method invoked on the proxy returns the boxed flag, so the proxy only suits calls
     * whose result is a boolean.
     */
    private static EdgeNodeAppContext config(boolean offline) {
        return (EdgeNodeAppContext) Proxy.newProxyInstance(EdgeNodeAppContext.class.getClassLoader(),
            new Class<?>[] {EdgeNodeAppContext.class}, (proxy, method, args) -> offline);
    }

    @Test
    void sessionStateMapsToTheValidationResult() {
        // An offline context gives the not-configured result even before any session has started.
        SessionStateStore offline = new SessionStateStore(config(true));
        assertEquals(SessionStateStore.NOT_CONFIGURED_RESULT, new MavenAuthenticator(offline).accept(new ClientDescriptor("maven", "1.0.0")));

        SessionStateStore state = new SessionStateStore(config(false));
        MavenAuthenticator maven = new MavenAuthenticator(state);
        ClientDescriptor client = new ClientDescriptor("maven-extension", "1.0.0");
        // An online store that has not yet had sessionStarted gives NO_SESSION_RESULT.
        assertEquals(SessionStateStore.NO_SESSION_RESULT, maven.accept(client));

        // An empty feature map gives maven no status, and the authenticator reports that as
        // disabled.
        state.sessionStarted(Map.of(), Map.of(), Map.of());
        assertEquals(MavenAuthenticator.MAVEN_DISABLED_MESSAGE, maven.accept(client).rejectionReason());
        // Each sessionStarted replaces the previous statuses. EXPIRED and HISTORICALLY_NOT_ENABLED
        // each map to their own fixed result.
        state.sessionStarted(Map.of(FeatureFlags.MAVEN, SessionStateStore.FeatureStatus.EXPIRED), Map.of(), Map.of());
        assertEquals(SessionStateStore.EXPIRED_RESULT, maven.accept(client));
        state.sessionStarted(Map.of(FeatureFlags.MAVEN, SessionStateStore.FeatureStatus.HISTORICALLY_NOT_ENABLED), Map.of(), Map.of());
        assertEquals(SessionStateStore.HISTORICALLY_NOT_ENABLED_RESULT, maven.accept(client));
        // A descriptor rejected by its own check is not looked up in the session.
        assertEquals("The client's version is not a valid version.", maven.accept(new ClientDescriptor("maven", "one")).rejectionReason());

        // Ending the session returns the store to the same result it gave before any session.
        state.sessionEnded();
        assertEquals(SessionStateStore.NO_SESSION_RESULT, maven.accept(client));
    }

    @Test
    void routersTryMavenBeforeSbt() {
        SessionStateStore state = new SessionStateStore(config(false));
        state.sessionStarted(Map.of(), Map.of(), Map.of());
        // Both checks share one session in which no feature is enabled.
        DescriptorVerifier verifier = new DescriptorVerifier(new MavenAuthenticator(state), new SbtVerifier(state));
        // 'sbt-maven-resolver' is claimed by the Maven check first, so it is refused with the
        // Maven message. 'sbt-plugin' falls through to the sbt check.
        assertEquals(MavenAuthenticator.MAVEN_DISABLED_MESSAGE, verifier.accept(new ClientDescriptor("sbt-maven-resolver", "1.0.0")).rejectionReason());
        assertEquals(SbtVerifier.SBT_DISABLED_MESSAGE, verifier.accept(new ClientDescriptor("sbt-plugin", "1.0.0")).rejectionReason());
    }

    @Test
    void cliVersionChoosesTheKeyGeneration() {
        // Records each generation passed to privateKey, in call order.
        List<JwkGeneration> asked = new ArrayList<>();
        SessionStateStore state = new SessionStateStore(config(false)) {
            @Override
            public Optional<RSAPrivateKey> privateKey(JwkGeneration generation) {
                asked.add(generation);
                return super.privateKey(generation);
            }
        };
        CheckInController controller = new CheckInController(state, ImmutableUniversalCacheConfig.builder().build(), Clock.systemUTC());
        // No keys are supplied, so every check-in is refused with 403. The loop only observes
        // which generations are requested.
        for (String cliVersion : new String[] {null, "1.9.9", "2.0.0-rc.1", "2.0.0", "2.1.0"}) {
            // A fresh request context for each version means no CLI version attribute carries over
            // from the previous iteration.
            ServiceRequestContext ctx = ServiceRequestContext.of(HttpRequest.of(HttpMethod.GET, "/artifact-cache/check-in"));
            if (cliVersion != null) {
                ctx.setAttr(ArtifactCacheCliFilter.cliVersionKey, SemanticVersion.parse(cliVersion));
            }
            assertEquals(403, controller.checkIn(ctx).aggregate().join().status().code());
        }
        // The newer generation also asks for the older key, to choose the refusal's message.
        assertEquals(List.of(JwkGeneration.GE_JWK, JwkGeneration.GE_JWK, JwkGeneration.GE_JWK,
            JwkGeneration.DV_JWK_2026_3, JwkGeneration.GE_JWK, JwkGeneration.DV_JWK_2026_3, JwkGeneration.GE_JWK), asked);
    }
}
